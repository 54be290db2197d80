package com.renvaren.dmdplayground.devices.camera.gopro;

import java.util.ArrayList;

/**
 * GoPro BLE message fragmentation + reassembly.
 *
 * <p>Every BLE GATT packet is &le;20 B. A single message is split into (or
 * rebuilt from) a start packet carrying a length header followed by
 * continuation packets.</p>
 */
final class GoproPacket {

    private GoproPacket() { }

    /** Max bytes in a single BLE GATT packet. */
    static final int GATT_PAYLOAD = 20;

    /** Longest message that fits a 1-byte (General) length header. */
    static final int MAX_GENERAL_LEN = 31;

    // ============================================================
    // Fragmentation
    // ============================================================

    /**
     * Fragment a single message into one or more BLE GATT packets, using a
     * 1-byte header up to {@link #MAX_GENERAL_LEN} bytes and a 2-byte header above.
     */
    static byte[][] pack(byte[] payload) {
        // First-packet header is 1 byte (General) or 2 bytes (Extended).
        int headerLen = (payload.length <= MAX_GENERAL_LEN) ? 1 : 2;
        // Room for data in the first packet: 19 bytes with a General header, 18 with an Extended
        // one.
        int firstPayload = GATT_PAYLOAD - headerLen;

        // Example: the 3-byte shutter command becomes one packet, 03 01 01 01.
        if (payload.length <= firstPayload) {
            byte[] pkt = new byte[headerLen + payload.length];
            writeStartHeader(pkt, payload.length, headerLen);
            System.arraycopy(payload, 0, pkt, headerLen, payload.length);
            return new byte[][] { pkt };
        }

        // Multi-packet: first = [header][20-headerLen bytes], rest = [0x80 | counter][up to 19 bytes].
        ArrayList<byte[]> out = new ArrayList<>();
        // Example: a 40-byte message uses a 2-byte header (40 > 31). It yields a 20-byte first
        // packet with 18 data bytes, then continuations of 19 and 3 data bytes (20 and 4 bytes
        // long).
        byte[] first = new byte[GATT_PAYLOAD];
        writeStartHeader(first, payload.length, headerLen);
        System.arraycopy(payload, 0, first, headerLen, firstPayload);
        out.add(first);

        int sent = firstPayload;
        int contCount = 0;
        while (sent < payload.length) {
            int chunk = Math.min(GATT_PAYLOAD - 1, payload.length - sent);
            byte[] cont = new byte[1 + chunk];
            // The counter uses only 4 bits, so it wraps after 16 continuations. The high bit marks
            // the packet as a continuation.
            cont[0] = (byte) (0x80 | (contCount & 0x0F));
            System.arraycopy(payload, sent, cont, 1, chunk);
            out.add(cont);
            sent += chunk;
            contCount++;
        }
        return out.toArray(new byte[0][]);
    }

    /** Writes a General (1B) or Extended (2B) length header into {@code pkt}. */
    private static void writeStartHeader(byte[] pkt, int messageLen, int headerLen) {
        if (headerLen == 1) {
            // 000vvvvv — length fits in 5 bits.
            pkt[0] = (byte) (messageLen & 0x1F);
        } else {
            // 010vvvvv vvvvvvvv — 13-bit length, high 5 bits in the first byte.
            pkt[0] = (byte) (0x40 | ((messageLen >>> 8) & 0x1F));
            // With the 5 high bits this covers lengths up to 8191.
            pkt[1] = (byte) (messageLen & 0xFF);
        }
    }

    // ============================================================
    // Reassembly
    // ============================================================

    /**
     * Per-channel stateful reassembler. Call {@link #accumulate(byte[])} as
     * notifications arrive; complete messages come back.
     */
    static final class Reassembler {
        /**
         * Advertised lengths above this are treated as malformed and dropped.
         */
        private static final int MAX_MSG = 8192;
        /**
         * The buffer only grows, to the largest accepted message, and is reused across messages.
         */
        private byte[] buffer = new byte[256];
        private int expectedLen = 0;
        private int receivedLen = 0;
        private boolean collecting = false;

        /** Feed one notification's bytes. Returns a fully-formed message, or {@code null}. */
        byte[] accumulate(byte[] fragment) {
            if (fragment == null || fragment.length == 0) return null;
            int b0 = fragment[0] & 0xFF;
            int dataOffset;

            // A clear high bit marks a start packet; a set one marks a continuation.
            if ((b0 & 0x80) == 0) {
                // Start packet; bits 5-6 select the header type.
                int hdrType = (b0 >> 5) & 0x03;
                switch (hdrType) {
                    case 0:
                        // 1-byte header: 5-bit length.
                        this.expectedLen = b0 & 0x1F;
                        dataOffset = 1;
                        break;
                    case 1:
                        // 2-byte header: 13-bit length.
                        if (fragment.length < 2) return null;
                        this.expectedLen = ((b0 & 0x1F) << 8) | (fragment[1] & 0xFF);
                        dataOffset = 2;
                        break;
                    case 2:
                        // 3-byte header: 16-bit length in bytes 1-2.
                        if (fragment.length < 3) return null;
                        this.expectedLen = ((fragment[1] & 0xFF) << 8) | (fragment[2] & 0xFF);
                        dataOffset = 3;
                        break;
                    default:
                        // Reserved header type.
                        reset();
                        return null;
                }
                // Zero-length messages are rejected as well, so a completed message is never
                // empty.
                if (this.expectedLen <= 0 || this.expectedLen > MAX_MSG) {
                    // Malformed advertised length. Drop and try again.
                    reset();
                    return null;
                }
                if (this.buffer.length < this.expectedLen) {
                    this.buffer = new byte[this.expectedLen];
                }
                // A new start packet abandons any partially collected message.
                this.receivedLen = 0;
                this.collecting = true;
            } else {
                // Continuation
                if (!this.collecting) return null;   // unsolicited; ignore
                dataOffset = 1;
            }

            // Bytes beyond the advertised length are discarded. Continuation counters are not
            // checked, so the order in which fragments arrive is the order in which they are
            // assembled.
            int toCopy = Math.min(fragment.length - dataOffset,
                    this.expectedLen - this.receivedLen);
            if (toCopy > 0) {
                System.arraycopy(fragment, dataOffset,
                        this.buffer, this.receivedLen, toCopy);
                this.receivedLen += toCopy;
            }

            if (this.receivedLen >= this.expectedLen) {
                // Copied out so the caller owns the result while the buffer is reused.
                byte[] out = new byte[this.expectedLen];
                System.arraycopy(this.buffer, 0, out, 0, this.expectedLen);
                reset();
                return out;
            }

            return null;
        }

        /**
         * The buffer is kept; only the counters and collecting flag are cleared.
         */
        private void reset() {
            this.collecting = false;
            this.receivedLen = 0;
            this.expectedLen = 0;
        }
    }
}
