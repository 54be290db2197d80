package com.renvaren.dmdplayground.devices.camera.dji;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * DUML payload builders/parsers for the commands the recording-control client needs. The
 * Connection Request payload is DEVICE_ID u32 + DEVICE_MAC_LEN u8 + DEVICE_MAC[16] +
 * FW_VERSION u32 + PAD[1] + VERIFY_MODE u8 + VERIFY_DATA u16 + RESERVED[4], 33 bytes total.
 */
final class DjiCommands {
    // Command sets.
    static final byte SET_GENERAL = 0x00;
    static final byte SET_CAMERA = 0x1D;

    // Command ids.
    static final byte ID_CONNECT = 0x19;

    /** Camera status push. */
    static final byte ID_CAMERA_STATUS = 0x02;

    static final byte ID_NEW_CAMERA_STATUS = 0x06;

    /** Status push subscription: PUSH_MODE + PUSH_FREQ. */
    static final byte ID_STATUS_SUB = 0x05;

    /** Record start/stop. */
    static final byte ID_RECORD = 0x03;

    static final byte ID_MODE = 0x04;
    static final byte RECORD_START = 0;
    static final byte RECORD_STOP = 1;

    static final byte ID_GPS_PUSH = 0x17;

    static final byte ID_KEY = 0x11;

    static final byte PUSH_MODE_OFF = 0;
    static final byte PUSH_MODE_SINGLE = 1;
    static final byte PUSH_MODE_PERIODIC = 2;
    static final byte PUSH_MODE_PERIODIC_ON_CHANGE = 3;

    static final byte PUSH_FREQ_2HZ = 20;

    // Camera status values from the status push.
    static final int CAMERA_STATUS_SCREEN_OFF = 0;
    static final int CAMERA_STATUS_LIVE_VIEW = 1;
    static final int CAMERA_STATUS_PLAYBACK = 2;
    static final int CAMERA_STATUS_RECORDING = 3;
    static final int CAMERA_STATUS_PRE_RECORDING = 5;

    private DjiCommands() {}

    static final class ConnectionRequest {
        final int deviceId;
        final int verifyMode;
        final int verifyData;
        final byte cameraReserved;

        ConnectionRequest(int deviceId, int verifyMode, int verifyData, byte cameraReserved) {
            this.deviceId = deviceId;
            this.verifyMode = verifyMode;
            this.verifyData = verifyData;
            this.cameraReserved = cameraReserved;
        }
    }

    /**
     * @param macBytes the app's pairing identifier; zero-padded/truncated to the protocol's fixed
     *                 16-byte MAC field.
     */
    static byte[] buildConnectionRequest(int deviceId, byte[] macBytes, int fwVersion, int verifyMode, int verifyData) {
        // 33 = 4 (id) + 1 (MAC length) + 16 (MAC) + 4 (firmware) + 1 (pad) + 1 (mode) + 2 (verify
        // data) + 4 (reserved), little-endian.
        ByteBuffer buf = ByteBuffer.allocate(33).order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(deviceId);
        // Longer identifiers are cut to 16 bytes. A 6-byte MAC gives a length byte of 6 followed
        // by 6 MAC bytes and 10 zero bytes.
        int macLen = Math.min(macBytes.length, 16);
        buf.put((byte) macLen);
        byte[] macField = new byte[16];
        System.arraycopy(macBytes, 0, macField, 0, macLen);
        buf.put(macField);
        buf.putInt(fwVersion);
        buf.put((byte) 0); // PAD
        buf.put((byte) verifyMode);
        // Only the low 16 bits are sent; larger values wrap.
        buf.putShort((short) verifyData);
        buf.put(new byte[4]); // RESERVED
        return buf.array();
    }

