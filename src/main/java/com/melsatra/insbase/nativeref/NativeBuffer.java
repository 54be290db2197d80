/*
 * Adds no state; it only fixes the log name that printDetailInfo prints.
 */
package com.melsatra.insbase.nativeref;

/**
 * A buffer of native memory, handed to native calls by its handle.
 */
public class NativeBuffer extends NativeObjectRef {

    public NativeBuffer(long nativeRef) {
        super(nativeRef, "NativeBuffer");
    }
}
