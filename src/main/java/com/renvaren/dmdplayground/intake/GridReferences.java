package com.renvaren.dmdplayground.intake;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Detection and decoding of Plus Codes (Open Location Code), MGRS grid
 * references and UTM coordinates to latitude/longitude.
 *
 * Short Plus Codes are recovered against a reference location by snapping
 * the reference to the grid of the dropped prefix characters and then
 * moving the decoded cell by one grid step where needed, so the result is
 * the cell nearest to the reference rather than a grid-edge corner.
 */
public final class GridReferences {

    private GridReferences(){}

    // region Plus Codes

    // Base 20 alphabet, '+' separator after 8 characters, '0' as padding.
    private static final char[] OLC_ALPHABET = "23456789CFGHJMPQRVWX".toCharArray();
    private static final int OLC_BASE = 20;
    private static final int OLC_PAIR_CODE_LENGTH = 10;
    private static final double OLC_LAT_MAX = 90;
    private static final double OLC_LON_MAX = 180;
    private static final char OLC_SEPARATOR = '+';
    private static final int OLC_SEPARATOR_POSITION = 8;
    private static final char OLC_PADDING = '0';

    /**
     * Degrees per digit for each pair position: 20, 1, 1/20, 1/400, 1/8000.
     */
    private static final double[] PAIR_RESOLUTIONS =
            {20d, 1d, 0.05d, 0.0025d, 0.000125d};

    /**
     * Needs exactly 8 characters before '+'. Padding '0' is outside the class, so padded codes are
     * not found in text.
     */
    private static final Pattern FULL_PLUS_CODE = Pattern.compile(
            "(?i)\\b([23456789CFGHJMPQRVWX]{8}\\+[23456789CFGHJMPQRVWX]{2,7})\\b");

    /**
     * Five characters before '+' also match, but recoverShortPlusCode rejects them.
     */
    private static final Pattern SHORT_PLUS_CODE = Pattern.compile(
            "(?i)\\b([23456789CFGHJMPQRVWX]{4,6}\\+[23456789CFGHJMPQRVWX]{2,3})\\b");

    /**
     * Decoded point in degrees with a label naming the source format and text.
     */
    public static final class Decoded {
        public final double lat;
        public final double lon;
        public final String label;

        Decoded(double lat, double lon, String label){
            this.lat = lat;
            this.lon = lon;
            this.label = label;
        }
    }

    /** Try to decode a full Plus Code, MGRS grid reference or UTM
     *  coordinate found anywhere in the given text. Returns the first
     *  successfully decoded reference, or null. Full Plus Codes are tried
     *  first, then MGRS, then UTM; short codes are handled separately by
     *  recoverShortPlusCode. */
    public static Decoded tryDecode(String text){
        if(text == null || text.trim().isEmpty()){
            return null;
        }

        // Each decoder is tried in order. A match that fails to decode falls through to the next
        // format rather than returning null.
        Matcher fullPlus = FULL_PLUS_CODE.matcher(text);
        if(fullPlus.find()){
            Decoded result = decodePlusCode(fullPlus.group(1).toUpperCase(Locale.ROOT));
            if(result != null){
                return result;
            }
        }

        Matcher mgrsMatcher = MGRS.matcher(text);
        if(mgrsMatcher.find()){
            String digits = joinMgrsDigits(mgrsMatcher.group(5), mgrsMatcher.group(6));
            if(digits != null){
                Decoded result = decodeMgrs(
                        mgrsMatcher.group(1),
                        mgrsMatcher.group(2),
                        mgrsMatcher.group(3),
                        mgrsMatcher.group(4),
                        digits);
                if(result != null){
                    return result;
                }
            }
        }

        Matcher utmMatcher = UTM.matcher(text);
        if(utmMatcher.find()){
            // The regex limits the groups to digits, so these parses cannot throw.
            Decoded result = decodeUtm(
                    Integer.parseInt(utmMatcher.group(1)),
                    utmMatcher.group(2).toUpperCase(Locale.ROOT).charAt(0),
                    Double.parseDouble(utmMatcher.group(3)),
                    Double.parseDouble(utmMatcher.group(4)));
            if(result != null){
                return result;
            }
        }

        return null;
    }

    /** Find (but don't decode - they need a reference location) a short
     *  Plus Code in the given text. Returns null if there is none or if
     *  the text also contains a full Plus Code. */
    public static String findShortPlusCode(String text){
        if(text == null){
            return null;
        }
        // Returns null here because a full code in the text is handled by tryDecode.
        if(FULL_PLUS_CODE.matcher(text).find()){
            return null;
        }
        Matcher m = SHORT_PLUS_CODE.matcher(text);
        if(m.find()){
            return m.group(1).toUpperCase(Locale.ROOT);
        }
        return null;
    }

