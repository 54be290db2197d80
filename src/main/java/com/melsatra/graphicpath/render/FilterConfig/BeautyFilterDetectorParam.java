/*
 * Builds and wraps a native parameter object. The public many-argument constructor passes every
 * value to a native factory, which returns a long handle. That handle and the fixed name
 * "BeautyFilterDetectorParam" then go to the NativeObjectRef constructor. The second constructor
 * wraps a handle that already exists, and printDetailInfo forwards to native code.
 */
package com.melsatra.graphicpath.render.FilterConfig;

import com.melsatra.insbase.nativeref.NativeBuffer;
import com.melsatra.insbase.nativeref.NativeObjectRef;

public class BeautyFilterDetectorParam extends NativeObjectRef {
    /**
     * Values are forwarded in the same order and types as the native declaration, so adding,
     * removing, reordering or retyping a parameter here requires matching changes in
     * createNativeWrap and its native implementation.
     */
    public BeautyFilterDetectorParam(String stringValue1, int intValue1, int intValue2, int intValue3, int intValue4, float floatValue, String stringValue2, int intValue5, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, double doubleValue1, int intValue6, boolean flag6, boolean flag7, boolean flag8, boolean flag9, long longValue, String stringValue3, String stringValue4, String stringValue5, NativeBuffer nativeBuffer, double doubleValue2, String stringValue6, String stringValue7, String stringValue8, String stringValue9, String stringValue10, String stringValue11, String stringValue12) {
        this(createNativeWrap(stringValue1, intValue1, intValue2, intValue3, intValue4, floatValue, stringValue2, intValue5, flag1, flag2, flag3, flag4, flag5, doubleValue1, intValue6, flag6, flag7, flag8, flag9, longValue, stringValue3, stringValue4, stringValue5, nativeBuffer, doubleValue2, stringValue6, stringValue7, stringValue8, stringValue9, stringValue10, stringValue11, stringValue12), "BeautyFilterDetectorParam");
    }

    /**
     * Static because it must run inside the this(...) call, before any instance exists; its
     * returned long becomes the handle given to the superclass.
     */
    private static native long createNativeWrap(String stringValue1, int intValue1, int intValue2, int intValue3, int intValue4, float floatValue, String stringValue2, int intValue5, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, double doubleValue1, int intValue6, boolean flag6, boolean flag7, boolean flag8, boolean flag9, long longValue, String stringValue3, String stringValue4, String stringValue5, NativeBuffer nativeBuffer, double doubleValue2, String stringValue6, String stringValue7, String stringValue8, String stringValue9, String stringValue10, String stringValue11, String stringValue12);

    private native void nativePrintDetailInfo();

    /**
     * Adopts an already created native object without calling createNativeWrap, under whatever
     * name the caller supplies.
     */
    public BeautyFilterDetectorParam(long nativeRef, String objectName) {
        super(nativeRef, objectName);
    }

    /**
     * Delegates the base-class hook to the instance native method.
     */
    @Override // com.melsatra.insbase.nativeref.NativeObjectRef
    public void printDetailInfo() {
        nativePrintDetailInfo();
    }
}
