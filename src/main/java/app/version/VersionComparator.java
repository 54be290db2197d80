/*
 * Orders version strings such as "v1.2.3" by their numeric segments, from left to right.
 * parseVersion turns a string into segmentCount longs and falls back to 0.0.0 for null,
 * non-numeric input or the wrong number of segments. compare walks both arrays and returns -1 or 1
 * at the first differing segment, or 0 if all segments match.
 */
package app.version;

import java.util.Comparator;

public final class VersionComparator implements Comparator<String> {

    public int segmentCount = 3;

    public VersionComparator() {
    }

    @Override
    public final int compare(String versionA, String versionB) {
        Long[] numbersA = parseVersion(versionA);
        Long[] numbersB = parseVersion(versionB);
        // Segments are compared as numbers, not text. For example, "v1.10.0" against "1.9.5" gives
        // [1,10,0] against [1,9,5], and 10 > 9 returns 1.
        for (int i = 0; i < numbersA.length; i++) {
            if (numbersA[i] < numbersB[i]) {
                return -1;
            } else if (numbersA[i] > numbersB[i]) {
                return 1;
            }
        }
        return 0;
    }

    public final Long[] parseVersion(String version) {

        boolean invalid = false;
        Long[] versionNumbers = new Long[this.segmentCount];

        // a missing version is treated like an unparsable one
        if (version == null) return new Long[]{0L, 0L, 0L};

        // Keeps the text between the first and second "v". For example, "v1.2.3" splits into ""
        // and "1.2.3", so "1.2.3" is kept.
        if (version.contains("v")) version = version.split("v", -1)[1];
        String[] numbers = version.split("\\.");
        if (numbers.length != this.segmentCount) invalid = true;

        try {
            for (int i = 0; i < numbers.length; i++) {
                // Too many segments overrun the array, and the exception is caught and marks the
                // input invalid.
                versionNumbers[i] = Long.parseLong(numbers[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            invalid = true;
        }

        if (invalid) versionNumbers = new Long[]{0L, 0L, 0L};
        return versionNumbers;
    }
}
