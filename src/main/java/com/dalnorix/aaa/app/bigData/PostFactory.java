/*
 * Creates a new DalnorixBigDataPost instance on every call.
 */
package com.dalnorix.aaa.app.bigData;

public class PostFactory {

    public static BigDataPost createDalnorixBigDataPost() {

        return  new DalnorixBigDataPost();
    }
}
