package com.renvaren.dmdplayground.devices.remote.obd.protocol;

import android.util.Log;

/**
 * Convenience accessors for Mode-09 service data (VIN, calibration id, ECU name).
 * <p>
 * Responses are ASCII encoded as hex bytes; non-printable bytes are dropped and the
 * decoded text is trimmed and limited to a maximum length.
 */
public final class ObdVehicleInfo {

    private static final String TAG = "ObdVehicleInfo";

    private final Elm327Session session;

    public ObdVehicleInfo(Elm327Session session) {
        this.session = session;
    }

    /** Callback for a single value. */
    public interface StringCallback {
        void onValue(String value);
        default void onError(String reason) {}
    }

    public void readVin(StringCallback callback) {
        // Decoded text longer than maxLen is cut to that many characters before onValue.
        queryString("0902", callback, /*maxLen*/17);
    }

    public void readCalibrationId(StringCallback callback) {
        queryString("0904", callback, /*maxLen*/16);
    }

    public void readEcuName(StringCallback callback) {
        queryString("090A", callback, /*maxLen*/20);
    }

    private void queryString(final String cmd, final StringCallback callback, final int maxLen) {
        // 2000 is passed as the command timeout. Session errors are forwarded unchanged to the
        // caller's onError.
        session.sendCommand(cmd, 2000, new Elm327Session.CommandCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    // The first two characters are the mode, so "0902" gives PID "02".
                    String parsed = parseAsciiString(response, cmd.substring(2));
                    if (parsed == null || parsed.isEmpty()) {
                        if (callback != null) callback.onError("Empty response");
                        return;
                    }
                    if (parsed.length() > maxLen) parsed = parsed.substring(0, maxLen);
                    if (callback != null) callback.onValue(parsed);
                } catch (Exception e) {
                    Log.w(TAG, "parse failed: " + e.getMessage());
                    if (callback != null) callback.onError(e.getMessage());
                }
            }

            @Override
            public void onError(String reason) {
                if (callback != null) callback.onError(reason);
            }
        });
    }

    /**
     * Decodes a Mode-09 ASCII response by stripping the "49" + PID header and the
     * leading count / index bytes of each frame, then decoding the printable characters.
     */
    static String parseAsciiString(String raw, String pidHex) {
        if (raw == null) return "";
        // Only the exact "SEARCHING..." text is removed. Any other spelling would remain and be
        // scanned as data.
        String s = ObdResponseParser.clean(raw).replace("SEARCHING...", "");
        if (s.isEmpty()) return "";
        // An empty result makes queryString report "Empty response".
        if (s.contains("NODATA") || s.contains("UNABLE")) return "";
        // Find each "49" + pidHex header and collect the data following it
        StringBuilder sb = new StringBuilder();
        String pidWithResp = "49" + pidHex.toUpperCase();
        int idx = 0;
        while (idx < s.length()) {
            int found = s.indexOf(pidWithResp, idx);
            if (found < 0) break;
            int start = found + pidWithResp.length();
            // Skip a leading count byte (<= 0x0F) and then an index byte (<= 0x07) if present.
            if (start + 2 <= s.length()) {
                String b1 = s.substring(start, start + 2);
                int v = Integer.parseInt(b1, 16);
                // Printable ASCII is at least 0x20, so a first byte of 0x0F or less cannot be text
                // and is skipped as the count byte.
                if (v <= 0x0F) {
                    start += 2;
                }
                if (start + 2 <= s.length()) {
                    String b2 = s.substring(start, start + 2);
                    int v2 = Integer.parseInt(b2, 16);
                    if (v2 <= 0x07 && start + 2 <= s.length()) {
                        start += 2;
                    }
                }
            }
            // Read until next pidWithResp marker or end
            int next = s.indexOf(pidWithResp, start);
            int end = next >= 0 ? next : s.length();
            sb.append(s, start, end);
            // Jumps to the next header, so each frame's count and index bytes are skipped in turn.
            idx = next >= 0 ? next : s.length();
        }
        // sb now contains pairs of hex bytes; decode to ASCII printable
        StringBuilder out = new StringBuilder();
        // A trailing odd hex character is ignored.
        for (int i = 0; i + 2 <= sb.length(); i += 2) {
            String h = sb.substring(i, i + 2);
            int b = Integer.parseInt(h, 16);
            // Bytes outside 0x20–0x7E, such as 0x00 padding, are dropped rather than decoded.
            if (b >= 0x20 && b < 0x7F) out.append((char) b);
        }
        return out.toString().trim();
    }
}
