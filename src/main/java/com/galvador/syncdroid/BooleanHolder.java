/*
 * Wraps one boolean flag that several threads can read and set without locks.
 */
package com.galvador.syncdroid;

/**
 * Boolean Holder, thread safe.
 */
public class BooleanHolder {

    /**
     * Volatile makes each write visible to later reads on other threads.
     */
    private volatile boolean mData;

    public BooleanHolder(boolean data) {
        mData= data;
    }

    public boolean getValue() {
        return mData;
    }

    public void setTrue() {
        mData = true;
    }

    public void setFalse() {
        mData = false;
    }

}
