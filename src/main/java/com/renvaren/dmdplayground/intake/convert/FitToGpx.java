/*
 * Decodes a FIT binary stream into a GpxFile: readHeader checks the file header and returns the
 * size of the message area, then convert reads one header byte per message until that many bytes
 * are consumed. Definition messages, parsed by readDefinition, register a field layout per local
 * type, and data messages are read by readDataMessage with that layout, so a definition must come
 * before the data using it. Record messages add track points to the open segment, course points
 * add waypoints, and a lap closes the segment. Afterwards segments of two or more points form one
 * track, and an early end of stream keeps what was read.
 */
package com.renvaren.dmdplayground.intake.convert;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvaren.dmdplayground.map.gpx.GpxFile;
import com.renvaren.dmdplayground.map.gpx.GpxPoint;
import com.renvaren.dmdplayground.map.gpx.GpxTrack;
import com.renvaren.dmdplayground.map.gpx.GpxWaypoint;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts Garmin FIT files to GPX with a small binary reader (global
 * messages 20 = record, 32 = course_point, 19 = lap closes a segment).
 * The container is checked via the FIT header, not assumed from the
 * extension.
 */
public final class FitToGpx {

    private static final String TAG = "Intake";

    /** Seconds from the Unix epoch to the FIT epoch. */
    private static final long FIT_EPOCH_OFFSET_S = 631065600L;
    /**
     * Scale from semicircles to degrees: 2^31 semicircles are 180 degrees, so a raw value of
     * 1,073,741,824 (2^30) gives 90.0.
     */
    private static final double SEMICIRCLE_TO_DEGREES = 180.0 / (1L << 31);
    private static final int MAX_POINTS = 2_000_000;

    private static final int MSG_LAP = 19;
    private static final int MSG_RECORD = 20;
    private static final int MSG_COURSE_POINT = 32;

    /* field numbers within record / course_point messages */
    private static final int FIELD_POSITION_LAT = 0;
    private static final int FIELD_POSITION_LONG = 1;
    private static final int FIELD_ALTITUDE = 2;
    private static final int FIELD_TIMESTAMP = 253;
    private static final int FIELD_ENHANCED_ALTITUDE = 78;
    private static final int FIELD_COURSE_POINT_LAT = 2;
    private static final int FIELD_COURSE_POINT_LONG = 3;
    private static final int FIELD_COURSE_POINT_TYPE = 5;
    private static final int FIELD_COURSE_POINT_NAME = 6;

    private FitToGpx() {
        // static utility
    }

    /**
     * One field of a definition: field number, size in bytes and base type byte; readDataMessage
     * reads size bytes and stores them under the number.
     */
    private static final class FieldDef {
        final int number, size, baseType;
        FieldDef(int n, int s, int t) {
            number = n;
            size = s;
            baseType = t;
        }
    }

    /**
     * Layout registered for a local message type. developerBytes drives the skip in
     * readDataMessage while developerFieldCount drives definitionByteLength, so both must be set
     * for the consumed tally to stay aligned with the stream.
     */
    private static final class MessageDef {
        final int globalNumber;
        final boolean bigEndian;
        final List<FieldDef> fields = new ArrayList<>();
        int developerBytes; // total developer-field payload bytes
        int developerFieldCount;

        MessageDef(int globalNumber, boolean bigEndian) {
            this.globalNumber = globalNumber;
            this.bigEndian = bigEndian;
        }
    }

