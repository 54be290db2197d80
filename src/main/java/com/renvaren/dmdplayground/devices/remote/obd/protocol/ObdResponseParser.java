package com.renvaren.dmdplayground.devices.remote.obd.protocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Pure parser for ELM327 OBD-II responses.
 * <p>
 * Input is the raw response string that {@link com.renvaren.dmdplayground.devices.remote.obd.protocol.Elm327Session}
 * sends to its callback (everything up to but not including the next {@code '>'} prompt).
 * The parser strips whitespace, joins the response lines (reassembling ISO-TP multi-frame
 * responses), and returns the payload bytes for the requested PID.
 * <p>
 * This class has no Android dependencies beyond java.lang/java.util.
 */
public final class ObdResponseParser {

    public enum Status {
        /** A response for the requested PID was found and all bytes were parsed. */
        OK,
        /** ELM327 returned NO DATA (vehicle ignored the request). */
        NO_DATA,
        /** ELM327 returned an error (STOPPED, UNABLE TO CONNECT, CAN ERROR, BUS INIT, BUS ERROR) or a payload was not hex. */
        ERROR,
        /** ELM327 answered {@code ?} or the vehicle returned a negative response (7F ...). */
        UNSUPPORTED,
        /** Response is incomplete / mismatched / does not contain our PID. */
        INCOMPLETE
    }

    public static final class Result {
        public final Status status;
        /** Parsed data bytes (only valid when {@link #status} == {@link Status#OK}). */
        public final int[] bytes;

        public Result(Status status, int[] bytes) {
            this.status = status;
            this.bytes = bytes;
        }
    }

    private ObdResponseParser() {}

    /**
     * Parses a response for {@code pid}.
     *
     * @param response raw response with or without whitespace; multiple frames OK
     * @param pid      the PID that was queried
     * @return parsed result
     */
    public static Result parse(String response, ObdPid pid) {
        if (response == null) return new Result(Status.NO_DATA, null);
        String clean = clean(response);
        if (clean.isEmpty()) return new Result(Status.NO_DATA, null);

        // Detect common error markers.
        if (clean.contains("NODATA")) return new Result(Status.NO_DATA, null);
        // Whitespace is stripped before these checks, so ELM327 text such as "UNABLE TO CONNECT"
        // or "CAN ERROR" is matched in its joined form ("UNABLE", "CANERROR").
        if (clean.contains("STOPPED")) return new Result(Status.ERROR, null);
        if (clean.contains("UNABLE")) return new Result(Status.ERROR, null);
        if (clean.contains("CANERROR")) return new Result(Status.ERROR, null);
        if (clean.contains("BUSINIT")) return new Result(Status.ERROR, null);
        if (clean.contains("BUSERROR")) return new Result(Status.ERROR, null);
        // A '?' anywhere in the cleaned response wins over any data that came with it.
        if (clean.contains("?")) return new Result(Status.UNSUPPORTED, null);

        // Skip a leading "SEARCHING..." line if the ELM327 emits one before the result.
        int searching = clean.indexOf("SEARCHING");
        if (searching >= 0) {
            int end = clean.indexOf("...", searching);
            // Everything up to and including the "..." is dropped. Without a closing "..." the
            // whole response is discarded and reported as NO_DATA.
            if (end >= 0) clean = clean.substring(end + 3);
            else clean = "";
            if (clean.isEmpty()) return new Result(Status.NO_DATA, null);
        }

        // Locate the header: response mode byte followed by the PID (2 bytes for extended ids, 1 byte otherwise).
        int headerByte = pid.responseModeByte();
        // Example: response mode byte 0x41 with PID 0x0C gives "410C". An extended id of 0xF190 is
        // written with four hex digits, so the header becomes "<mode>F190".
        String header = pid.isExtendedId()
                ? String.format("%02X%04X", headerByte, pid.pid & 0xFFFF)
                : String.format("%02X%02X", headerByte, pid.pid & 0xFF);
        // Only the first occurrence is used. Any characters before it are ignored.
        int idx = clean.indexOf(header);
        if (idx < 0) {
            // The vehicle may have sent an unrelated frame. If we see "7F" the PID is rejected.
            if (isNegativeResponse(clean)) {
                return new Result(Status.UNSUPPORTED, null);
            }
            return new Result(Status.INCOMPLETE, null);
        }

        String payload = clean.substring(idx + header.length());
        // Needs exactly two hex chars per expected byte. Extra trailing characters, such as
        // replies from other ECUs, are ignored.
        if (payload.length() < pid.responseBytes * 2) {
            return new Result(Status.INCOMPLETE, null);
        }

        int[] bytes = new int[pid.responseBytes];
        try {
            for (int i = 0; i < pid.responseBytes; i++) {
                String b = payload.substring(i * 2, i * 2 + 2);
                bytes[i] = Integer.parseInt(b, 16);
            }
        } catch (NumberFormatException e) {
            // Non-hex characters after the header make the whole result ERROR rather than a
            // partial OK.
            return new Result(Status.ERROR, null);
        }
        return new Result(Status.OK, bytes);
    }

