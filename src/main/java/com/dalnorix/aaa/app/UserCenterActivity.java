/*
 * Empty CommonActivity subclass giving the user center page its own activity class.
 */
package com.dalnorix.aaa.app;

public class UserCenterActivity extends CommonActivity {
}
