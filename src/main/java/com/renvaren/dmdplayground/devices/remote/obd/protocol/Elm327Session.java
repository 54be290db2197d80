package com.renvaren.dmdplayground.devices.remote.obd.protocol;

import android.util.Log;

import com.renvaren.dmdplayground.devices.remote.obd.transport.ObdBluetoothTransport;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One ELM327 conversation.
 *
 * All AT methods run on the transport's IO thread.
 */
public final class Elm327Session {

    private static final String TAG = "Elm327Session";

    private static final char DEFAULT_FIRST_PROTOCOL = '6';

    private static final int DEFAULT_TIMEOUT_MS = 4000;
    private static final int INIT_TIMEOUT_MS = 12_000;

    // Value sent with ATST (adapter response timeout).
    private static final String ST_VALUE = "FA";

    public interface InitCallback { void onSuccess(); void onError(String reason); }
    public interface CommandCallback { default void onError(String r) {} void onResponse(String raw); }
    /**
     * onError and onStatus have empty defaults. A caller that implements only onValue silently
     * drops failures and non-OK statuses.
     */
    public interface QueryCallback { void onValue(float value, int[] bytes); default void onError(String r) {} default void onStatus(ObdResponseParser.Status s){} }
    public interface BitmaskCallback { void onBitmask(int[] bitmask); default void onError(String r) {} }

    private final ObdBluetoothTransport transport;
    private volatile boolean initialized;
    private volatile String currentSessionHeader;
    private volatile String negotiatedProtocol; // describeProtocol() text, null until init
    private volatile boolean vehicleAnswered;

    /** Null = automatic protocol (ATTP A6, or ATSP0 when the adapter rejects
     *  ATTP). Otherwise the adapter is forced to ATSP&lt;x&gt;. */
    private volatile Character protocolOverride;
    /** Dongle rejected ATTP — fall back to auto-detect ATSP0. */
    private volatile boolean attpUnsupported;

    // Consecutive non-answers to mode-01 0142 (battery voltage) after which
    // the session switches to the adapter's own `ATRV` reading.
    private static final int VOLTAGE_PID_GIVEUP = 3;

    private static final Pattern DONGLE_VOLTAGE =
            Pattern.compile("^(\\d{1,2}(?:\\.\\d{1,2})?)\\s*V?$", Pattern.CASE_INSENSITIVE);

    // Battery-voltage source — when not set, we're reading mode 01 0142.
    // Once set, `ATRV` is used for the rest of this session.
    private volatile boolean voltageFromDongle = false;
    /**
     * This is not volatile. It is read and written inside posted IO tasks and in resetState().
     */
    private int voltagePidNoDataStreak = 0;

    public Elm327Session(ObdBluetoothTransport transport) {
        this.transport = transport;
    }

    public boolean isInitialized() { return initialized; }

    /** Reset per-session state. */
    public void resetState() {
        initialized = false;
        currentSessionHeader = null;
        negotiatedProtocol = null;
        attpUnsupported = false;
        vehicleAnswered = false;
        voltageFromDongle = false;
        voltagePidNoDataStreak = 0;
    }

    /** True once a battery-voltage query has fallen back to `ATRV` because
     *  the car didn't answer mode 01 0142. */
    public boolean isVoltageFromDongle() { return voltageFromDongle; }

