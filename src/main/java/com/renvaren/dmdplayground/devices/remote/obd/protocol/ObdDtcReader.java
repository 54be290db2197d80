package com.renvaren.dmdplayground.devices.remote.obd.protocol;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads and clears Diagnostic Trouble Codes (DTCs) over an {@link Elm327Session}.
 *
 * <p>Response frames:</p>
 * <ul>
 *   <li>{@code 03} (stored)   : {@code 43 <n> [<b1><b2>]*n}</li>
 *   <li>{@code 07} (pending)  : {@code 47 <n> [<b1><b2>]*n}</li>
 *   <li>{@code 0A} (perm.)    : {@code 4A <n> [<b1><b2>]*n}</li>
 * </ul>
 *
 * <p>Each 2-byte pair is decoded into a P/C/B/U code string
 * (e.g. {@code P0420}). Clearing is a single {@code 04} request.</p>
 */
public final class ObdDtcReader {

    private static final String TAG = "ObdDtcReader";

    public static final class Dtc {
        public final String code;   // e.g. "P0420"
        public final Category category;

        public Dtc(String code) {
            this.code = code;
            // A null or empty code string falls back to the POWERTRAIN category.
            char c = code != null && !code.isEmpty() ? code.charAt(0) : 'P';
            this.category = Category.fromFirstChar(c);
        }

        public enum Category { POWERTRAIN, CHASSIS, BODY, NETWORK;
            /**
             * Only upper-case 'B', 'C' and 'U' map elsewhere. Every other char, lower case
             * included, counts as POWERTRAIN.
             */
            static Category fromFirstChar(char c) {
                switch (c) {
                    case 'B': return BODY;
                    case 'C': return CHASSIS;
                    case 'U': return NETWORK;
                    case 'P':
                    default:  return POWERTRAIN;
                }
            }
        }
    }

    public interface DtcCallback {
        void onDtcs(List<Dtc> codes);
        default void onError(String reason) {}
    }

    public interface ClearCallback {
        void onCleared();
        default void onError(String reason) {}
    }

    private final Elm327Session mSession;

    public ObdDtcReader(Elm327Session session) {
        this.mSession = session;
    }

    public void readStoredDtcs(DtcCallback callback)    { readDtcsForMode("03", callback); }
    public void readPendingDtcs(DtcCallback callback)   { readDtcsForMode("07", callback); }
    public void readPermanentDtcs(DtcCallback callback) { readDtcsForMode("0A", callback); }

    /** Sends mode {@code 04} to clear DTCs. */
    public void clearDtcs(final ClearCallback callback) {
        // On success the callback gets no payload, only onCleared(). The raw reply is passed along
        // only on the error path.
        mSession.sendCommand("04", 2000, new Elm327Session.CommandCallback() {
            @Override public void onResponse(String raw) {
                // A response containing "44" or "OK" counts as success; anything else is an error.
                String clean = clean(raw);
                if (clean.contains("44") || clean.contains("OK")) {
                    if (callback != null) callback.onCleared();
                } else if (callback != null) {
                    callback.onError("Unexpected clear response: " + raw);
                }
            }
            @Override public void onError(String reason) {
                if (callback != null) callback.onError(reason);
            }
        });
    }

    private void readDtcsForMode(final String mode, final DtcCallback callback) {
        mSession.sendCommand(mode, 2000, new Elm327Session.CommandCallback() {
            @Override public void onResponse(String raw) {
                try {
                    List<Dtc> out = parseDtcs(raw, mode);
                    if (callback != null) callback.onDtcs(out);
                } catch (Exception e) {
                    Log.w(TAG, "parse failed: " + e.getMessage());
                    if (callback != null) callback.onError(e.getMessage());
                }
            }
            @Override public void onError(String reason) {
                if (callback != null) callback.onError(reason);
            }
        });
    }

    // ---- helpers ----------------------------------------------------------------

