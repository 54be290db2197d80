/*
 * Keeps a list of segments in Java and a native counterpart built from copies of each segment's
 * URI, duration and valid flag. Time mapping, validity marking and serialization are forwarded to
 * the native object. The getters, toString and the serialize methods first check that the Java
 * list is non-empty. If it is empty, they return a fixed fallback (0, null, an empty string, an
 * error code or a message) without a native call, because an empty list yields a zero native
 * pointer. markValidRange is the one path that writes native results back into the Java segments.
 */
package com.melsatra.graphicpath.insmedia.previewer2;

import com.melsatra.graphicpath.insmedia.common.IdxTimed;
import com.melsatra.graphicpath.render.RenderLibsLoader;
import com.melsatra.insbase.arlog.Log;
import com.melsatra.insbase.nativeref.NativeObjectRef;

public class EmPlaylist extends NativeObjectRef {

    /**
     * serializeToFile returns kEmuErrorNoSegment itself for an empty list; any other nonzero
     * result comes from the native call.
     */
    public static final int kEmuErrorFileIO   = -10100;
    public static final int kEmuErrorJson     = -10101;
    public static final int kEmuErrorNoSegment = -10102;

    public static class ClipSrcPosition {
        public double clipSrcTimeMs;
    }

    public static class Segment {
        public String   uri;
        public double   totalSrcDurationMs;
        public boolean  isValid;

        /**
         * New segments start valid with zero duration; uri stays null until set.
         */
        public Segment() {
            totalSrcDurationMs = 0;
            isValid = true;
        }
    }

    static {
        RenderLibsLoader.load();
    }
    private Segment[] mSegmentList;
    /**
     * The caller's array is kept by reference, so markValidRange later changes the caller's
     * Segment objects too. An empty array gives a zero native pointer, and a null array throws in
     * createNativeWrap.
     */
    public EmPlaylist(Segment[] segments) {
        this(createNativeWrap(segments));
        mSegmentList = segments;
    }

    private EmPlaylist (long nativePtr) {
        super(nativePtr, "EmPlaylist");
    }

    public int getListSize() {
        if (mSegmentList == null || mSegmentList.length == 0) {
            Log.e("ins", "empty EmPlaylist!!!!");
            return  0;
        }
        return mSegmentList.length;
    }

    public  Segment  getSegment(int index) {
        if (mSegmentList == null || mSegmentList.length == 0) {
            Log.e("ins", "empty EmPlaylist!!!!");
            return  null;
        }
        // The index is not range-checked here, so an index outside 0..length-1 throws
        // ArrayIndexOutOfBoundsException.
        return mSegmentList[index];
    }

    public double getTotalSrcDurationMs() {
        if (mSegmentList == null || mSegmentList.length == 0) {
            Log.e("ins", "empty EmPlaylist!!!!");
            return  0;
        }
        return nativeGetTotalSrcDurationMs();
    }

    public IdxTimed mapClipSrcTimeToSegmentSrcTime(double clipSrcTimeMs) {
        // Single-element arrays serve as out-parameters, and null is returned when the native
        // mapping reports false.
        int[] segmentIndex = new int[1];
        double[] segmentSrcTimeMs = new double[1];
        if (!nativeMapClipSrcTimeToSegmentSrcTime(clipSrcTimeMs, segmentIndex, segmentSrcTimeMs)) {
            return null;
        }
        return new IdxTimed(segmentIndex[0], segmentSrcTimeMs[0]);
    }

    public ClipSrcPosition mapSegmentSrcTimeToClipSrcTime(int segmentIndex, double segmentSrcTimeMs) {
        double[] clipSrcPosition = new double[1];
        if (!nativeMapSegmentSrcTimeToClipSrcTime(segmentIndex, segmentSrcTimeMs, clipSrcPosition)) {
            return null;
        }
        ClipSrcPosition result = new ClipSrcPosition();
        result.clipSrcTimeMs = clipSrcPosition[0];
        return result;
    }

    /**
     * Unpacks the IdxTimed into index and time; a null argument throws NullPointerException.
     */
    public ClipSrcPosition mapSegmentSrcTimeToClipSrcTime(IdxTimed segPosition) {
        return mapSegmentSrcTimeToClipSrcTime(segPosition.index(), segPosition.timeMs());
    }

    public void markValidRange(double  clipStartTimeMs, double  clipEndTimeMs) {
        // There is no null check here. The constructor cannot leave the list null, since a null
        // array fails first in createNativeWrap.
        int segNumber = mSegmentList.length;
        if (segNumber == 0) {
            Log.e("ins", "markValidRange EmPlaylist with empty Segment list!!!!");
            return;
        }

        // Holds one flag per segment. For example, three segments give a length-3 array whose
        // entries the native call sets and the loop copies into segments 0, 1 and 2.
        boolean[]   validFlag = new boolean[segNumber];
        nativeMarkValidRange(clipStartTimeMs, clipEndTimeMs, validFlag);
        for (int i = 0; i < segNumber; ++i) {
            mSegmentList[i].isValid = validFlag[i];
        }
    }

    @Override
    public String toString() {
        if (mSegmentList == null || mSegmentList.length == 0) {
            Log.e("ins", "empty EmPlaylist!!!!");
            return  "empty EmPlaylist!!!!";
        }
        return nativeToString();
    }

    public int serializeToFile(String emlUrl) {
        if (mSegmentList == null || mSegmentList.length == 0) {
            Log.e("ins", "empty EmPlaylist!!!!");
            return kEmuErrorNoSegment;
        }
        return nativeSerializeToFile(emlUrl);
    }

    public String serializeToMemory() {
        if (mSegmentList == null || mSegmentList.length == 0) {
            Log.e("ins", "empty EmPlaylist!!!!");
            return  "";
        }
        return nativeSerializeToMemory();
    }



    /**
     * Splits the segments into three parallel arrays indexed alike, so segments[i] supplies entry
     * i of each, and passes them to the native overload.
     */
    private static long createNativeWrap(Segment[] segments) {
        int segNumber = segments.length;
        // Returns 0 without calling native code. The resulting object then relies on the
        // empty-list checks in the public methods.
        if (segNumber == 0) {
            Log.e("ins", "create EmPlaylist with empty Segment list!!!!");
            return  0;
        }
        double[]    segTotalSrcDurationMs   = new double[segNumber];
        String[]    segUri                  = new String[segNumber];
        boolean[]   segIsValid              = new boolean[segNumber];
        for (int i = 0; i < segNumber; ++i) {
            segTotalSrcDurationMs[i]    = segments[i].totalSrcDurationMs;
            segUri[i]                   = segments[i].uri;
            segIsValid[i]               = segments[i].isValid;
        }
        return createNativeWrap(segTotalSrcDurationMs, segUri, segIsValid);
    }

    private static native long createNativeWrap(
            double[] segTotalSrcDurationMs, String[] segUri, boolean[] segIsValid);
    private native double nativeGetTotalSrcDurationMs();
    private native boolean nativeMapClipSrcTimeToSegmentSrcTime(
            double clipSrcTimeMs, int[] segmentIndex, double[] segmentSrcTimeMs);
    private native boolean nativeMapSegmentSrcTimeToClipSrcTime(
            int segmentIndex, double segmentSrcTimeMs, double[] clipSrcTimeMs);
    private native void nativeMarkValidRange(
            double clipStartTimeMs, double clipEndTimeMs, boolean[] validFlag);
    private native String nativeToString();
    private native int nativeSerializeToFile(String emlUrl);
    private native String nativeSerializeToMemory();
}