    /**
     * Battery-voltage PID 01 42 is handled specially. If the car reports it
     * unsupported, or gives no data VOLTAGE_PID_GIVEUP times in a row, we
     * switch to the ELM327-native `ATRV`, which reads the adapter's own
     * supply voltage. ATRV returns free-form text like "12.4V" or "12.4" —
     * not an OBD PID — so a plain value is reported.
     *
     * Callback semantics on the dongle path differ from the PID path:
     *   onValue(voltage, null)           — ATRV reading (apply() not called)
     *   onStatus(NO_DATA)                — ATRV had no parseable voltage
     */
    public void queryVoltage(ObdPid pid, QueryCallback cb) {
        transport.postIo(() -> {
            // The check runs inside the posted task, so it sees the state at execution time, after
            // any init queued ahead of it.
            if (!initialized) { if (cb != null) cb.onError("Session not initialized"); return; }
            // Fast path — once we've given up on the PID, always ATRV.
            if (voltageFromDongle) {
                queryDongleVoltage(cb);
                return;
            }
            try {
                String resp = send(pid.commandString());
                ObdResponseParser.Result r = ObdResponseParser.parse(resp, pid);
                if (r.status == ObdResponseParser.Status.OK) {
                    voltagePidNoDataStreak = 0;
                    if (cb != null) cb.onValue(pid.formula.apply(r.bytes), r.bytes);
                    return;
                }
                // UNSUPPORTED switches to ATRV at once. Every other non-OK status only adds to the
                // streak.
                if (r.status == ObdResponseParser.Status.UNSUPPORTED) {
                    voltageFromDongle = true;
                    Log.i(TAG, "Battery-voltage PID 0142 unsupported — using dongle AT RV");
                } else {
                    voltagePidNoDataStreak++;
                    // With VOLTAGE_PID_GIVEUP = 3, the first two misses report their status. The
                    // third switches to ATRV and is answered by ATRV within the same call.
                    if (voltagePidNoDataStreak >= VOLTAGE_PID_GIVEUP) {
                        voltageFromDongle = true;
                        Log.i(TAG, "Battery-voltage PID 0142 gave no data "
                                + voltagePidNoDataStreak + "× — switching to dongle AT RV");
                    } else {
                        // Still counting — report the status to the caller.
                        if (cb != null) cb.onStatus(r.status);
                        return;
                    }
                }
            } catch (IOException e) {
                if (cb != null) cb.onError(e.getMessage());
                return;
            }
            // Fell through: we just flipped to voltageFromDongle=true.
            queryDongleVoltage(cb);
        });
    }

    private void queryDongleVoltage(QueryCallback cb) {
        try {
            String resp = send("ATRV");
            float volts = parseDongleVoltage(resp);
            if (cb != null) {
                // parseDongleVoltage already returns NaN outside 3–36 V, so any real number that
                // reaches here is positive.
                if (!Float.isNaN(volts) && volts > 0f) cb.onValue(volts, null);
                else cb.onStatus(ObdResponseParser.Status.NO_DATA);
            }
        } catch (IOException e) {
            if (cb != null) cb.onError(e.getMessage());
        }
    }

    /** Parses a raw `ATRV` reply into a voltage. Accepts only plausible
     *  readings (3–36 V); anything else yields NaN. */
    static float parseDongleVoltage(String raw) {
        if (raw == null) return Float.NaN;
        // The prompt is removed and line breaks become spaces, so an echoed command and its value
        // end up on one line. Example: "ATRV\r12.4V\r\r>" becomes "ATRV 12.4V", then "12.4V", then
        // 12.4.
        String trimmed = raw.replace(">", "").replace("\r", " ").replace("\n", " ").trim();
        // Strip the leading "ATRV" the dongle echoes (when echo is on) and any
        // interleaved whitespace so the match anchors on the number itself.
        trimmed = trimmed.replaceFirst("(?i)^AT\\s*RV\\s*", "").trim();
        Matcher m = DONGLE_VOLTAGE.matcher(trimmed);
        if (!m.matches()) return Float.NaN;
        try {
            float value = Float.parseFloat(m.group(1));
            // The pattern allows at most two integer digits, so "123.4" never gets this far.
            // "2.9V" and "40V" match the pattern but are out of range and give NaN.
            if (value >= 3f && value <= 36f) return value;
        } catch (NumberFormatException ignored) {}
        return Float.NaN;
    }

    public void setProtocolOverride(Character protocol) {
        this.protocolOverride = protocol;
    }

    public Character getProtocolOverride() { return protocolOverride; }