    /** Recover a short Plus Code relative to a reference location,
     *  returning the centre of the matching cell nearest to the reference
     *  point. The reference is snapped to the grid of the missing prefix
     *  characters to build a full code, then the decoded cell is moved by
     *  one grid step if it lies more than half a step from the reference. */
    public static Decoded recoverShortPlusCode(String shortCode, double refLat, double refLon){
        if(shortCode == null){
            return null;
        }
        String code = shortCode.toUpperCase(Locale.ROOT);
        int separatorIndex = code.indexOf(OLC_SEPARATOR);
        if(separatorIndex < 0){
            return null;
        }
        // The short code must end at the 8th character of a full code. A separator at index 4
        // needs 4 prefix characters. A full code (index 8) and odd counts such as a 5-character
        // short code are rejected.
        int prefixLength = OLC_SEPARATOR_POSITION - separatorIndex;
        if(prefixLength <= 0 || prefixLength % 2 != 0){
            return null;
        }

        // Size in degrees of the area covered by the missing prefix
        // characters; the reference point is snapped to this grid to
        // build the prefix.
        double gridSize = Math.pow(OLC_BASE, 2 - prefixLength / 2.0);
        // Worked numbers: prefixLength 4 gives 20^0 = 1 degree and halfCell 0.5; prefixLength 2
        // gives 20 degrees; prefixLength 6 gives 0.05 degrees.
        double halfCell = gridSize / 2.0;
        double lat = clipLatitude(refLat);
        double lon = normaliseLongitude(refLon);

        // Floor snaps toward the south-west corner, also for negatives: 47.3 becomes 47 and -0.3
        // becomes -1 on a 1 degree grid.
        double fullPrefixLat = Math.floor(lat / gridSize) * gridSize;
        double fullPrefixLon = Math.floor(lon / gridSize) * gridSize;
        String fullPrefixCode = encodePrefix(fullPrefixLat, fullPrefixLon, prefixLength);

        Decoded fullCandidate = decodePlusCode(fullPrefixCode + code);
        if(fullCandidate == null){
            return null;
        }

        double resultLat = fullCandidate.lat;
        double resultLon = fullCandidate.lon;
        // Moves the cell down one grid step when it lies more than half a step above the
        // reference, but only if the moved cell stays at or above -90. Latitude is never wrapped.
        if(lat + halfCell < resultLat && resultLat - gridSize >= -OLC_LAT_MAX){
            resultLat -= gridSize;
        }else if(lat - halfCell > resultLat){
            // Moves the cell up one step when it lies more than half a step below the reference. A
            // move that would pass 90 is undone just below.
            resultLat += gridSize;
            if(resultLat > OLC_LAT_MAX){
                resultLat = fullCandidate.lat;
            }
        }
        // Longitude shifts the same way with no bound check, so the result can fall just outside
        // -180..180.
        if(lon + halfCell < resultLon){
            resultLon -= gridSize;
        }else if(lon - halfCell > resultLon){
            resultLon += gridSize;
        }

        return new Decoded(resultLat, resultLon, "Plus Code " + code);
    }

