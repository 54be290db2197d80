package com.renvaren.dmdplayground.devices.camera.gopro;

/**
 * GoPro BLE command / query byte layouts and response parsers.
 */
final class GoproCommands {

    private GoproCommands() {}

    // ─────────────────────────  Command ID (CmdID, byte 0 of payload)  ─────────────────────────

    static final byte CMD_SET_SHUTTER = 0x01;
    static final byte CMD_SLEEP = 0x05;
    static final byte CMD_LOAD_PRESET_GROUP = 0x3E;
    static final byte CMD_KEEP_ALIVE = 0x5B;

    // Query the current values of the given Status IDs.
    static final byte QUERY_GET_STATUS_VALUES = 0x13;
    // Register for push updates of the given Status IDs.
    static final byte QUERY_REGISTER_STATUS_UPDATES = 0x53;
    // Unregister from push updates of the given Status IDs.
    static final byte QUERY_UNREGISTER_STATUS_UPDATES = 0x73;
    // Query ID of an asynchronous status push.
    static final byte QUERY_ASYNC_STATUS_PUSH = (byte) 0x93;

    // ─────────────────────────  Status IDs we care about  ─────────────────────────

    // 10 = encoding (1 while recording).
    // 8  = system busy.
    // 70 = battery percentage.
    // 33 = SD card status (0 = card present).
    // 35 = remaining video duration in seconds.
    // 54 = SD card remaining space in KB.
    static final byte STATUS_ENCODING = 10;
    static final byte STATUS_SYSTEM_BUSY = 8;
    static final byte STATUS_BATTERY_PERCENT = 70;
    static final byte STATUS_SD_CARD_STATUS = 33;
    static final byte STATUS_REMAINING_VIDEO_SEC = 35;
    static final byte STATUS_SD_REMAINING_KB = 54;

    // ─────────────────────────  Parameter values  ─────────────────────────

    static final byte SHUTTER_OFF = 0x00;
    static final byte SHUTTER_ON = 0x01;

    // Preset group IDs used for the capture modes.
    static final int PRESET_GROUP_VIDEO = 1000;
    static final int PRESET_GROUP_PHOTO = 1001;
    static final int PRESET_GROUP_TIMELAPSE = 1002;

    // ─────────────────────────  Builders  ─────────────────────────

    /** Set Shutter On / Off. */
    static byte[] buildShutter(boolean on) {
        // Layout is [CmdID][param length = 1][value].
        return new byte[]{CMD_SET_SHUTTER, 0x01, on ? SHUTTER_ON : SHUTTER_OFF};
    }

    /** Loads a preset group; the ID is sent as a 2-byte big-endian parameter. */
    static byte[] buildLoadPresetGroup(int presetGroupId) {
        // Example: 1001 = 0x03E9 gives 3E 02 03 E9.
        return new byte[]{CMD_LOAD_PRESET_GROUP, 0x02,
                (byte) ((presetGroupId >>> 8) & 0xFF),
                (byte) (presetGroupId & 0xFF)};
    }

    /** Register for push updates of the given Status IDs. */
    static byte[] buildRegisterStatusUpdates(byte... statusIds) {
        // Layout is [QueryID][statusId...]: one byte per ID, with no per-ID length.
        byte[] msg = new byte[1 + statusIds.length];
        msg[0] = QUERY_REGISTER_STATUS_UPDATES;
        System.arraycopy(statusIds, 0, msg, 1, statusIds.length);
        return msg;
    }

    /** Ask the camera for one or more Statuses (one shot). */
    static byte[] buildGetStatusValues(byte... statusIds) {
        byte[] msg = new byte[1 + statusIds.length];
        msg[0] = QUERY_GET_STATUS_VALUES;
        System.arraycopy(statusIds, 0, msg, 1, statusIds.length);
        return msg;
    }

    /** Keep-alive command. */
    static byte[] buildKeepAlive() {
        // Payload: [CMD=0x5B][len=1][param=0x42]
        return new byte[]{CMD_KEEP_ALIVE, 0x01, 0x42};
    }

    // ─────────────────────────  Parsers  ─────────────────────────

    /**
     * Parse a Command Response payload (the bytes the reassembler hands you).
     * Byte 0 is the CmdID echo, byte 1 the status (0 = success).
     * Returns null if the payload is shorter than 2 bytes.
     */
    static CommandResponse parseCommandResponse(byte[] payload) {
        if (payload == null || payload.length < 2) return null;
        // Masked to 0–255 so command IDs and statuses at or above 0x80 do not come out negative.
        int cmdId = payload[0] & 0xFF;
        int status = payload[1] & 0xFF;
        return new CommandResponse(cmdId, status);
    }

    /** See parseCommandResponse(). */
    static final class CommandResponse {
        final int cmdId;
        final int status;

        CommandResponse(int cmdId, int status) {
            this.cmdId = cmdId;
            this.status = status;
        }
    }

    /**
     * Parse a Query response payload: [queryId][status] followed by
     * [statusId][len][value...] entries, each handed to {@code visitor}.
     * Stops at the first truncated entry.
     *
     * @return the status byte (byte 1), or -1 if the payload is shorter than 2 bytes.
     */
    static int parseQueryResponse(byte[] payload, StatusVisitor visitor) {
        if (payload == null || payload.length < 2) return -1;
        int status = payload[1] & 0xFF;
        int pos = 2;
        while (pos < payload.length) {
            int sid = payload[pos] & 0xFF;
            // An entry needs both its ID and length byte; a lone trailing ID byte ends parsing.
            if (pos + 1 >= payload.length) break;
            int len = payload[pos + 1] & 0xFF;
            pos += 2;
            int end = pos + len;
            // A value running past the payload stops parsing. Entries before it have already
            // reached the visitor.
            if (end > payload.length) break;
            // Each value gets its own copy, so the visitor may keep it.
            byte[] value = new byte[len];
            System.arraycopy(payload, pos, value, 0, len);
            if (visitor != null) visitor.onStatus(sid, value);
            pos = end;
        }
        return status;
    }

    /** Convenience: pull a single byte from a status value byte array. */
    static int readU8(byte[] value) {
        // -1 marks a missing value; real bytes are 0–255.
        return (value == null || value.length < 1) ? -1 : (value[0] & 0xFF);
    }

    /** Convenience: pull a 4-byte big-endian unsigned integer from a status value. */
    static long readU32BE(byte[] value) {
        if (value == null || value.length < 4) return -1L;
        // Returned as a long so the full unsigned 32-bit range stays non-negative. Example: 00 00
        // 0E 10 → 3600.
        return ((long)(value[0] & 0xFF) << 24) |
                ((long)(value[1] & 0xFF) << 16) |
                ((long)(value[2] & 0xFF) << 8) |
                ((long)(value[3] & 0xFF));
    }

    interface StatusVisitor {
        void onStatus(int statusId, byte[] value);
    }
}
