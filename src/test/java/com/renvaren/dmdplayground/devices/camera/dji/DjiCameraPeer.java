/*
 * Stand-in for a DJI Osmo camera at the other end of the BLE link, driven by DevicesTest: it
 * answers the DUML frames the app writes (CRC-16/CRC-32 framing of DjiFrame) as the camera does
 * and builds its status pushes.
 */
package com.renvaren.dmdplayground.devices.camera.dji;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A camera that accepts pairing, record start/stop and status subscription. */
public final class DjiCameraPeer {

    /**
     * A fixed camera id, sent in both the connection response and the camera's own connection
     * request.
     */
    private static final int CAMERA_ID = 0x0A0B0C0D;
    /**
     * The frame kinds passed to DjiFrame.build: RESPONSE for replies, which reuse the app's
     * sequence number, and REQUEST for frames the camera starts with its own number.
     */
    private static final byte RESPONSE = 0x20;
    private static final byte REQUEST = 0x02;

    /**
     * The camera's own sequence counter, separate from the app's. It starts at 0x300 and goes up
     * by one for each request or status push it sends.
     */
    private int seq = 0x300;
    private boolean recording;
    private final int battery;

    public DjiCameraPeer(int battery) {
        this.battery = battery;
    }

    /** True when the bytes are a whole frame with good checksums. */
    public static boolean isFrame(byte[] bytes) {
        return bytes != null && DjiFrame.parse(bytes) != null;
    }

    public boolean isRecording() {
        return recording;
    }

    /** The frames the camera sends back for one frame the app wrote. */
    public List<byte[]> answer(byte[] written) {
        DjiFrame.Parsed f = DjiFrame.parse(written);
        // Unparseable bytes and responses get no answer, so the app's acknowledgement of the
        // camera's pairing request ends the exchange. Commands not handled below also yield an
        // empty list.
        if (f == null || f.isResponse()) return Collections.emptyList();
        List<byte[]> out = new ArrayList<>();
        if (f.cmdSet == DjiCommands.SET_GENERAL && f.cmdId == DjiCommands.ID_CONNECT) {
            // Accept the app's request, then ask to pair in turn (verify mode 2, data 0).
            out.add(DjiFrame.build(DjiCommands.SET_GENERAL, DjiCommands.ID_CONNECT, RESPONSE, f.seq,
                    DjiCommands.buildConnectionResponse(CAMERA_ID, 0, (byte) 0)));
            out.add(DjiFrame.build(DjiCommands.SET_GENERAL, DjiCommands.ID_CONNECT, REQUEST, seq++,
                    DjiCommands.buildConnectionRequest(CAMERA_ID, new byte[6], 0, 2, 0)));
        } else if (f.cmdSet == DjiCommands.SET_CAMERA && f.cmdId == DjiCommands.ID_RECORD) {
            // Byte 4 of the record payload carries the start/stop code. Any value other than
            // RECORD_START counts as a stop.
            recording = f.payload[4] == DjiCommands.RECORD_START;
            out.add(DjiFrame.build(DjiCommands.SET_CAMERA, DjiCommands.ID_RECORD, RESPONSE, f.seq, new byte[]{0}));
            // After acknowledging, the camera pushes its status at once, so the app sees the new
            // recording state without waiting.
            out.add(statusPush());
        } else if (f.cmdSet == DjiCommands.SET_CAMERA && f.cmdId == DjiCommands.ID_STATUS_SUB) {
            out.add(DjiFrame.build(DjiCommands.SET_CAMERA, DjiCommands.ID_STATUS_SUB, RESPONSE, f.seq, new byte[]{0}));
            out.add(statusPush());
        }
        return out;
    }

    /** Status push: [1] current status (3 recording, 1 live view), [23..26] seconds left, [37] battery. */
    public byte[] statusPush() {
        // 38 bytes make index 37 the last one. Every byte not set below stays zero.
        ByteBuffer p = ByteBuffer.allocate(38).order(ByteOrder.LITTLE_ENDIAN);
        p.put(1, (byte) (recording ? DjiCommands.CAMERA_STATUS_RECORDING : DjiCommands.CAMERA_STATUS_LIVE_VIEW));
        // The seconds left are always 5400, written little-endian across bytes 23..26.
        p.putInt(23, 5400);
        // The battery value is cast to a byte, so only its low 8 bits are sent.
        p.put(37, (byte) battery);
        return DjiFrame.build(DjiCommands.SET_CAMERA, DjiCommands.ID_CAMERA_STATUS, REQUEST, seq++, p.array());
    }
}
