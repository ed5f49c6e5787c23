/*
 * Declares an empty class whose single private method does nothing.
 */
package com.melrodor.sdk;

public class TestClass{

    private void test(){
    }
}
