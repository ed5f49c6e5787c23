/*
 * Thread subclass that only adds a boolean working flag, set in the constructor and read or
 * changed through its accessors.
 */
package com.melrodor.sdk.util;

public class BaseThread extends java.lang.Thread {
    private boolean isWorking;

    public BaseThread(boolean isWorking){
        this.isWorking = isWorking;
    }

    public void setIsWorking(boolean isWorking){
        this.isWorking  =isWorking;
    }
    public boolean getIsWorking(){
       return isWorking;
    }
}
