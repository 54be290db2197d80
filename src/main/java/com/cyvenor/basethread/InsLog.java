/*
 * Both log methods dereference the static logImpl, so setLogImpl must run before the first i or w
 * call. Because the field is volatile, the stored implementation is visible to every thread.
 */
package com.cyvenor.basethread;

/**
 * Logging facade of the thread library. Messages go to the implementation set by
 * InsThreadManager.init, under one tag.
 */
public final class InsLog {

    private static final String TAG = "InsThread";

    private static volatile InsLogImpl logImpl;

    private InsLog() {
    }

    public static void setLogImpl(InsLogImpl impl) {
        logImpl = impl;
    }

    public static void i(String msg) {
        logImpl.i(TAG, msg);
    }

    public static void w(String msg) {
        logImpl.w(TAG, msg);
    }
}