    /** True when the init 0100 probe, or a bus walk, got a positive answer. */
    public boolean isVehicleAnswering() { return vehicleAnswered; }

    /** Protocol selection command: ATSP&lt;x&gt; for a forced protocol, ATSP0
     *  when the adapter rejected ATTP, otherwise ATTP A6. */
    private String protocolCommand() {
        Character override = protocolOverride;
        // The override is checked before attpUnsupported, so a forced protocol always wins.
        // Upper-casing turns 'a' into "ATSPA".
        if (override != null) return "ATSP" + Character.toUpperCase(override);
        if (attpUnsupported) return "ATSP0";
        return "ATTP A6";
    }

    /** CAN protocols tried by the bus walks, in order. */
    private static final char[] CAN_PROTOCOLS = { '6', '7', '8', '9' };

    private boolean rescueOntoCan() throws IOException {
        return walkCanProtocols(false) != '\0';
    }

    /**
     * Walks CAN_PROTOCOLS, selecting each one (ATSP for the silent-bus walk,
     * ATTP for the wrong-bus rescue) and probing it with 0100.
     *
     * If no protocol answers, the adapter is restored to protocolCommand().
     *
     * @return the first protocol that answered OBD-II positively; '\0' when
     * none did.
     */
    private char walkCanProtocols(boolean silent) throws IOException {
        for (char p : CAN_PROTOCOLS) {
            // Builds commands like "ATSP7" for the silent walk or "ATTP7" for the rescue. The
            // reply to the selection itself is ignored.
            String save = (silent ? "ATSP" : "ATTP") + p;
            sendRaw(save, DEFAULT_TIMEOUT_MS);
            // The walk stops at the first positive 0100, and later protocols are not tried. An
            // IOException from any step leaves the walk, skipping the restore.
            if (ObdResponseParser.isPositiveMode01Probe(sendRaw("0100", DEFAULT_TIMEOUT_MS))) {
                Log.i(TAG, (silent ? "Silent-bus walk" : "Wrong-bus rescue")
                        + ": protocol " + p + " answers OBD-II — keeping it");
                return p;
            }
        }
        Log.w(TAG, (silent ? "Silent-bus walk" : "Wrong-bus rescue")
                + " found no CAN bus — restoring " + protocolCommand());
        // The restore uses protocolCommand() as it stands now, so it already reflects
        // attpUnsupported.
        sendRaw(protocolCommand(), DEFAULT_TIMEOUT_MS);
        return '\0';
    }