    @NonNull
    public static ConversionResult convert(@NonNull InputStream input, @NonNull String fileName) {
        String displayName = KmlToGpx.stripExtension(fileName);
        GpxFile out = new GpxFile(displayName, "fit://" + fileName);
        // Finished segments and the one being filled; a lap moves current into segments, and
        // whatever remains is appended after the loop.
        List<List<GpxPoint>> segments = new ArrayList<>();
        List<GpxPoint> current = new ArrayList<>();

        try (DataInputStream in = new DataInputStream(input)) {
            // A size or signature mismatch comes back as -1 and is reported as MALFORMED.
            long dataSize = readHeader(in);
            if (dataSize < 0) {
                return ConversionResult.failed(ConversionResult.Failure.MALFORMED);
            }

            // Keyed by local message type; a later definition for the same local type replaces the
            // earlier one, and data after it is read with the new layout.
            Map<Integer, MessageDef> definitions = new HashMap<>();
            long consumed = 0;
            int points = 0;

            // consumed counts bytes taken from the message area so the loop stops at the size
            // declared in the header rather than reading past it.
            while (consumed < dataSize) {
                int header = in.read();
                if (header < 0) {
                    break;
                }
                consumed++;
                long msgBytes;
                // Header byte bits: 0x80 marks a compressed-timestamp data message whose local
                // type sits in bits 5 and 6, so 0xA0 gives (0xA0 >> 5) & 3 = 1; otherwise 0x40
                // marks a definition, 0x20 a definition with developer fields, and the low four
                // bits give the local type, so 0x41 defines type 1 and 0x01 is data for it.
                if ((header & 0x80) != 0) {
                    // compressed timestamp data message
                    MessageDef def = definitions.get((header >> 5) & 0x03);
                    msgBytes = readDataMessage(in, def, out, current, segments);
                } else if ((header & 0x40) != 0) {
                    // definition message
                    boolean hasDev = (header & 0x20) != 0;
                    int localType = header & 0x0F;
                    MessageDef def = readDefinition(in, hasDev);
                    // A definition cut off by the end of the stream ends parsing; what was
                    // collected so far is still assembled below.
                    if (def == null) {
                        break;
                    }
                    definitions.put(localType, def);
                    msgBytes = definitionByteLength(def, hasDev);
                } else {
                    int localType = header & 0x0F;
                    MessageDef def = definitions.get(localType);
                    if (def == null) {
                        Log.w(TAG, "FIT: data message for undefined local type "
                                + localType + " — stopping at " + consumed + " bytes");
                        // Without a layout the message length is unknown, so nothing after it can
                        // be located and the loop stops, keeping what was read.
                        break;
                    }
                    int beforePoints = current.size();
                    msgBytes = readDataMessage(in, def, out, current, segments);
                    points += current.size() - beforePoints;
                    if (points > MAX_POINTS) {
                        Log.w(TAG, "FIT exceeds " + MAX_POINTS + " points — truncating");
                        break;
                    }
                    // A lap closes the current segment.
                    if (def.globalNumber == MSG_LAP && !current.isEmpty()) {
                        segments.add(current);
                        current = new ArrayList<>();
                    }
                }
                consumed += msgBytes;
            }
        } catch (EOFException eof) {
            // A truncated file is not a failure: execution falls through to the segment assembly
            // below with whatever was read.
            Log.w(TAG, "FIT " + fileName + " ended early — importing what was read");
        } catch (Exception e) {
            Log.e(TAG, "FIT parse failed for " + fileName + ": " + e.getMessage(), e);
            return ConversionResult.failed(ConversionResult.Failure.MALFORMED);
        }

        if (!current.isEmpty()) {
            segments.add(current);
        }
        // A segment with fewer than two points cannot form a line and is dropped; all remaining
        // segments go into a single track named after the file.
        segments.removeIf(seg -> seg.size() < 2);
        if (!segments.isEmpty()) {
            out.getTracks().add(new GpxTrack(out.getName(), segments));
        }
        if (out.getTracks().isEmpty() && out.getWaypoints().isEmpty()) {
            return ConversionResult.failed(ConversionResult.Failure.EMPTY);
        }
        Log.i(TAG, "FIT → GPX: " + segments.size() + " segment(s), "
                + out.getWaypoints().size() + " course point(s) from " + fileName);
        return ConversionResult.of(out);
    }

    /**
     * Reads the header size byte, protocol byte, little-endian profile version and data size, then
     * the four-byte .FIT signature, and for a 14-byte header a trailing CRC that is read and
     * ignored. Any other size or a wrong signature returns -1.
     */
    private static long readHeader(@NonNull DataInputStream in) throws Exception {
        int headerSize = in.read();
        if (headerSize != 12 && headerSize != 14) {
            Log.w(TAG, "FIT: unexpected header size " + headerSize);
            return -1;
        }
        in.read();                       // protocol version
        readUInt16(in, false);           // profile version (LE)
        long dataSize = readUInt32(in, false);
        byte[] sig = new byte[4];
        in.readFully(sig);
        if (sig[0] != '.' || sig[1] != 'F' || sig[2] != 'I' || sig[3] != 'T') {
            Log.w(TAG, "FIT: missing .FIT signature");
            return -1;
        }
        if (headerSize == 14) {
            readUInt16(in, false);       // CRC, ignored
        }
        return dataSize;
    }

