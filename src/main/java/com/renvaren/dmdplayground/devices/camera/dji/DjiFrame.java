package com.renvaren.dmdplayground.devices.camera.dji;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * DJI BLE-SDK wireless framing: build CMD frames and parse incoming ones.
 *
 * Frame layout (little-endian multi-byte fields):
 *   [header 12B] [cmd set:1][cmd id:1][payload ...] [crc32 LE :4]
 *
 * Header (12 bytes):
 *   0      SOF            = 0xAA
 *   1-2    version+length : total_len in low 10 bits (mask 0x03FF)
 *   3      cmd_type       (response bit = 0x20)
 *   4-7    data / reserved (zero outbound)
 *   8-9    seq_num        (LE)
 *   10-11  crc16          (CRC-16 over header[0..9], seed 0x3AA3)
 *
 * CRC trailer: CRC-32 over the whole frame up to the trailer (seed 0x3AA3, LE).
 *
 * <p>{@link #peekDeclaredLength} reads the frame-length field whose low 10 bits give the total
 * frame length, which lets a buffer of concatenated frames be split.</p>
 */
final class DjiFrame {

    static final byte SOF = (byte) 0xAA;
    static final int HEADER_LEN = 12;
    static final int TRAILER_LEN = 4;          // CRC-32
    static final int CMD_ID_LEN = 2;           // cmd_set + cmd_id
    /**
     * A frame with no payload is 18 bytes: 12 header bytes, 2 command-id bytes and 4 CRC bytes.
     */
    static final int MIN_FRAME_LEN = HEADER_LEN + CMD_ID_LEN + TRAILER_LEN;  // 18
    /**
     * The largest total the 10-bit field can hold is 1023, so a payload is at most 1023 - 18 =
     * 1005 bytes.
     */
    static final int MAX_FRAME_LEN = 0x03FF;   // length field is 10 bits
    private static final int OFF_SOF = 0;
    private static final int OFF_LEN_LO = 1;
    private static final int OFF_LEN_HI = 2;
    private static final int OFF_CMD_TYPE = 3;
    private static final int OFF_DATA = 4;     // bytes 4..7
    private static final int OFF_SEQ_LO = 8;
    private static final int OFF_SEQ_HI = 9;
    private static final int OFF_CRC16_LO = 10;
    private static final int OFF_CRC16_HI = 11;
    private static final int OFF_CMD_SET = 12;
    private static final int OFF_CMD_ID = 13;

    /** cmd_type byte values. */
    static final class CmdType {
        static final byte CMD_NO_RESPONSE = 0x00;
        static final byte CMD_RESPONSE_OR_NOT = 0x01;
        static final byte CMD_WAIT_RESULT = 0x02;
        /** Bit 5 (0x20) set marks a response frame. */
        static final byte ACK_NO_RESPONSE = 0x20;
        static final byte ACK_WAIT_RESULT = 0x22;

        /**
         * Only bit 0x20 is tested, so both ACK_NO_RESPONSE and ACK_WAIT_RESULT count as responses.
         */
        static boolean isResponse(byte t) {
            return (t & 0x20) != 0;
        }
    }

    /** A fully-parsed inbound frame. payload is the bytes between cmd_id and the CRC trailer. */
    static final class Parsed {
        final int seq;
        final byte cmdType;
        final byte cmdSet;
        final byte cmdId;
        /** cmd_data bytes (may be empty). */
        final byte[] payload;

        Parsed(int seq, byte cmdType, byte cmdSet, byte cmdId, byte[] payload) {
            this.seq = seq;
            this.cmdType = cmdType;
            this.cmdSet = cmdSet;
            this.cmdId = cmdId;
            this.payload = payload;
        }

        boolean isResponse() {
            return CmdType.isResponse(cmdType);
        }
    }

    /**
     * Build an outbound frame.
     *
     * @param cmdSet  command set
     * @param cmdId   command id
     * @param cmdType CmdType value
     * @param seq     16-bit sequence number
     * @param payload cmd_data (may be null/empty)
     */
    static byte[] build(byte cmdSet, byte cmdId, byte cmdType, int seq, byte[] payload) {
        int payloadLen = payload == null ? 0 : payload.length;
        int total = MIN_FRAME_LEN + payloadLen;
        if (total > MAX_FRAME_LEN) {
            throw new IllegalArgumentException("frame too large: " + total);
        }
        byte[] f = new byte[total];

        // Header: length field occupies the low 10 bits.
        f[OFF_SOF] = SOF;
        f[OFF_LEN_LO] = (byte) (total & 0xFF);
        // For example, a total of 300 (0x12C) is written as 0x2C and then 0x01; the upper six bits
        // of byte 2 stay zero.
        f[OFF_LEN_HI] = (byte) ((total >>> 8) & 0x03);   // high 2 bits of the 10-bit length
        f[OFF_CMD_TYPE] = cmdType;
        f[OFF_DATA] = 0;        // data/reserved bytes 4..7 left zero
        f[OFF_SEQ_LO] = (byte) (seq & 0xFF);
        // Only the low 16 bits of seq are kept, so 0x12345 goes out as 0x2345.
        f[OFF_SEQ_HI] = (byte) ((seq >>> 8) & 0xFF);

        // This must run after length, type and sequence are written. Both CRC-16 bytes must be in
        // place before the CRC-32 below, because the trailer covers them.
        int hcrc = DjiCrc.crc16(f, 0, HEADER_LEN - 2);   // CRC over header[0..9]
        f[OFF_CRC16_LO] = (byte) (hcrc & 0xFF);
        f[OFF_CRC16_HI] = (byte) ((hcrc >>> 8) & 0xFF);

        // Body: cmd_set, cmd_id, payload.
        f[OFF_CMD_SET] = cmdSet;
        f[OFF_CMD_ID] = cmdId;
        if (payloadLen > 0) {
            // The payload starts at byte 14, right after cmd_set and cmd_id.
            System.arraycopy(payload, 0, f, HEADER_LEN + CMD_ID_LEN, payloadLen);
        }

        // CRC-32 trailer over everything before it, little-endian.
        int crcOffsetEnd = total - TRAILER_LEN;
        int dcrc = DjiCrc.crc32(f, 0, crcOffsetEnd);
        f[crcOffsetEnd] = (byte) (dcrc & 0xFF);
        f[crcOffsetEnd + 1] = (byte) ((dcrc >>> 8) & 0xFF);
        f[crcOffsetEnd + 2] = (byte) ((dcrc >>> 16) & 0xFF);
        f[crcOffsetEnd + 3] = (byte) ((dcrc >>> 24) & 0xFF);
        return f;
    }

    /**
     * Validate and parse exactly one complete frame.
     *
     * @return parsed frame, or null if any CRC fails / framing is bad.
     */
    static Parsed parse(byte[] f) {
        if (f == null || f.length < MIN_FRAME_LEN) return null;
        if (f[OFF_SOF] != SOF) return null;

        int declaredLen = ((f[OFF_LEN_HI] & 0xFF) << 8) | (f[OFF_LEN_LO] & 0xFF);
        // The upper six bits of byte 2 are ignored, which matches what build writes.
        declaredLen &= 0x03FF;
        // Caller hands us exactly one frame; declared length must match.
        if (declaredLen != f.length) return null;

        // Header CRC16 check.
        int hcrc = ((f[OFF_CRC16_HI] & 0xFF) << 8) | (f[OFF_CRC16_LO] & 0xFF);
        // A failed check returns null rather than throwing, so callers must treat null as a
        // dropped frame.
        if (hcrc != DjiCrc.crc16(f, 0, HEADER_LEN - 2)) return null;

        // Trailer CRC32 check.
        int end = f.length - TRAILER_LEN;
        int dcrcFrame = (f[end] & 0xFF)
                | ((f[end + 1] & 0xFF) << 8)
                | ((f[end + 2] & 0xFF) << 16)
                | ((f[end + 3] & 0xFF) << 24);
        if (dcrcFrame != DjiCrc.crc32(f, 0, end)) return null;

        int seq = ((f[OFF_SEQ_HI] & 0xFF) << 8) | (f[OFF_SEQ_LO] & 0xFF);
        byte cmdType = f[OFF_CMD_TYPE];
        byte cmdSet = f[OFF_CMD_SET];
        byte cmdId = f[OFF_CMD_ID];
        int payloadLen = f.length - MIN_FRAME_LEN;
        // This is always a fresh array, and it is empty rather than null when the frame has no
        // payload.
        byte[] payload = new byte[payloadLen];
        if (payloadLen > 0) {
            System.arraycopy(f, OFF_CMD_SET + CMD_ID_LEN, payload, 0, payloadLen);
        }
        return new Parsed(seq, cmdType, cmdSet, cmdId, payload);
    }

    /**
     * Peek the declared (10-bit) total length of the frame starting at {@code buf[offset]},
     * or -1 if there aren't enough bytes / not looking at a header. Used to split a
     * buffer that may hold several concatenated frames.
     */
    static int peekDeclaredLength(byte[] buf, int offset, int available) {
        // At least bytes 0..2 are needed because the length spans bytes 1 and 2. The caller must
        // keep offset+available within buf.
        if (available < 3 || buf[offset] != SOF) return -1;
        int len = ((buf[offset + 2] & 0xFF) << 8) | (buf[offset + 1] & 0xFF);
        // The value is returned as is, even when it is below MIN_FRAME_LEN or larger than
        // available, so a splitter must check both before advancing.
        return len & 0x03FF;
    }

    /** Little-endian byte view helper for building multi-byte payload ints. */
    static ByteBuffer payloadBuffer(byte[] dst) {
        // Writes go straight into dst, and multi-byte puts land little-endian like the frame
        // fields.
        return ByteBuffer.wrap(dst).order(ByteOrder.LITTLE_ENDIAN);
    }

    private DjiFrame() {}
}
