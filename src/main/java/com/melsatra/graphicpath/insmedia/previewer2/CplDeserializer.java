/*
 * Wraps a native deserializer created from a URL string and turns its results into a CubePlaylist.
 * Construction creates the native object first and only then records the URL. deserialize makes
 * two native calls in a fixed order: the first reports how many segments and layers exist, and the
 * second fills arrays sized from those counts. The Java side then assembles the filled arrays into
 * layer objects and caches the playlist, which getPlaylist returns until the next deserialize
 * call.
 */
package com.melsatra.graphicpath.insmedia.previewer2;

import com.melsatra.graphicpath.render.RenderLibsLoader;
import com.melsatra.insbase.nativeref.NativeObjectRef;

public class CplDeserializer extends NativeObjectRef {

    public static final int kErrorCplFileIO = -12401;
    public static final int kErrorCplParse  = -12402;

    static {
        RenderLibsLoader.load();
    }

    private String         mcplUrl;
    private CubePlaylist   mPlaylist;

    /**
     * The native object is created from the URL and item id inside the this(...) call, before the
     * field assignment below can run.
     */
    public CplDeserializer(String cplUrl, long oscAkItemId) {
        this(createNativeWrap(cplUrl, oscAkItemId));
        mcplUrl = cplUrl;
    }

    public CplDeserializer(String cplUrl) {
        // When the caller gives no item id, Integer.MIN_VALUE is widened to a long and passed in
        // its place.
        this(createNativeWrap(cplUrl, Integer.MIN_VALUE));
        mcplUrl = cplUrl;
    }

    private CplDeserializer(long deserializerPtr) {
        // Both public constructors end here with the pointer returned by createNativeWrap, tagged
        // "CplDeserializer" for NativeObjectRef.
        super(deserializerPtr, "CplDeserializer");
    }

    public int deserialize() {
        // Cleared first so that a failed call leaves getPlaylist returning null rather than a
        // playlist from an earlier call.
        mPlaylist = null;
        // Each single-element array is an out-parameter that the native call writes one count
        // into.
        int[] updatedSegmentsCount = new int[1];
        int[] deletedSegmentsCount = new int[1];
        int[] updatedDynsVideoLayers = new int[1];
        int[] updatedProjectLayers = new int[1];
        int rtc =  nativeDeserialize(updatedSegmentsCount, deletedSegmentsCount,
                                     updatedDynsVideoLayers, updatedProjectLayers);
        // Any nonzero native result is returned unchanged and the second native call is skipped,
        // since the array sizes below come from these counts.
        if (rtc != 0) {
            return rtc;
        }
        String[]    updatedSegmentsOscUriKey = new String[updatedSegmentsCount[0]];
        String[]    deletedSegmentsOscUriKey = new String[deletedSegmentsCount[0]];
        String[]    apiToken                 = new String[1];
        int[]       stabMode                 = new int[1];
        int[]       renderVideoResolution    = new int[1];
        boolean[]   colorPlusEnabled         = new boolean[1];
        boolean[]   isDynstereo              = new boolean[1];
        double[]    totalDurationMs          = new double[1];
        // Has two elements, filled by the native call and passed on as the whole array rather than
        // as a single value.
        int[]       dynsStitchResolution     = new int[2];
        int[]       sphereScale              = new int[1];
        int[]       cropHeight               = new int[1];
        // The per-layer arrays are sized from the counts. For example, with 2 dyns layers and 0
        // project layers, the four dyns arrays have length 2 and the four project arrays have
        // length 0.
        int sliceCount = updatedDynsVideoLayers[0];
        int[]       dynsSliceGridCol         = new int[sliceCount];
        int[]       dynsSliceGridRow         = new int[sliceCount];
        float[]     dynsResizeRate           = new float[sliceCount];
        long[]      dynsBitrate              = new long[sliceCount];
        int projectCount = updatedProjectLayers[0];
        int[]       projectType              = new int[projectCount];
        int[]       projectWidth             = new int[projectCount];
        int[]       projectHeight            = new int[projectCount];
        long[]      projectBitrate           = new long[projectCount];

        // Must follow a successful nativeDeserialize. The native side fills every array in place,
        // and the string arrays already have the lengths it reported.
        nativeGetCubePlaylist(updatedSegmentsOscUriKey, deletedSegmentsOscUriKey,
                              apiToken, stabMode, renderVideoResolution,
                              colorPlusEnabled, isDynstereo, totalDurationMs,
                              dynsStitchResolution, sphereScale, cropHeight,
                              dynsSliceGridCol, dynsSliceGridRow, dynsResizeRate, dynsBitrate,
                              projectType, projectWidth, projectHeight, projectBitrate);
        CubePlaylist.DynsVideoLayer[] dynsVideoLayers = new CubePlaylist.DynsVideoLayer[updatedDynsVideoLayers[0]];
        for (int i = 0; i < dynsVideoLayers.length; ++i) {
            dynsVideoLayers[i] = new CubePlaylist.DynsVideoLayer();
            dynsVideoLayers[i].sliceGridCol = dynsSliceGridCol[i];
            dynsVideoLayers[i].sliceGridRow = dynsSliceGridRow[i];
            dynsVideoLayers[i].resizeRate   = dynsResizeRate[i];
            dynsVideoLayers[i].bitrate      = dynsBitrate[i];
        }
        // Project layers reuse DynsVideoLayer but set only projectType, width, height and bitrate,
        // leaving the slice grid and resize rate at their defaults.
        CubePlaylist.DynsVideoLayer[] extraLayers = new CubePlaylist.DynsVideoLayer[updatedProjectLayers[0]];
        for (int i = 0; i < extraLayers.length; ++i) {
            extraLayers[i]              = new CubePlaylist.DynsVideoLayer();
            extraLayers[i].projectType  = projectType[i];
            extraLayers[i].width        = projectWidth[i];
            extraLayers[i].height       = projectHeight[i];
            extraLayers[i].bitrate      = projectBitrate[i];
        }
        mPlaylist = new CubePlaylist(updatedSegmentsOscUriKey, deletedSegmentsOscUriKey,
                                     apiToken[0], stabMode[0], renderVideoResolution[0],
                                     colorPlusEnabled[0], isDynstereo[0], totalDurationMs[0],
                                     dynsStitchResolution, sphereScale[0], cropHeight[0],
                                     dynsVideoLayers, extraLayers);
        return 0;
    }

    /**
     * Returns null before the first successful deserialize and after any failed one.
     */
    public CubePlaylist getPlaylist() {
        return mPlaylist;
    }

    /**
     * Forwards to the native object only; mPlaylist is left as it is.
     */
    public void Interrupt() {
        nativeInterrupt();
    }

    private static native long createNativeWrap(String url, long oscAkItemId);
    private native int nativeDeserialize(int[] updatedSegmentsLen, int[] deletedSegmentsLen,
                                         int[] updatedDynsLayerLen, int[] updatedExtraLayerLen);
    private native void nativeGetCubePlaylist(String[] updatedSegmentKeys, String[] deletedSegmentKeys,
                                              String[] apiToken, int[] stabMode, int[] renderResolution,
                                              boolean[] colorPlusEnabled, boolean[] isDynstereo, double[] totalDurationMs,
                                              int[] dynsStitchResolution, int[] sphereScale, int[] cropHeight,
                                              int[] dynsSliceGridCol, int[] dynsSliceGridRow, float[] dynsResizeRate, long[] dynsBitrate,
                                              int[] projectType, int[] projectWidth, int[] projectHeight, long[] projectBitrate);
    private native void nativeInterrupt();
}
