/*
 * Wraps native routines that inspect and convert lens offset strings, and keeps no state on the
 * Java side. The query methods pass the offset string straight to native code. resolveOffsetShell
 * and resolvePreferredRenderOffset unpack an OffsetConvertOptions into the long positional boolean
 * list the native functions take, and the render variant also turns its size list into an int
 * array. Nothing in this class loads the native library, so it has to be loaded before the first
 * call, or each native method throws UnsatisfiedLinkError.
 */
package com.melsatra.graphicpath.render.util;

import com.melsatra.graphicpath.render.source.AssetInfo;

import java.util.ArrayList;

public final class OffsetUtil {

    /**
     * @deprecated Use {@link OffsetUtil#isValid(String)} instead.
     */
    @Deprecated
    public static boolean offsetIsValid(String offset) {
        // Pure delegation, so the result and any native failure are exactly those of isValid.
        return isValid(offset);
    }

    /**
     * @deprecated Use {@link OffsetUtil#isSupported(String)} instead.
     */
    @Deprecated
    public static boolean offsetIsSupported(String offset) {
        return isSupported(offset);
    }

    /**
     * Declared native with no Java body. How the offset string is parsed, and what counts as
     * valid, supported or default, is decided entirely on the native side.
     */
    public static native boolean isValid(String offset);

    public static native boolean isSupported(String offset);

    public static native boolean isDefault(String offset);

    public static native int getLensType(String offset);

    public static native int getLensCount(String offset);

    public static native int getOffsetVersion(String offset);

    public static native int getShellTypeFromOffset(String offset);

    /**
     * Passes the 19 flags by position in the order of the native signature, which starts with the
     * two protective shell flags and then water proof, not in the field order of
     * OffsetConvertOptions. All arguments are booleans, so a swapped pair still compiles; a new
     * flag must be added at the same position here, in the native declaration and in its
     * implementation. A null offsetConvertOptions throws NullPointerException on the first field
     * read, before native code runs.
     */
    public static String resolveOffsetShell(String offset, String originalOffset, OffsetConvertOptions offsetConvertOptions) {
        return nativeResolveOffsetShell(offset, originalOffset, offsetConvertOptions.enableProtectiveShell, offsetConvertOptions.enableProtectiveShellSphere,
                offsetConvertOptions.enableWaterProof, offsetConvertOptions.enableDivingWater, offsetConvertOptions.enableDivingAir,
                offsetConvertOptions.enableDivingWaterV2, offsetConvertOptions.enableDivingAirV2, offsetConvertOptions.enableAverageShell,
                offsetConvertOptions.enableDivingWaterPro, offsetConvertOptions.enableDivingAirPro, offsetConvertOptions.enableND,
                offsetConvertOptions.enablePlasticProtectiveShell, offsetConvertOptions.enableGlassProtectiveShell, offsetConvertOptions.enableMicro,
                offsetConvertOptions.enableWideAngle, offsetConvertOptions.enableMicro50MM, offsetConvertOptions.enableMicro116MM,
                offsetConvertOptions.enableMicro215MM, offsetConvertOptions.enableMicro380MM);
    }

    private static native String nativeResolveOffsetShell(String currentOffset, String originalOffset,
                                                          boolean enableProtectiveShell, boolean enableProtectiveShellSphere, boolean enableWaterProof,
                                                          boolean enableDivingWater, boolean enableDivingAir, boolean enableDivingWaterV2,
                                                          boolean enableDivingAirV2, boolean enableAverageShell, boolean enableDivingWaterPro,
                                                          boolean enableDivingAirPro, boolean enableND, boolean enablePlasticProtectiveShell,
                                                          boolean enableGlassProtectiveShell, boolean enableMicro, boolean enableWideAngle,
                                                          boolean enableMicro50MM, boolean enableMicro116MM, boolean enableMicro215MM,
                                                          boolean enableMicro380MM);

    public static String resolvePreferredRenderOffset(AssetInfo assetInfo, ArrayList<Integer> renderUseSize, OffsetConvertOptions offsetConvertOptions) {
        // Copies the list into a primitive array because the native function takes int[]. Each
        // element is unboxed, so a null entry throws NullPointerException, and an empty list gives
        // a zero-length array; for example [3, 7] becomes {3, 7}.
        int[] tempRenderUseSize = new int[renderUseSize.size()];
        for (int i = 0; i < tempRenderUseSize.length; i++) {
            tempRenderUseSize[i] = renderUseSize.get(i);
        }
        // Uses the same flag order as resolveOffsetShell. The native parameters below are named
        // is...Mode instead of enable..., but position alone binds them.
        return nativeResolveRenderOffset(assetInfo, tempRenderUseSize,
                offsetConvertOptions.enableProtectiveShell, offsetConvertOptions.enableProtectiveShellSphere,
                offsetConvertOptions.enableWaterProof, offsetConvertOptions.enableDivingWater, offsetConvertOptions.enableDivingAir,
                offsetConvertOptions.enableDivingWaterV2, offsetConvertOptions.enableDivingAirV2, offsetConvertOptions.enableAverageShell,
                offsetConvertOptions.enableDivingWaterPro, offsetConvertOptions.enableDivingAirPro, offsetConvertOptions.enableND,
                offsetConvertOptions.enablePlasticProtectiveShell, offsetConvertOptions.enableGlassProtectiveShell, offsetConvertOptions.enableMicro,
                offsetConvertOptions.enableWideAngle, offsetConvertOptions.enableMicro50MM, offsetConvertOptions.enableMicro116MM,
                offsetConvertOptions.enableMicro215MM, offsetConvertOptions.enableMicro380MM);
    }