    static List<Dtc> parseDtcs(String raw, String mode) {
        if (raw == null) return Collections.emptyList();
        // Strip prompt + ELM framing + "SEARCHING..." banners. The positive
        // response prefix ("43", "47", "4A") is removed below so the body can
        // go straight to the decoder.
        String clean = clean(raw);
        if (clean.isEmpty() || clean.contains("NODATA") || clean.contains("UNABLE")) {
            return Collections.emptyList();
        }
        // mode must be hex, or this throws and the caller's catch reports it through onError.
        // Example: "0A" is 0x0A, plus 0x40 is 0x4A, giving the prefix "4A".
        int modeInt = Integer.parseInt(mode, 16);
        String positiveResp = String.format("%02X", modeInt + 0x40);
        // Multi-frame responses repeat the prefix on each continuation line, so
        // cut the prefix out wherever it appears on a byte boundary in the body,
        // not only at offset 0.
        StringBuilder body = new StringBuilder();
        int i = 0;
        while (i < clean.length()) {
            int idx = indexOfAligned(clean, positiveResp, i);
            if (idx < 0) break;
            int start = idx + 2;
            // A following byte below 0x10 is taken as the DTC count and
            // skipped so decodeDtc() gets purely 4-char code tokens.
            if (start + 2 <= clean.length()) {
                // Example: in "43020420..." the "02" is below 0x10 and is skipped, so the body
                // starts at "0420". A non-hex pair throws here and ends up in onError.
                int dtcCount = Integer.parseInt(clean.substring(start, start + 2), 16);
                if (dtcCount < 0x10) start += 2;
            }
            String rest = clean.substring(start);
            int nextIdx = indexOfAligned(rest, positiveResp, 0);
            // The segment runs to the next prefix or to the end. If the prefix never appears, the
            // body stays empty and an empty list is returned.
            int end = nextIdx >= 0 ? start + nextIdx : clean.length();
            body.append(clean, start, end);
            // end is always past idx + 2, so the scan moves forward each pass.
            i = end;
        }
        clean = body.toString();

        List<Dtc> out = new ArrayList<>();
        int pos = 0;
        // A trailing group shorter than 4 chars is ignored.
        while (pos + 4 <= clean.length()) {
            String two = clean.substring(pos, pos + 4);
            pos += 4;
            if ("0000".equals(two)) break; // padding / "no DTC" marker ends the list
            Dtc dtc = decodeDtc(two);
            // Tokens that are not hex are skipped and do not end the list.
            if (dtc != null) out.add(dtc);
        }
        return out;
    }

    /**
     * Decodes a 4-hex-char pair into its P/C/B/U code string. Returns null for
     * invalid input and for "0000".
     */
    static Dtc decodeDtc(String four) {
        if (four == null || four.length() != 4) return null;
        int value;
        try {
            value = Integer.parseInt(four, 16);
        } catch (NumberFormatException e) {
            return null;
        }
        if (value == 0) return null;

        // Top 2 bits of byte 0: 00=P, 01=C, 10=B, 11=U
        int b0 = (value >> 8) & 0xFF;
        // Example: "0420" gives b0 = 0x04, top bits 00, type 'P'. The magnitude is 0x0420, so the
        // digit is 0 and the rest is "420", giving "P0420". "C123" gives type bits 11 ('U') and
        // magnitude 0x0123, giving "U0123".
        int typeBits = (b0 >> 6) & 0x03;
        char typeChar;
        switch (typeBits) {
            case 0: typeChar = 'P'; break;
            case 1: typeChar = 'C'; break;
            case 2: typeChar = 'B'; break;
            case 3: typeChar = 'U'; break;
            default: typeChar = 'P'; break;
        }
        int magnitude = value & 0x3FFF; // low 14 bits
        String code = String.format("%c%d%03X",
                typeChar,
                (magnitude >> 12) & 0x03,
                magnitude & 0x0FFF);
        return new Dtc(code);
    }

    /** Like indexOf, but only returns matches at even (byte-aligned) offsets. */
    private static int indexOfAligned(String s, String sub, int from) {
        int idx = s.indexOf(sub, from);
        while (idx >= 0 && (idx & 1) != 0) idx = s.indexOf(sub, idx + 1);
        return idx;
    }

    private static String clean(String raw) {
        if (raw == null) return "";
        // A null reply becomes "". The "SEARCHING..." banner is removed after the shared cleaning
        // step.
        String t = ObdResponseParser.clean(raw);
        return t.replace("SEARCHING...", "");
    }
}