    /**
     * Reads a definition body after its header byte: reserved byte, architecture (1 means
     * big-endian, anything else little-endian), global number in that order, field count, then
     * three bytes per field. Returns null when the stream ends at the architecture, field count, a
     * field triple or the developer count.
     */
    private static MessageDef readDefinition(@NonNull DataInputStream in,
                                             boolean hasDev) throws Exception {
        in.read();                       // reserved
        int arch = in.read();
        if (arch < 0) {
            return null;
        }
        boolean bigEndian = arch == 1;
        int globalNumber = readUInt16(in, bigEndian);
        int fieldCount = in.read();
        if (fieldCount < 0) {
            return null;
        }
        MessageDef def = new MessageDef(globalNumber, bigEndian);
        for (int i = 0; i < fieldCount; i++) {
            int num = in.read();
            int size = in.read();
            int baseType = in.read();
            if (num < 0 || size < 0 || baseType < 0) {
                return null;
            }
            def.fields.add(new FieldDef(num, size, baseType));
        }
        if (hasDev) {
            int devCount = in.read();
            if (devCount < 0) {
                return null;
            }
            for (int i = 0; i < devCount; i++) {
                in.read();               // field number
                int size = in.read();
                in.read();               // developer data index
                // A size of -1 read at end of stream is not added; the sum is the payload each
                // data message of this type skips.
                if (size > 0) {
                    def.developerBytes += size;
                }
            }
            def.developerFieldCount = devCount;
        }
        return def;
    }

    /** Bytes a definition message occupies in the stream (excluding its header byte). */
    private static int definitionByteLength(@NonNull MessageDef def, boolean hasDev) {
        // 5 bytes for reserved, architecture, two-byte global number and field count, plus 3 per
        // field; with developer fields add 1 count byte and 3 per entry. Four fields without
        // developer data give 5 + 12 = 17.
        int len = 5 + def.fields.size() * 3;
        if (hasDev) {
            len += 1 + def.developerFieldCount * 3;
        }
        return len;
    }

    /**
     * Reads one data body laid out by def, keeping each field's raw bytes under its field number,
     * so a repeated number keeps the last. Records append a point to current, course points add a
     * waypoint to out, and other global numbers are read only to stay aligned. Returns the bytes
     * read for the caller's tally, or 0 without reading when def is null.
     */
    private static int readDataMessage(@NonNull DataInputStream in,
                                       @Nullable MessageDef def,
                                       @NonNull GpxFile out,
                                       @NonNull List<GpxPoint> current,
                                       @NonNull List<List<GpxPoint>> segments)
            throws Exception {
        if (def == null) {
            return 0;
        }
        int bytes = 0;
        Map<Integer, byte[]> values = new HashMap<>();
        for (FieldDef f : def.fields) {
            byte[] raw = new byte[f.size];
            in.readFully(raw);
            bytes += f.size;
            values.put(f.number, raw);
        }
        if (def.developerBytes > 0) {
            in.skipBytes(def.developerBytes);
            bytes += def.developerBytes;
        }

        if (def.globalNumber == MSG_RECORD) {
            GpxPoint point = toPoint(values, def.bigEndian);
            if (point != null) {
                current.add(point);
            }
        } else if (def.globalNumber == MSG_COURSE_POINT) {
            GpxWaypoint wp = toCoursePoint(values, def.bigEndian);
            if (wp != null) {
                out.getWaypoints().add(wp);
            }
        }
        return bytes;
    }

    @Nullable
    private static GpxPoint toPoint(@NonNull Map<Integer, byte[]> values, boolean bigEndian) {
        Long latSc = signedInt(values.get(FIELD_POSITION_LAT), bigEndian);
        Long lonSc = signedInt(values.get(FIELD_POSITION_LONG), bigEndian);
        // A missing coordinate field or the value 0x7FFFFFFF yields no point.
        if (latSc == null || lonSc == null
                || latSc == 0x7FFFFFFF || lonSc == 0x7FFFFFFF) {
            return null;
        }
        double lat = latSc * SEMICIRCLE_TO_DEGREES;
        double lon = lonSc * SEMICIRCLE_TO_DEGREES;
        if (!XmlSafe.validLatLon(lat, lon)) {
            return null;
        }
        // Enhanced altitude is preferred, with the two-byte altitude as fallback; both use scale 5
        // and offset 500, so raw 2600 gives 2600 / 5 - 500 = 20.0 m, and with neither present the
        // point keeps 0.
        double ele = 0;
        Long enhanced = unsignedInt(values.get(FIELD_ENHANCED_ALTITUDE), bigEndian);
        if (enhanced != null && enhanced != 0xFFFFFFFFL) {
            ele = enhanced / 5.0 - 500.0;
        } else {
            Long alt = unsignedInt(values.get(FIELD_ALTITUDE), bigEndian);
            if (alt != null && alt != 0xFFFF) {
                ele = alt / 5.0 - 500.0;
            }
        }
        // Seconds are shifted by FIT_EPOCH_OFFSET_S and scaled to milliseconds: raw 1,000,000,000
        // gives 1,631,065,600,000; an absent or all-ones value leaves 0.
        long timeMillis = 0;
        Long ts = unsignedInt(values.get(FIELD_TIMESTAMP), bigEndian);
        if (ts != null && ts != 0xFFFFFFFFL) {
            timeMillis = (ts + FIT_EPOCH_OFFSET_S) * 1000L;
        }
        return new GpxPoint(lat, lon, ele, timeMillis);
    }