    private static native String nativeResolveRenderOffset(AssetInfo assetInfo, int[] renderUseSize,
                                                           boolean isProtectiveShellMode, boolean isProtectiveShellSphereMode, boolean isWaterProofMode,
                                                           boolean isDivingWaterMode, boolean isDivingAirMode, boolean isDivingWaterV2Mode,
                                                           boolean isDivingAirV2Mode, boolean isAverageShellMode, boolean isDivingWaterProMode,
                                                           boolean isDivingAirProMode, boolean isNDMode, boolean isPlasticProtectiveShellMode,
                                                           boolean isGlassProtectiveShellMode, boolean isMicroMode, boolean isWideAngleMode,
                                                           boolean isMicro50MMMode, boolean isMicro116MMMode, boolean isMicro215MMMode, boolean isMicro380MMMode);

    /**
     * Purely native; the Java side checks none of the three strings before handing them over.
     */
    public static native String mergeToV3Offset(String offset, String except, String offsetOriginal);

    /**
     * An inner (non-static) class may still declare these fields because they are compile-time
     * constants, so they are read as OffsetUtil.ShellType.X without any instance. Codes run 0 to
     * 19: None is 0, and each of the other 19 shares its name with one enable flag in
     * OffsetConvertOptions.
     */
    public class ShellType {
        public static final int None = 0;
        public static final int WaterProof = 1;
        public static final int DivingWater = 2;
        public static final int DivingAir = 3;
        public static final int DivingWaterV2 = 4;
        public static final int DivingAirV2 = 5;
        public static final int ProtectiveShell = 6;
        public static final int ProtectiveShellSphere = 7;
        public static final int GlassProtectiveShell = 8;
        public static final int PlasticProtectiveShell = 9;
        public static final int AverageShell = 10;
        public static final int ND = 11;
        public static final int DivingWaterPro = 12;
        public static final int DivingAirPro = 13;
        public static final int Micro = 14;
        public static final int WideAngle = 15;
        public static final int Micro50MM = 16;
        public static final int Micro116MM = 17;
        public static final int Micro215MM = 18;
        public static final int Micro380MM = 19;
    }

    /**
     * A mutable set of flags that callers fill in before a resolve call. The resolve methods read
     * every field once per call and do not call needsConvert themselves.
     */
    public static final class OffsetConvertOptions {

        public boolean enableWaterProof = false;
        public boolean enableDivingWater = false;
        public boolean enableDivingAir = false;
        public boolean enableDivingWaterV2 = false;
        public boolean enableDivingAirV2 = false;
        public boolean enableProtectiveShell = false;
        public boolean enableProtectiveShellSphere = false;
        public boolean enableAverageShell = false;
        public boolean enableDivingWaterPro = false;
        public boolean enableDivingAirPro = false;
        public boolean enableND = false;
        public boolean enablePlasticProtectiveShell = false;
        public boolean enableGlassProtectiveShell = false;
        public boolean enableMicro = false;
        public boolean enableWideAngle = false;
        public boolean enableMicro50MM = false;
        public boolean enableMicro116MM = false;
        public boolean enableMicro215MM = false;
        public boolean enableMicro380MM = false;

        /**
         * Leaves every flag at false, so needsConvert() on a fresh instance returns false.
         */
        public OffsetConvertOptions() {
        }

        /**
         * Returns true as soon as any flag is set; for example, an instance with only enableND set
         * returns true. A flag added to the class must also be added to this chain, or setting
         * only that flag would still report false.
         */
        public boolean needsConvert() {
            return enableWaterProof || enableDivingWater || enableDivingAir || enableDivingWaterV2 || enableDivingAirV2 ||
                    enableProtectiveShell || enableProtectiveShellSphere || enableAverageShell || enableDivingWaterPro || enableDivingAirPro ||
                    enableND || enablePlasticProtectiveShell || enableGlassProtectiveShell || enableMicro || enableWideAngle ||
                    enableMicro50MM || enableMicro116MM || enableMicro215MM || enableMicro380MM;
        }
    }
}