    public void runInit(InitCallback cb) {
        transport.postIo(() -> {
            // Don't touch the wire when the transport is already down.
            if (!transport.isConnected()) {
                Log.w(TAG, "runInit skipped — transport not connected");
                if (cb != null) cb.onError("Transport not connected");
                return;
            }
            String step = "ATZ";
            try {
                sendRaw("ATZ", INIT_TIMEOUT_MS); step = "ATZ"; // reset; reply is just the banner
                // Give the adapter a moment after reset.
                try { Thread.sleep(500); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
                // ATZ resets the adapter's header. The cache must match, so the next query with a
                // header sends ATSH again.
                currentSessionHeader = null;
                // Only the source flag is cleared here. voltagePidNoDataStreak keeps its count
                // until an OK reading or resetState().
                voltageFromDongle = false;  // fresh session — retry real PIDs
                step = "ATE0"; sendRaw("ATE0", DEFAULT_TIMEOUT_MS);
                step = "ATL0"; sendRaw("ATL0", DEFAULT_TIMEOUT_MS);
                step = "ATH0"; sendRaw("ATH0", DEFAULT_TIMEOUT_MS);
                step = "ATS0"; sendRaw("ATS0", DEFAULT_TIMEOUT_MS);
                // Set the adapter response timeout.
                step = "ATST"; sendRaw("ATST " + ST_VALUE, DEFAULT_TIMEOUT_MS);
                String protoCmd = protocolCommand();
                step = protoCmd;
                String protoResp = sendRaw(protoCmd, DEFAULT_TIMEOUT_MS);
                // Any "?" in the reply counts as a rejection. attpUnsupported stays set until
                // resetState(), so every later protocolCommand() sends ATSP0. That includes the
                // warm-start re-apply and the walk's restore.
                if (protoResp != null && protoResp.contains("?")) {
                    Log.w(TAG, protoCmd + " rejected — falling back to ATSP0");
                    attpUnsupported = true;
                    step = "ATSP0"; sendRaw("ATSP0", DEFAULT_TIMEOUT_MS);
                }
                // Probe: mode-01 PID 00 ("what PIDs do you support"). Its reply
                // tells whether the vehicle answers on the selected protocol.
                // The longer timeout covers the adapter's protocol search.
                String probeResponse = null;
                boolean probeOk = false;
                try {
                    step = "0100";
                    // The first query after automatic selection can include the adapter's protocol
                    // search, hence the init timeout.
                    probeResponse = sendRaw("0100", INIT_TIMEOUT_MS);
                    probeOk = true;
                } catch (IOException e) {
                    // Vehicle off or ECU asleep. Reset the adapter and move on
                    // without failing the init.
                    Log.w(TAG, "Probe 0100 failed (vehicle probably asleep): "
                            + e.getMessage() + " — resetting adapter");
                    // Every exception in this recovery is logged and swallowed,
                    // InterruptedException included. The init goes on either way.
                    try {
                        Thread.sleep(100);
                        // ATWS = warm start.
                        sendRaw("ATWS", INIT_TIMEOUT_MS);
                        Thread.sleep(200);
                        // Re-apply the essentials after the warm start.
                        sendRaw("ATE0", DEFAULT_TIMEOUT_MS);
                        sendRaw("ATL0", DEFAULT_TIMEOUT_MS);
                        sendRaw("ATH0", DEFAULT_TIMEOUT_MS);
                        sendRaw("ATS0", DEFAULT_TIMEOUT_MS);
                        sendRaw("ATST " + ST_VALUE, DEFAULT_TIMEOUT_MS);
                        sendRaw(protocolCommand(), DEFAULT_TIMEOUT_MS);
                    } catch (Exception ie) {
                        Log.w(TAG, "Post-probe reset failed: " + ie.getMessage());
                    }
                }
                // Without an override: a negative 0100 reply triggers the
                // wrong-bus rescue; if that finds nothing and the reply was
                // NO DATA, walk the CAN protocols with ATSP as well.
                Character configuredOverride = protocolOverride;
                char liveProtocol = 0;
                // The wrong-bus rescue needs three things: a reply actually came back, no forced
                // protocol, and the reply is negative rather than a positive 0100. A forced
                // protocol is never replaced by a walk.
                if (probeOk && configuredOverride == null && ObdResponseParser.isNegativeResponse(probeResponse)
                        && !ObdResponseParser.isPositiveMode01Probe(probeResponse)) {
                    step = "wrong-bus rescue";
                    try { liveProtocol = walkCanProtocols(false); }
                    catch (IOException e) { Log.w(TAG, "Wrong-bus rescue failed: " + e.getMessage()); }
                }
                // This walk runs only when the rescue was skipped or kept nothing, and the
                // original probe reply was NO DATA. It selects with ATSP instead of ATTP.
                if (probeOk && configuredOverride == null && liveProtocol == 0
                        && !ObdResponseParser.isPositiveMode01Probe(probeResponse)
                        && ObdResponseParser.isNoData(probeResponse)) {
                    step = "silent-bus walk";
                    try { liveProtocol = walkCanProtocols(true); }
                    catch (IOException e) { Log.w(TAG, "Silent-bus walk failed: " + e.getMessage()); }
                }
                // A protocol kept by either walk counts as an answer. So does a positive original
                // probe. If the probe threw, probeResponse stays null and liveProtocol stays 0, so
                // this ends up false.
                vehicleAnswered = liveProtocol != 0 || ObdResponseParser.isPositiveMode01Probe(probeResponse);
                // Capture the negotiated protocol.
                if (probeOk) {
                    try {
                        step = "ATDPN";
                        String reported = describeProtocol(sendRaw("ATDPN", DEFAULT_TIMEOUT_MS));
                        // Prefer what the walk settled on when the adapter's
                        // report isn't a known protocol.
                        if (liveProtocol != 0
                                && (reported == null || reported.startsWith("Unknown"))) {
                            // A bare code has no 'A' prefix. For example, '6' becomes "ISO 15765
                            // CAN 11-bit 500 kbps" without "Auto: ".
                            reported = describeProtocol(String.valueOf(liveProtocol));
                        }
                        if (reported != null) {
                            negotiatedProtocol = reported;
                            Log.i(TAG, "Negotiated protocol: " + reported);
                        }
                    } catch (IOException ignored) { /* cosmetic */ }
                }
                // The session is marked initialized even when the vehicle never answered. Only an
                // IOException outside the probe and the walks fails the init.
                initialized = true;
                Log.d(TAG, "Init complete");
                transport.notifyReady();
                if (cb != null) cb.onSuccess();
            } catch (IOException e) {
                Log.w(TAG, "Init failed at stage " + step + ": " + e.getMessage());
                initialized = false;
                if (cb != null) cb.onError("Init failed at " + step + ": " + e.getMessage());
            }
        });
    }

    /** Run an arbitrary Value PID query on the IO thread. */
    public void query(ObdPid pid, QueryCallback cb) {
        transport.postIo(() -> {
            if (!initialized) {
                if (cb != null) cb.onError("Session not initialized");
                return;
            }
            try {
                // Headers compare case-insensitively, so "7e0" after "7E0" sends nothing. A null
                // currentSessionHeader means the default functional address is active.
                if (pid.header != null && !pid.header.equalsIgnoreCase(currentSessionHeader)) {
                    sendRaw("ATSH " + pid.header, DEFAULT_TIMEOUT_MS);
                    currentSessionHeader = pid.header;
                } else if (pid.header == null && currentSessionHeader != null) {
                    // Go back to default functional address.
                    String target = (negotiatedProtocol != null
                            && negotiatedProtocol.contains("29-bit")) ? "18DB33F1" : "7DF";
                    sendRaw("ATSH " + target, DEFAULT_TIMEOUT_MS);
                    currentSessionHeader = null;
                }
                String resp = send(pid.commandString());
                ObdResponseParser.Result r = ObdResponseParser.parse(resp, pid);
                if (cb != null) {
                    if (r.status == ObdResponseParser.Status.OK) {
                        cb.onValue(pid.formula.apply(r.bytes), r.bytes);
                    } else {
                        cb.onStatus(r.status);
                    }
                }
            } catch (IOException e) {
                if (cb != null) cb.onError(e.getMessage());
            }
        });
    }

    /** Run a bitmask query (PID 00/20/40/...) on the IO thread. */
    public void queryBitmask(int pid, BitmaskCallback cb) {
        transport.postIo(() -> {
            if (!initialized) {
                if (cb != null) cb.onError("Session not initialized");
                return;
            }
            try {
                // pid 0x20 gives "0120". %02X prints more digits for values above 0xFF.
                String cmd = String.format("01%02X", pid);
                String resp = send(cmd);
                int[] bitmask = ObdResponseParser.parseBitmask(resp, pid);
                if (cb != null) {
                    if (bitmask != null) cb.onBitmask(bitmask);
                    else cb.onError("No bitmask returned");
                }
            } catch (IOException e) {
                if (cb != null) cb.onError(e.getMessage());
            }
        });
    }

    /**
     * Send a raw command to the dongle and invoke the callback with the
     * response text. Runs on the IO thread. No validation or
     * echo-stripping — caller decides.
     */
    public void sendCommand(String cmd, int timeoutMs, CommandCallback cb) {
        transport.postIo(() -> {
            if (!initialized) {
                if (cb != null) cb.onError("Session not initialized");
                return;
            }
            try {
                android.util.Log.d("Elm327Session", "→ " + cmd);
                transport.write(cmd);
                String resp = transport.readUntilPrompt(timeoutMs);
                android.util.Log.d("Elm327Session", "← " + resp.replace("\r", "\\r").replace("\n", "\\n"));
                if (cb != null) cb.onResponse(resp);
            } catch (IOException e) {
                if (cb != null) cb.onError(e.getMessage());
            }
        });
    }

    /** Same as sendCommand but allowed before init. */
    public void sendCommandRaw(String cmd, int timeoutMs, CommandCallback cb) {
        transport.postIo(() -> {
            try {
                android.util.Log.d("Elm327Session", "→ " + cmd);
                transport.write(cmd);
                String resp = transport.readUntilPrompt(timeoutMs);
                android.util.Log.d("Elm327Session", "← " + resp.replace("\r", "\\r").replace("\n", "\\n"));
                if (cb != null) cb.onResponse(resp);
            } catch (IOException e) {
                if (cb != null) cb.onError(e.getMessage());
            }
        });
    }

    /** Wire primitive — caller must already be on the IO thread. */
    private String sendRaw(String cmd, int timeoutMs) throws IOException {
        android.util.Log.d("Elm327Session", "→ " + cmd);
        transport.write(cmd);
        String resp = transport.readUntilPrompt(timeoutMs);
        android.util.Log.d("Elm327Session", "← " + resp.replace("\r", "\\r").replace("\n", "\\n"));
        return resp;
    }

    /** Unlogged write/read with the default timeout. */
    private String send(String cmd) throws IOException {
        transport.write(cmd);
        return transport.readUntilPrompt(DEFAULT_TIMEOUT_MS);
    }

    /** Negotiated protocol description, e.g. "ISO 15765 CAN 29-bit 500 kbps". */
    public String getNegotiatedProtocol() { return negotiatedProtocol; }

    /**
     * Map the raw ATDPN response to a human string. ELM327 prints "A6" etc.
     * The second char of 'A6' is the ATSP code; 'A' prefix means auto-detect.
     * Returns null for a null or empty reply.
     */
    static String describeProtocol(String raw) {
        if (raw == null) return null;
        // Strip the prompt, line breaks and spaces.
        String s = raw.replace(">", "").replace("\r", "").replace("\n", "").replace(" ", "").toUpperCase();
        if (s.isEmpty()) return null;
        // A lone "A" counts as the auto prefix and yields "Auto". "AA" yields "Auto: SAE J1939
        // CAN", while "A6" yields "Auto: ISO 15765 CAN 11-bit 500 kbps".
        boolean auto = s.startsWith("A");
        if (auto && s.length() < 2) return "Auto";
        char code = s.charAt(auto ? 1 : 0);
        String main;
        switch (code) {
            case '0': main = "Auto"; break;
            case '1': main = "SAE J1850 PWM (Ford)"; break;
            case '2': main = "SAE J1850 VPW (GM)"; break;
            case '3': main = "ISO 9141-2 (K-line, 10.4 kbps)"; break;
            case '4': main = "ISO 14230 KWP2000 (5-baud init)"; break;
            case '5': main = "ISO 14230 KWP2000 (fast init)"; break;
            case '6': main = "ISO 15765 CAN 11-bit 500 kbps"; break;
            case '7': main = "ISO 15765 CAN 29-bit 500 kbps"; break;
            case '8': main = "ISO 15765 CAN 11-bit 250 kbps"; break;
            case '9': main = "ISO 15765 CAN 29-bit 250 kbps"; break;
            case 'A': main = "SAE J1939 CAN"; break;
            case 'B': main = "User CAN 1"; break;
            case 'C': main = "User CAN 2"; break;
            default: main = "Unknown (" + code + ")"; break;
        }
        return auto ? "Auto: " + main : main;
    }
}