    /**
     * Response to the camera's own Connection Request — 9 bytes: DEVICE_ID u32, RET_CODE u8,
     * the camera's first reserved byte, RESERVED[3].
     */
    static byte[] buildConnectionResponse(int deviceId, int retCode, byte cameraReserved) {
        // 9 = 4 (id) + 1 (ret code) + 1 (echoed byte) + 3 (reserved).
        ByteBuffer buf = ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(deviceId);
        buf.put((byte) retCode);
        buf.put(cameraReserved);
        buf.put(new byte[3]); // RESERVED
        return buf.array();
    }

    /** Returns null if {@code payload} isn't long enough to be a valid camera Connection Request. */
    static ConnectionRequest parseConnectionRequest(byte[] payload) {
        // Needs the full 33 bytes; anything beyond them is ignored.
        if (payload == null || payload.length < 33) {
            return null;
        }
        ByteBuffer buf = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        int deviceId = buf.getInt();
        buf.get(); // DEVICE_MAC_LEN, ignored
        buf.get(new byte[16]); // DEVICE_MAC, ignored
        buf.getInt(); // FW_VERSION, ignored
        buf.get(); // PAD
        int verifyMode = buf.get() & 0xFF;
        int verifyData = buf.getShort() & 0xFFFF;
        byte[] reserved = new byte[4];
        buf.get(reserved);
        // Only the first reserved byte is kept, since the response echoes just that one.
        return new ConnectionRequest(deviceId, verifyMode, verifyData, reserved[0]);
    }

    static Integer parseConnectionResponseRetCode(byte[] payload) {
        // Needs 5 bytes: the 4-byte device id plus the ret code.
        if (payload == null || payload.length < 5) {
            return null;
        }
        return payload[4] & 0xFF; // RET_CODE follows DEVICE_ID (u32) in the response payload
    }

    /** pushMode + pushFreq bytes followed by zero padding (6 bytes total). */
    static byte[] buildStatusSubscribe(byte pushMode, byte pushFreq) {
        // Bytes 2..5 stay zero from array initialization.
        byte[] payload = new byte[6];
        payload[0] = pushMode;
        payload[1] = pushFreq;
        return payload;
    }

    /** DEVICE_ID u32 + REC_ACTION u8 + RESERVED[4] (9 bytes total). */
    static byte[] buildRecordControl(int deviceId, byte recAction) {
        // 9 = 4 (id) + 1 (action) + 4 (reserved), little-endian.
        ByteBuffer buf = ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(deviceId);
        buf.put(recAction);
        buf.put(new byte[4]); // RESERVED
        return buf.array();
    }

    /** Returns null if {@code payload} is empty — caller treats that as a failed command. */
    static Integer parseRecordResponseRetCode(byte[] payload) {
        // A null return reaches the caller as "ret=null" and counts as rejected.
        if (payload == null || payload.length < 1) {
            return null;
        }
        return payload[0] & 0xFF;
    }

    /**
     * Camera status push layout (ID 2): {@code [1]=current_status (3=RECORDING)}. Returns null
     * when the packet is shorter than 38 bytes, so the caller keeps its last known value.
     */
    static Boolean parseCameraStatusRecording(byte[] payload) {
        // All three status parsers share the 38-byte minimum set by battery at index 37, so even
        // the flag at [1] needs a full packet.
        if (payload == null || payload.length < 38) {
            return null;
        }
        return (payload[1] & 0xFF) == 3;
    }

    /** Battery percent from status push field {@code [37]}; null when packet is short. */
    static Integer parseCameraStatusBattery(byte[] payload) {
        if (payload == null || payload.length < 38) {
            return null;
        }
        return payload[37] & 0xFF;
    }

    /** Remaining recording seconds from status push fields {@code [23..26]} (u32 LE); null when short. */
    static Integer parseCameraStatusRemainTimeSeconds(byte[] payload) {
        if (payload == null || payload.length < 38) {
            return null;
        }
        // Read as a signed int, so values of 2^31 or more come back negative. Example: bytes 10 0e
        // 00 00 give 3600.
        return ByteBuffer.wrap(payload, 23, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

}
