package com.dalnorix.aaa.app;

/**
 * Error页面
 */
public class AuthErrorActivity extends CommonActivity {
}
