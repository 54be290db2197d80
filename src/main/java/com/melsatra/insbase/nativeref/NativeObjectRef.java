/*
 * Both fields are final and protected, so subclasses can read the handle and name but never
 * replace them.
 */
package com.melsatra.insbase.nativeref;

import android.util.Log;

/**
 * A Java object that stands for a native object: it keeps the native handle and a name for log
 * output.
 */
public class NativeObjectRef {

    protected final long mNativeRef;
    protected final String mObjectName;

    public NativeObjectRef(long nativeRef, String objectName) {
        this.mNativeRef = nativeRef;
        this.mObjectName = objectName;
    }

    /**
     * Logs the object's name and handle; subclasses with more to tell override this.
     */
    public void printDetailInfo() {
        // Long.toHexString prints the handle unsigned and without a prefix, so handle 255 logs as
        // NativeBuffer@ff.
        Log.i("NativeObjectRef", mObjectName + "@" + Long.toHexString(mNativeRef));
    }
}