    public static Decoded decodePlusCode(String code){
        if(code == null){
            return null;
        }

        // Everything from the first padding '0' onward is dropped, so padded codes decode only
        // their leading pairs.
        String working = code.toUpperCase(Locale.ROOT).replace(String.valueOf(OLC_SEPARATOR), "");
        int paddingIndex = working.indexOf(OLC_PADDING);
        if(paddingIndex >= 0){
            working = working.substring(0, paddingIndex);
        }
        // At least one pair is needed to place a cell.
        if(working.length() < 2){
            return null;
        }

        int pairCharacterCount = Math.min(working.length(), OLC_PAIR_CODE_LENGTH);

        // The first division by 20 makes the first pair worth 20 degrees per step in both axes.
        double cellLatSize = 400;
        double cellLonSize = 400;
        double lat = -OLC_LAT_MAX;
        double lon = -OLC_LON_MAX;

        int i = 0;
        while(i < pairCharacterCount){
            cellLatSize /= OLC_BASE;
            cellLonSize /= OLC_BASE;

            int latIndex = indexOf(working.charAt(i));
            // A lone trailing pair character takes a longitude digit of 0.
            int lonIndex = (i + 1) < working.length() ? indexOf(working.charAt(i + 1)) : 0;
            if(latIndex < 0 || lonIndex < 0){
                return null;
            }
            lat += latIndex * cellLatSize;
            lon += lonIndex * cellLonSize;
            i += 2;
        }

        // Characters after the pairs each refine a 5-row by 4-column grid.
        while(i < working.length()){
            int digit = indexOf(working.charAt(i));
            if(digit < 0){
                return null;
            }
            cellLatSize /= 5;
            cellLonSize /= 4;
            // Row is digit / 4 and column is digit % 4: index 19 ('X') gives row 4, column 3.
            int digitLat = digit / 4;
            int digitLon = digit % 4;
            lat += digitLat * cellLatSize;
            lon += digitLon * cellLonSize;
            i += 1;
        }

        // Returns the centre of the final cell rather than its south-west corner.
        double decodedLat = lat + (cellLatSize / 2);
        double decodedLon = lon + (cellLonSize / 2);
        // A first character past 'C' (index 8) pushes latitude past 90 and gives null, as does a
        // first longitude character past index 17.
        if(decodedLat < -OLC_LAT_MAX || decodedLat > OLC_LAT_MAX
                || decodedLon < -OLC_LON_MAX || decodedLon > OLC_LON_MAX){
            return null;
        }

        return new Decoded(decodedLat, decodedLon, "Plus Code " + code.toUpperCase(Locale.ROOT));
    }

    private static int indexOf(char c){
        for(int idx = 0; idx < OLC_ALPHABET.length; idx++){
            if(OLC_ALPHABET[idx] == c){
                return idx;
            }
        }
        return -1;
    }

    /** Encode the first `length` characters (pairs only, no separator)
     *  of the Plus Code for the given point. Used for short-code recovery. */
    private static String encodePrefix(double latitude, double longitude, int length){
        StringBuilder sb = new StringBuilder();
        // Offsets make both values non-negative so floor yields alphabet indexes. PAIR_RESOLUTIONS
        // has five entries, so length is limited to 10.
        double lat = latitude + OLC_LAT_MAX;
        double lon = longitude + OLC_LON_MAX;
        for(int digitCount = 0; digitCount < length / 2; digitCount++){
            double resolution = PAIR_RESOLUTIONS[digitCount];
            int digitLat = (int) Math.floor(lat / resolution);
            int digitLon = (int) Math.floor(lon / resolution);
            lat -= digitLat * resolution;
            lon -= digitLon * resolution;
            // Clamping keeps each digit in 0..19 when floating-point rounding lands on a boundary.
            sb.append(OLC_ALPHABET[Math.max(0, Math.min(OLC_ALPHABET.length - 1, digitLat))]);
            sb.append(OLC_ALPHABET[Math.max(0, Math.min(OLC_ALPHABET.length - 1, digitLon))]);
        }
        return sb.toString();
    }

    private static double clipLatitude(double lat){
        return Math.max(-90d, Math.min(90d, lat));
    }

    // end region Plus Codes

    // region MGRS

    private static final Pattern UTM = Pattern.compile(
            "(?i)\\b(\\d{1,2})\\s*([C-HJ-NP-X])\\s+(\\d{5,7})\\s*E?\\s+(\\d{6,8})\\s*N?\\b");

    private static final Pattern MGRS = Pattern.compile(
            "(?i)\\b(\\d{1,2})\\s*([C-HJ-NP-X])\\s*([A-HJ-NP-Z])([A-HJ-NP-V])\\s*(\\d{2,10})(?:\\s+(\\d{1,5}))?\\b");

    // Column letter sets, chosen by (zone - 1) % 3; I and O are omitted
    // to avoid confusion with digits.
    private static final String MGRS_COL_SET_1 = "ABCDEFGH";
    private static final String MGRS_COL_SET_2 = "JKLMNPQR";
    private static final String MGRS_COL_SET_3 = "STUVWXYZ";
    private static final String MGRS_ROW_LETTERS = "ABCDEFGHJKLMNPQRSTUV";

    /** Join the two optional digit groups captured by the MGRS matcher
     *  (separated form, e.g. "18SUT 12345 67890" -> "1234567890").
     *  Returns null if the pair doesn't form a valid (even, non-empty) set. */
    private static String joinMgrsDigits(String first, String second){
        if(first == null){
            return null;
        }
        if(second == null){
            // An unseparated group must split evenly into easting and northing.
            return first.length() % 2 == 0 && !first.isEmpty() ? first : null;
        }
        // The separated easting and northing groups must be the same length, else their precision
        // would differ.
        if(first.length() != second.length()){
            return null;
        }
        return first + second;
    }

