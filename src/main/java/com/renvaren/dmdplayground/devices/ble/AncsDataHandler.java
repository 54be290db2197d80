/*
 * Rebuilds one ANCS attribute response from byte chunks that may arrive in separate BLE
 * notifications, then decodes its attribute values as UTF-8 strings. init resets all state and
 * takes the first chunk, and appendData adds later chunks. Both rerun resolveHeaders, which reads
 * each attribute header once its three bytes are buffered and, after three headers, fixes the
 * total byte count the response needs. isFinished compares the buffer size with that count, and
 * parseData fills the app id, title and message fields that the getters return.
 */
package com.renvaren.dmdplayground.devices.ble;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Reassembles ANCS Get-Notification-Attributes responses (which can arrive split across
 * several BLE notifications) and extracts the app identifier / title / message.
 *
 * Response layout after the 5-byte header:
 *   repeated: [1-byte attribute id][2-byte little-endian length][value bytes]
 */
public class AncsDataHandler {

    /**
     * The first attribute header sits at byte 5, and each header is one id byte plus a two-byte
     * length.
     */
    private static final int HEADER_LEN = 5;
    private static final int ATTR_HEADER_LEN = 3;

    /**
     * Header reading stops after three attributes, so anything past the third is never located;
     * with fewer than three, expectedTotal stays -1 and isFinished never turns true.
     */
    private static final int EXPECTED_ATTR_COUNT = 3;

    private static final int ATTR_APP_IDENTIFIER = 0;
    private static final int ATTR_TITLE = 1;
    private static final int ATTR_MESSAGE = 3;

    private final ArrayList<Byte> remainData = new ArrayList<>();
    private boolean isStarted = false;

    // Each entry is { attributeId, valueOffsetInRemainData, valueLength }
    private final ArrayList<int[]> attrHeaders = new ArrayList<>();

    /**
     * Offset of the next attribute header to read; it may point past the bytes received so far,
     * and resolveHeaders then waits for more data.
     */
    private int parseCursor = HEADER_LEN;
    /**
     * -1 means the end of the third attribute value is not yet known.
     */
    private int expectedTotal = -1;

    private String attributeAppId;
    private String attributeTitle;
    private String attributeMessage;

    public void init(byte[] firstData) {
        isStarted = true;
        remainData.clear();
        attrHeaders.clear();
        parseCursor = HEADER_LEN;
        expectedTotal = -1;
        attributeAppId = null;
        attributeTitle = null;
        attributeMessage = null;

        appendBytes(firstData);
        resolveHeaders();
    }

    public void appendData(byte[] nextData) {
        appendBytes(nextData);
        resolveHeaders();
    }

    public boolean isStarted() {
        return isStarted;
    }

    public boolean isFinished() {
        return expectedTotal >= 0 && remainData.size() >= expectedTotal;
    }

    private void resolveHeaders() {
        int available = remainData.size();
        while (attrHeaders.size() < EXPECTED_ATTR_COUNT) {
            // Stops instead of reading past the buffer; the next appendData resumes from the same
            // cursor.
            if (parseCursor + ATTR_HEADER_LEN > available) {
                break;
            }
            // Example: once the 5-byte header plus bytes 00 0A 00 are buffered, the id is 0 and
            // the length is 0x000A = 10. The value spans offsets 8 to 17, and the cursor moves to
            // 18 even if those bytes have not arrived. The next header is read only when 21 bytes
            // are buffered.
            int[] header = new int[3];

            // uint8: Attribute ID
            header[0] = (remainData.get(parseCursor) & 0xFF);
            // uint16: Value length
            int attrLength = getAttributeLength(remainData.get(parseCursor + 2), remainData.get(parseCursor + 1));
            // Offset of the attribute value
            header[1] = parseCursor + ATTR_HEADER_LEN;
            header[2] = attrLength;
            attrHeaders.add(header);

            parseCursor = header[1] + header[2];
        }

        if (attrHeaders.size() >= EXPECTED_ATTR_COUNT) {
            // The total is the end of the third value, so isFinished becomes true only once every
            // byte of all three values is buffered.
            expectedTotal = parseCursor;
        }
    }

    public void parseData() {
        // Before the total is known nothing is decoded, and the fields keep their current values
        // (null right after init).
        if (expectedTotal < 0) {
            return;
        }
        int available = remainData.size();
        for (int[] header : attrHeaders) {
            int id = header[0];
            String value = readUtf8(header[1], header[2], available);
            // Attribute ids other than 0, 1 and 3 are decoded but dropped.
            switch (id) {
                case ATTR_APP_IDENTIFIER:
                    attributeAppId = value;
                    break;
                case ATTR_TITLE:
                    attributeTitle = value;
                    break;
                case ATTR_MESSAGE:
                    attributeMessage = value;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Decodes the bytes in [start, start + length) as UTF-8, stopping early at the end of the
     * data received so far.
     */
    private String readUtf8(int start, int length, int available) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int end = start + length;
        // The available bound stops at the buffer end if parseData runs before every value byte
        // has arrived, which gives a shortened string instead of an index error.
        for (int i = start; i < end && i < available; i++) {
            out.write(remainData.get(i));
        }
        try {
            return out.toString("UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    public String getAttributeAppId() {
        return attributeAppId;
    }

    public String getAttributeTitle() {
        return attributeTitle;
    }

    public String getAttributeMessage() {
        return attributeMessage;
    }

    private void appendBytes(byte[] data) {
        if (data == null) {
            return;
        }
        for (byte b : data) {
            remainData.add(b);
        }
    }

    /**
     * Callers pass the byte at cursor + 2 as msb, so the low byte comes first on the wire; bytes
     * 0x0A then 0x01 give 0x010A = 266.
     */
    private int getAttributeLength(byte msb, byte lsb) {
        return ((msb & 0xFF) << 8) | (lsb & 0xFF);
    }
}