    /**
     * Convenience for bitmask PIDs ({@code 00}, {@code 20}, {@code 40}, {@code 60}).
     * Extracts the 32-bit mask from a typical {@code 41 00 BE 3E B8 11} response.
     *
     * @return 4 mask bytes (most-significant first), or null if the response did not parse
     */
    public static int[] parseBitmask(String response, int pidHex) {
        if (response == null) return null;
        String clean = clean(response);
        // Unlike parse(), the only markers checked are NODATA and '?'. A response carrying only
        // other ELM327 errors has no "41xx" header, so it also returns null.
        if (clean.contains("NODATA") || clean.contains("?")) return null;

        int searching = clean.indexOf("SEARCHING");
        if (searching >= 0) {
            int end = clean.indexOf("...", searching);
            if (end >= 0) clean = clean.substring(end + 3);
            else clean = "";
        }

        String header = String.format("41%02X", pidHex & 0xFF);
        int idx = clean.indexOf(header);
        // Every occurrence is tried, and the search advances by one character so overlapping
        // matches count. The first one followed by 8 valid hex chars wins.
        while (idx >= 0) {
            int after = idx + header.length();
            if (after + 8 <= clean.length()) {
                String payload = clean.substring(after, after + 8);
                try {
                    int[] out = new int[4];
                    for (int i = 0; i < 4; i++) {
                        out[i] = Integer.parseInt(payload.substring(i * 2, i * 2 + 2), 16);
                    }
                    return out;
                } catch (NumberFormatException ignored) {}
            }
            idx = clean.indexOf(header, idx + 1);
        }
        return null;
    }

    /**
     * Recognizes a positive response to the mode-01 PID 00 probe, e.g. "4100BE3EB811".
     */
    public static boolean isPositiveMode01Probe(String response) {
        if (response == null) return false;
        String clean = clean(response);
        int idx = clean.indexOf("4100");
        // 12 chars means "4100" plus 8 mask chars. The mask characters are not checked for being
        // hex.
        return idx >= 0 && clean.length() >= idx + 12; // header + 4 bitmask bytes
    }

    /** True for ELM327 NODATA / "NO DATA" status replies. */
    public static boolean isNoData(String response) {
        if (response == null) return true;
        String clean = clean(response);
        // A response that is empty after cleaning, such as a bare '>' prompt, counts as no data.
        return clean.isEmpty() || clean.contains("NODATA");
    }

    /**
     * Returns true for a negative UDS / generic-mode 7F response.
     */
    public static boolean isNegativeResponse(String response) {
        if (response == null) return false;
        String clean = clean(response);
        // Accept 7F <SID> <NRC> (6 hex chars), also 7F <SID> with longer trailing; checked on byte boundaries
        for (int i = 0; i + 6 <= clean.length(); i += 2) {
            if (clean.charAt(i) == '7' && clean.charAt(i + 1) == 'F') {
                boolean ok = true;
                for (int j = i + 2; j < i + 6; j++) {
                    char c = clean.charAt(j);
                    if (!((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F'))) {
                        ok = false;
                        break;
                    }
                }
                if (ok) return true;
            }
        }
        return false;
    }

    /**
     * Strip whitespace and {@code '>'} prompt chars, uppercase, and join the lines.
     * ISO-TP multi-frame responses ("NNN" length line followed by "N:" frame lines) are
     * reassembled without their frame prefixes and truncated to the announced length.
     */
    static String clean(String raw) {
        if (raw == null) return "";
        // ELM327 returns multiple frames separated by '\r'; some apps emit '\n'.
        String s = raw.replace(">", "").replace("\n", "\r");
        String[] parts = s.split("\r");
        List<String> lines = new ArrayList<>(parts.length);
        for (String line : parts) {
            // Removing inner spaces turns "41 0C 1A F8" into "410C1AF8".
            line = line.replace(" ", "").replace("\t", "").trim().toUpperCase(Locale.ROOT);
            if (!line.isEmpty()) lines.add(line);
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < lines.size()) {
            String line = lines.get(i);
            // A three-hex-digit line counts as a length only if a frame line follows it. Otherwise
            // it is appended as ordinary data.
            boolean hasLength = isIsoTpLengthLine(line)
                    && i + 1 < lines.size()
                    && isIsoTpFrameLine(lines.get(i + 1));
            if (!hasLength && !isIsoTpFrameLine(line)) {
                sb.append(line);
                i++;
                continue;
            }
            int expectedChars;
            if (hasLength) {
                // Example: "014" is 0x14 = 20 bytes, so 40 hex chars are kept.
                expectedChars = Integer.parseInt(line, 16) * 2;
                i++;
            } else {
                expectedChars = -1;
            }
            int start = sb.length();
            // Consecutive frame lines are joined in the order received. Their sequence indices are
            // not checked.
            for (; i < lines.size() && isIsoTpFrameLine(lines.get(i)); i++) {
                String frame = lines.get(i);
                // Drops the single index digit and the colon, e.g. "1:4A4B" becomes "4A4B".
                sb.append(frame, 2, frame.length());
            }
            if (expectedChars >= 0 && sb.length() - start > expectedChars) {
                // This cuts the padding from the last frame. Frames without a length line are
                // never truncated.
                sb.setLength(start + expectedChars);
            }
        }
        return sb.toString();
    }

    /** A line of exactly three hex digits: the total byte count of a multi-frame response. */
    private static boolean isIsoTpLengthLine(String line) {
        if (line.length() != 3) return false;
        for (int i = 0; i < 3; i++) {
            if (!isHexDigit(line.charAt(i))) return false;
        }
        return true;
    }

    /** A frame line such as "0:..." carrying a hex sequence index before the colon. */
    private static boolean isIsoTpFrameLine(String line) {
        return line.length() >= 2 && isHexDigit(line.charAt(0)) && line.charAt(1) == ':';
    }

    private static boolean isHexDigit(char c) {
        return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'F');
    }
}