    /** Decode an MGRS reference to the WGS84 lat/lon of the centre of the
     *  referenced square, at whatever precision the digits give. */
    static Decoded decodeMgrs(String zoneNumberStr, String latBand,
                              String columnLetter, String rowLetter,
                              String digits){
        try{
            int zoneNumber = Integer.parseInt(zoneNumberStr);
            if(zoneNumber < 1 || zoneNumber > 60) return null;

            char latBandChar = latBand.toUpperCase(Locale.ROOT).charAt(0);
            char colLetterChar = columnLetter.toUpperCase(Locale.ROOT).charAt(0);
            char rowLetterChar = rowLetter.toUpperCase(Locale.ROOT).charAt(0);

            if(digits.length() % 2 != 0 || digits.isEmpty()) return null;
            int halfDigits = digits.length() / 2;
            String easting5pre = digits.substring(0, halfDigits);
            String northing5pre = digits.substring(halfDigits);

            // Digits split in half into easting and northing. "1234567890" gives 12345 and 67890
            // at scale 1 m, and "1234" gives 12 and 34 at scale 1000 m. The regex and
            // joinMgrsDigits cap each half at 5 digits, so scale is at least 1.
            double scale = Math.pow(10, 5 - halfDigits);
            double e100k = Long.parseLong(easting5pre) * scale;
            double n100k = Long.parseLong(northing5pre) * scale;
            // Take the SW corner, then step half the referenced-square size
            // toward its center so small codes don't land on an edge.
            double halfStep = scale / 2.0;
            e100k = e100k + halfStep;
            n100k = n100k + halfStep;

            String colSet = columnSetForZone(zoneNumber);
            int colIndex = colSet.indexOf(colLetterChar);
            if(colIndex < 0) return null;
            // Column letters count from 100 km, so the first letter of a set is easting 100,000 m
            // and the eighth is 800,000 m.
            double easting100kBlock = (colIndex + 1) * 100000.0;

            int rowIndex = MGRS_ROW_LETTERS.indexOf(rowLetterChar);
            if(rowIndex < 0) return null;
            boolean evenZone = (zoneNumber % 2) == 0;
            // Row letters in even zones start 500 km lower (1,500 km higher within the cycle). The
            // modulo keeps the block inside one 2,000 km cycle of 20 letters x 100 km.
            double northing100kBlock = (evenZone ? 1500000.0 : 0.0)
                    + rowIndex * 100000.0;
            northing100kBlock %= 2000000.0;

            double easting = easting100kBlock + e100k;
            double northing = northing100kBlock + n100k;

            // Row letters repeat every 2,000 km of northing: add whole
            // cycles until the northing is no more than 1,000 km below the
            // approximate northing of the latitude band's southern edge.
            double minLat = mgrsBandMinLatitude(latBandChar);
            if(Double.isNaN(minLat)) return null;
            double approxNorthing = latitudeToApproxNorthing(minLat);
            // Example: band S (index 14) starts at 32 degrees, approx northing 3,550,272 m. Any
            // northing below 2,550,272 m gets 2,000,000 m added until it reaches that floor.
            while(northing < approxNorthing - 1000000.0){
                northing += 2000000.0;
            }

            // Bands N and later are north of the equator. The same letter test drives decodeUtm.
            boolean northern = latBandChar >= 'N';
            return utmToLatLon(zoneNumber, easting, northing, northern,
                    "MGRS " + zoneNumber + latBandChar + colLetterChar
                            + rowLetterChar + " " + digits);
        }catch(Exception e){
            // Any parse or index failure yields null instead of propagating.
            return null;
        }
    }

    /** Decode a raw UTM easting/northing to lat/lon, using the same WGS84
     *  UTM inverse projection used for MGRS grid references. */
    static Decoded decodeUtm(int zoneNumber, char hemisphereLetter,
                             double easting, double northing){
        if(zoneNumber < 1 || zoneNumber > 60) return null;
        boolean northern = hemisphereLetter >= 'N';
        return utmToLatLon(zoneNumber, easting, northing, northern,
                "UTM " + zoneNumber + hemisphereLetter + " "
                        + (long) easting + " " + (long) northing);
    }

    private static final double WGS84_A = 6378137.0;
    private static final double WGS84_F = 1.0 / 298.257223563;
    private static final double K0 = 0.9996;

