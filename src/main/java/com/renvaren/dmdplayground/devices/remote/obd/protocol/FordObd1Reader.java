package com.renvaren.dmdplayground.devices.remote.obd.protocol;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reader for Ford EEC-IV KOEO flash diagnostic codes. Each code is a
 * two-digit number (e.g. "11", "31").
 *
 * <p>Sequence:</p>
 * <ol>
 *   <li>{@link #prepare} sets the ELM327 header to {@code 6D F1 6A} and
 *       enables headers with {@code ATH1}.</li>
 *   <li>{@link #readKoeoCodes} sends {@code 04} and parses the reply.</li>
 * </ol>
 *
 * <p>This reader only knows how to ASK and PARSE.</p>
 */
public final class FordObd1Reader {

    private static final String TAG = "FordObd1Reader";


    // Common EEC-IV KOEO flash codes. Any code not matched falls back to a
    // generic string.
    private static final Map<Integer, String> CODES = new HashMap<>();
    static {
        CODES.put(11, "System pass");
        CODES.put(12, "Idle control: RPM can't reach upper limit");
        CODES.put(13, "Idle control: RPM can't reach lower limit");
        CODES.put(14, "Ignition profile pickup intermittent");
        CODES.put(15, "PCM read-only / keep-alive memory failure");
        CODES.put(16, "IDM signal missing (KOER)");
        CODES.put(17, "RPM below self-test minimum");
        CODES.put(18, "Tach signal malfunction");
        CODES.put(19, "PCM internal voltage low");
        CODES.put(21, "Engine coolant temperature out of range");
        CODES.put(22, "MAP / BARO sensor out of range");
        CODES.put(23, "Throttle position sensor out of range");
        CODES.put(24, "Air charge temperature out of range");
        CODES.put(25, "Knock sensor not detected during dynamic response");
        CODES.put(26, "Transmission oil temperature out of range");
        CODES.put(28, "Vehicle speed sensor circuit fault");
        CODES.put(29, "Insufficient vehicle speed input");
        CODES.put(31, "EGR valve position circuit below minimum");
        CODES.put(32, "EGR valve position sensor below closed");
        CODES.put(33, "EGR valve not opening");
        CODES.put(34, "EGR valve position circuit above max");
        CODES.put(35, "EGR valve circuit above closed voltage");
        CODES.put(41, "HEGO (O2) sensor indicates system lean");
        CODES.put(42, "HEGO (O2) sensor indicates system rich");
        CODES.put(43, "HEGO not switching");
        CODES.put(44, "Thermactor air system inoperative");
        CODES.put(45, "Thermactor air upstream during self-test");
        CODES.put(46, "Thermactor air not bypassed");
        CODES.put(47, "4x4 switch closed");
        CODES.put(48, "Loss of IDM input to processor");
        CODES.put(51, "ECT indicates open circuit (−40 °C)");
        CODES.put(52, "Power-steering pressure switch always open");
        CODES.put(53, "TPS indicates open circuit");
        CODES.put(54, "Air charge temperature sensor open");
        CODES.put(55, "Charging system voltage indicates low");
        CODES.put(56, "MAF sensor ground circuit open");
        CODES.put(57, "A/C neutral pressure switch always open");
        CODES.put(58, "Idle tracking switch open");
        CODES.put(59, "Low speed fuel pump circuit open");
        CODES.put(61, "ECT indicates short / grounded circuit");
        CODES.put(62, "4-3 shift switch shorted to ground");
        CODES.put(63, "TPS sensor circuit below minimum");
        CODES.put(64, "Air charge temp grounded");
        CODES.put(65, "Overdrive cancel switch shorted");
        CODES.put(66, "MAF sensor output grounded");
        CODES.put(67, "Neutral drive / clutch switch closed");
        CODES.put(68, "Idle tracking switch closed");
        CODES.put(72, "Insufficient MAP / MAF change (Dynamic response)");
        CODES.put(73, "Insufficient TPS change (Dynamic response)");
        CODES.put(74, "Brake On/Off circuit open");
        CODES.put(75, "Brake On/Off circuit shorted");
        CODES.put(77, "Operator didn't goose throttle (KOER)");
        CODES.put(79, "A/C on / defrost on during self-test");
        CODES.put(81, "Thermactor air bypass circuit failure");
        CODES.put(82, "Thermactor air diverter circuit failure");
        CODES.put(83, "EGR valve control solenoid failed");
        CODES.put(84, "EGR vacuum regulator failed");
        CODES.put(85, "Canister purge solenoid failed");
        CODES.put(89, "Exhaust heat control solenoid failed");
        CODES.put(91, "HEGO bank 2 system lean");
        CODES.put(92, "HEGO bank 2 system rich");
        CODES.put(95, "Fuel pump monitor circuit open");
        CODES.put(96, "Fuel pump monitor circuit always high");
        CODES.put(98, "Hard fault present — FMEM or intermittent");
    }

    /**
     * Never returns null: a code missing from CODES yields a generic text, e.g. 27 gives "Ford
     * fault code 27".
     */
    public static String describe(int code) {
        String s = CODES.get(code);
        return s != null ? s : "Ford fault code " + code;
    }


    private final Elm327Session mSession;

    public FordObd1Reader(Elm327Session session) {
        mSession = session;
    }

    /** Sends {@code ATSH 6D F1 6A} then {@code ATH1}; the callback receives
     * both raw responses concatenated. */
    public void prepare(final Elm327Session.CommandCallback callback) {
        // ATSH header = 6D F1 6A. ATH1 keeps the header bytes visible in the
        // response so the parser can find the "6D6A" marker.
        // Run as a chain so a failure mid-sequence aborts cleanly.
        mSession.sendCommand("ATSH 6D F1 6A", 1500, new Elm327Session.CommandCallback() {
            // ATH1 is sent only after the ATSH reply arrives. If ATSH fails, the error goes
            // straight to the callback and ATH1 is never sent.
            @Override public void onResponse(String raw1) {
                mSession.sendCommand("ATH1", 1500, new Elm327Session.CommandCallback() {
                    @Override public void onResponse(String raw) {
                        // The caller gets both replies joined in send order, ATSH reply first,
                        // with no separator.
                        if (callback != null) callback.onResponse(raw1 + raw);
                    }
                    @Override public void onError(String reason) {
                        if (callback != null) callback.onError(reason);
                    }
                });
            }
            @Override public void onError(String reason) {
                if (callback != null) callback.onError(reason);
            }
        });
    }

    /** Runs the KOEO flash-code query and delivers parsed codes via
     *  {@link CodesCallback#onCodes(List)}. If the PCM reports "no codes" the
     *  list will be empty &mdash; distinct from onError. */
    public void readKoeoCodes(final CodesCallback callback) {
        // The 8000 ms timeout is much longer than the 1500 ms used in prepare(). prepare() should
        // have run first, or the reply may lack the "6D6A" header the parser looks for.
        mSession.sendCommand("04", 8000, new Elm327Session.CommandCallback() {
            @Override public void onResponse(String raw) {
                // Parse exceptions go to onError instead of escaping into the session's callback
                // thread.
                try {
                    List<FlashCode> out = parseFlashCodes(raw);
                    if (callback != null) callback.onCodes(out);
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

    // ---- parsing ---------------------------------------------------------------

    public static final class FlashCode {
        public final int code;
        public final String description;
        public FlashCode(int code, String description) { this.code = code; this.description = description; }
        @Override public String toString() {
            // %02d pads single-digit codes, e.g. 7 prints as "07".
            return String.format("%02d — %s", code, description);
        }
    }

    /**
     * Scans the raw hex dump for 10-char frames starting with {@code 6D6A}.
     * Characters 6 and 7 of each frame are read as the two decimal digits
     * of the flash code.
     */
    static List<FlashCode> parseFlashCodes(String raw) {
        // A null reply is reported like "no codes": an empty list, not an error.
        if (raw == null) return Collections.emptyList();
        // Strip ELM framing + prompt + whitespace — we just want hex bytes.
        String clean = raw.replace(">", "").replace("\r", "")
                          .replace("\n", "").replace(" ", "")
                          .replace("\t", "")
                          .toUpperCase();
        // Spaces are already stripped here, so ELM "NO DATA" and "BUS ERROR" appear as "NODATA"
        // and "BUSERROR". These adapter messages also yield an empty list, the same result as a
        // PCM with no stored codes.
        if (clean.isEmpty() || clean.contains("NODATA")
                || clean.contains("UNABLE") || clean.contains("BUSERROR")) {
            return Collections.emptyList();
        }
        List<FlashCode> out = new ArrayList<>();
        // A match needs 10 chars from i, so a truncated frame at the end of the reply is ignored.
        for (int i = 0; i + 10 <= clean.length(); i++) {
            if (clean.charAt(i) != '6' || clean.charAt(i + 1) != 'D'
                    || clean.charAt(i + 2) != '6' || clean.charAt(i + 3) != 'A') continue;
            // The two chars are taken as separate digits and combined as tens and units, not as
            // one hex byte. For example "3" and "1" give 3*10+1 = 31.
            int hi = Character.digit(clean.charAt(i + 6), 16);
            int lo = Character.digit(clean.charAt(i + 7), 16);
            // Skip to the end of this frame (loop increment adds the last char).
            if (hi < 0 || lo < 0) { i += 9; continue; }
            int code = hi * 10 + lo;
            // Code 0 is dropped. Repeated codes are kept once per frame, in reply order.
            if (code > 0) out.add(new FlashCode(code, describe(code)));
            i += 9;
        }
        return out;
    }

    public interface CodesCallback {
        void onCodes(List<FlashCode> codes);
        /**
         * onError defaults to a no-op, so callers that only want codes can ignore failures.
         */
        default void onError(String reason) {}
    }
}