    /**
     * Same coordinate checks as toPoint on the course-point field numbers; a blank or missing name
     * becomes "Course point", and a present type field becomes the description, e.g. "type 3".
     */
    @Nullable
    private static GpxWaypoint toCoursePoint(@NonNull Map<Integer, byte[]> values, boolean bigEndian) {
        Long latSc = signedInt(values.get(FIELD_COURSE_POINT_LAT), bigEndian);
        Long lonSc = signedInt(values.get(FIELD_COURSE_POINT_LONG), bigEndian);
        if (latSc == null || lonSc == null
                || latSc == 0x7FFFFFFF || lonSc == 0x7FFFFFFF) {
            return null;
        }
        double lat = latSc * SEMICIRCLE_TO_DEGREES;
        double lon = lonSc * SEMICIRCLE_TO_DEGREES;
        if (!XmlSafe.validLatLon(lat, lon)) {
            return null;
        }
        String name = asString(values.get(FIELD_COURSE_POINT_NAME));
        String desc = null;
        Long type = unsignedInt(values.get(FIELD_COURSE_POINT_TYPE), bigEndian);
        if (type != null) {
            desc = "type " + type;
        }
        return new GpxWaypoint(name == null || name.isEmpty() ? "Course point" : name,
                desc, lat, lon, 0);
    }

    /* ---- low-level numeric helpers ---------------------------------- */

    private static int readUInt16(@NonNull DataInputStream in, boolean bigEndian) throws Exception {
        // Little-endian bytes 0x34, 0x12 give 0x1234; a -1 from read means the stream ended and
        // becomes EOFException, which convert treats as a truncated file.
        int a = in.read();
        int b = in.read();
        if (a < 0 || b < 0) {
            throw new EOFException();
        }
        return bigEndian ? (a << 8) | b : (b << 8) | a;
    }

    private static long readUInt32(@NonNull DataInputStream in, boolean bigEndian) throws Exception {
        // Each byte is held in a long so a high first byte shifted by 24 stays positive.
        long a = in.read(), b = in.read(), c = in.read(), d = in.read();
        if (a < 0 || b < 0 || c < 0 || d < 0) {
            throw new EOFException();
        }
        return bigEndian
                ? (a << 24) | (b << 16) | (c << 8) | d
                : (d << 24) | (c << 16) | (b << 8) | a;
    }

    @Nullable
    private static Long unsignedInt(@Nullable byte[] raw, boolean bigEndian) {
        // Assembles up to eight bytes into a long, walking little-endian arrays from the last
        // byte; a null, empty or longer array gives null.
        if (raw == null || raw.length == 0 || raw.length > 8) {
            return null;
        }
        long value = 0;
        if (bigEndian) {
            for (byte b : raw) {
                value = (value << 8) | (b & 0xFFL);
            }
        } else {
            for (int i = raw.length - 1; i >= 0; i--) {
                value = (value << 8) | (raw[i] & 0xFFL);
            }
        }
        return value;
    }

    /** Signed view: FIT semicircles are signed int32. */
    @Nullable
    private static Long signedInt(@Nullable byte[] raw, boolean bigEndian) {
        Long u = unsignedInt(raw, bigEndian);
        if (u == null) {
            return null;
        }
        // Narrowing to the field's width restores the sign: four 0xFF bytes are 4,294,967,295
        // unsigned and -1 after the int cast. Other widths come back unsigned.
        switch (raw.length) {
            case 4: return (long) (int) (long) u;
            case 2: return (long) (short) (long) u;
            case 1: return (long) (byte) (long) u;
            default: return u;
        }
    }

    @Nullable
    private static String asString(@Nullable byte[] raw) {
        if (raw == null) {
            return null;
        }
        // Decodes UTF-8 up to the first zero byte or the array end; an empty result gives null.
        int len = 0;
        while (len < raw.length && raw[len] != 0) {
            len++;
        }
        return len == 0 ? null : new String(raw, 0, len, StandardCharsets.UTF_8);
    }
}
