/*
 * Static helper that first checks both versions for null or empty input, then uses
 * VersionComparator's parsing to compare them segment by segment.
 */
package app.version;

import com.melsatra.insta360.basecamera.log.CameraLogger;

/**
 * 版本比较工具类
 */
public abstract class VersionUtils {

    public static final CameraLogger logger = CameraLogger.getLogger(VersionUtils.class);

    /**
     * 比较两个版本号，当前只支持三位版本号，可带前缀v
     *
     * @param newVersion 新版本号
     * @param oldVersion 旧版本号
     */
    public static int compareVersions(String newVersion, String oldVersion) {
        // Empty input is handled first. An empty new version counts as older and returns -1, even
        // if the old one is empty too. An empty old version counts as newer and returns 1.
        if (newVersion == null || newVersion.length() == 0) {
            logger.d("newVersion invalid");
            return -1;
        } else if (oldVersion == null || oldVersion.length() == 0) {
            logger.d("oldVersion invalid");
            return 1;
        }
        VersionComparator versionComparator = new VersionComparator();
        versionComparator.segmentCount = 3;
        Long[] newVersions = versionComparator.parseVersion(newVersion);
        Long[] oldVersions = versionComparator.parseVersion(oldVersion);
        // Unparsable strings become 0.0.0. For example, "abc" against "0.0.0" returns 0, while
        // "1.0.0" against "abc" returns 1.
        for (int i = 0; i < newVersions.length; i++) {
            if (newVersions[i] < oldVersions[i]) {
                return -1;
            } else if (newVersions[i] > oldVersions[i]) {
                return 1;
            }
        }
        return 0;
    }

}