    /** Inverse of the standard WGS84 UTM forward projection (Universal
     *  Transverse Mercator), returning lat/lon in degrees. */
    private static Decoded utmToLatLon(int zoneNumber, double easting, double northing,
                                       boolean northern, String label){
        double e = Math.sqrt(2 * WGS84_F - WGS84_F * WGS84_F);
        double eFactor2 = e * e / (1 - e * e);
        double e1 = (1 - Math.sqrt(1 - e * e)) / (1 + Math.sqrt(1 - e * e));
        // Removes the 500 km false easting. Southern northings also drop the 10,000 km false
        // northing.
        double x = easting - 500000.0;
        double y = northern ? northing : northing - 10000000.0;

        double m = y / K0;
        double mu = m / (WGS84_A * (1 - e * e / 4 - 3 * e*e*e*e / 64
                - 5 * e*e*e*e*e*e / 256));

        double phi1 = mu
                + (3 * e1 / 2 - 27 * e1*e1*e1 / 32) * Math.sin(2 * mu)
                + (21 * e1*e1 / 16 - 55 * e1*e1*e1*e1 / 32) * Math.sin(4 * mu)
                + (151 * e1*e1*e1 / 96) * Math.sin(6 * mu);

        double sinPhi1 = Math.sin(phi1);
        double cosPhi1 = Math.cos(phi1);
        double tanPhi1 = Math.tan(phi1);
        double n1 = WGS84_A / Math.sqrt(1 - e*e * sinPhi1 * sinPhi1);
        double t1 = tanPhi1 * tanPhi1;
        double c1 = eFactor2 * cosPhi1 * cosPhi1;
        double r1 = WGS84_A * (1 - e*e) / Math.pow(1 - e*e * sinPhi1 * sinPhi1, 1.5);
        double d = x / (n1 * K0);

        double lat = phi1 - (n1 * tanPhi1 / r1) * (
                d*d / 2
                        - (5 + 3 * t1 + 10 * c1 - 4 * c1*c1 - 9 * eFactor2) * d*d*d*d / 24
                        + (61 + 90 * t1 + 298 * c1 + 45 * t1*t1 - 252 * eFactor2 - 3 * c1*c1) * d*d*d*d*d*d / 720
        );
        double lon = (d
                - (1 + 2 * t1 + c1) * d*d*d / 6
                + (5 - 2 * c1 + 28 * t1 - 3 * c1*c1 + 8 * eFactor2 + 24 * t1*t1) * d*d*d*d*d / 120
        ) / cosPhi1;

        // Central meridian of the zone in degrees: zone 1 is -177 and zone 31 is 3.
        double lonRad0 = (zoneNumber - 1) * 6 - 180 + 3;
        double latDeg = Math.toDegrees(lat);
        double lonDeg = lonRad0 + Math.toDegrees(lon);
        if(latDeg < -90 || latDeg > 90 || lonDeg < -180 || lonDeg > 180){
            return null;
        }
        return new Decoded(latDeg, lonDeg, label);
    }

    private static String columnSetForZone(int zone){
        // Zones 1, 4, 7 use set 1, zones 2, 5 use set 2 and zones 3, 6 use set 3.
        int mod = (zone - 1) % 3;
        if(mod == 0) return MGRS_COL_SET_1;
        if(mod == 1) return MGRS_COL_SET_2;
        return MGRS_COL_SET_3;
    }

    /** Approximate minimum latitude (degrees) for each MGRS latitude band,
     *  taking every band as 8 degrees tall starting at -80 for C - used to
     *  disambiguate the row letter's 2,000 km cycle - see the note in
     *  decodeMgrs(). */
    private static double mgrsBandMinLatitude(char band){
        String bands = "CDEFGHJKLMNPQRSTUVWX";
        int idx = bands.indexOf(band);
        if(idx < 0) return Double.NaN;
        // C gives -80, N (index 10) gives 0 and X gives 72.
        return (idx * 8) - 80;
    }

    /** Approximate UTM northing (meters) for a given latitude, at
     *  110,946 m per degree, plus the 10,000,000 m false northing for
     *  southern latitudes. */
    private static double latitudeToApproxNorthing(double latitudeDegrees){
        // Southern example: -8 degrees gives -887,568 + 10,000,000 = 9,112,432 m.
        if(latitudeDegrees >= 0){
            return latitudeDegrees * 110946.0;
        }
        return (latitudeDegrees * 110946.0) + 10000000.0;
    }

    // end region MGRS

    private static double normaliseLongitude(double lon){
        // Brings longitude into -180 inclusive to 180 exclusive: 190 becomes -170 and 180 becomes
        // -180.
        while(lon < -OLC_LON_MAX){
            lon += OLC_LON_MAX * 2;
        }
        while(lon >= OLC_LON_MAX){
            lon -= OLC_LON_MAX * 2;
        }
        return lon;
    }
}
