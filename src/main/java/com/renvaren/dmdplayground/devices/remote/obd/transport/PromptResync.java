package com.renvaren.dmdplayground.devices.remote.obd.transport;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.BooleanSupplier;

/**
 * Drains an OBD-II dongle stream back to a clean command boundary.
 *
 * <p>An ELM-class dongle ends every response with {@code '>'}. When a read
 * timed out before the prompt arrived, the remaining bytes of that response
 * are still on the way and would otherwise be parsed as the answer to the
 * next command.
 *
 * <p>Free of Android types; the caller supplies the stream, the cancellation
 * flag, and the deadlines.
 */
final class PromptResync {

    /**
     * The same character as ObdBluetoothTransport.PROMPT, repeated here so this class needs no
     * Android types.
     */
    static final char PROMPT = '>';

    private PromptResync() {}

    /**
     * Consumes bytes until the prompt is seen, the stream stays quiet for
     * {@code quietMs}, the total budget {@code maxMs} runs out, or
     * {@code cancelled} reports true. After a prompt, any bytes already
     * available are swept up as well (at most 4096).
     */
    static Result drain(InputStream stream, BooleanSupplier cancelled, long maxMs, long quietMs)
            throws IOException {
        long start = System.currentTimeMillis();
        int n = 0;
        boolean promptSeen = false;
        // Time of the most recent byte; starting at `start` lets a silent
        // adapter end the drain after the same quiet period.
        long lastByteAt = start;
        // Both limits are checked before each byte. With maxMs 2000 and quietMs 300, a steady
        // stream with no prompt is cut off at 2000 ms.
        while (System.currentTimeMillis() - start < maxMs && !cancelled.getAsBoolean()) {
            if (stream.available() > 0) {
                int b = stream.read();
                // EOF throws instead of returning a result, because the link is gone.
                if (b < 0) throw new IOException("EOF");
                n++;
                lastByteAt = System.currentTimeMillis();
                if ((char) b == PROMPT) {
                    promptSeen = true;
                    break;
                }
                continue;
            }
            // The quiet period is checked only when no byte is waiting, so a continuous stream
            // runs on until maxMs.
            if (System.currentTimeMillis() - lastByteAt >= quietMs) break;
            try {
                Thread.sleep(4);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted");
            }
        }
        // Bounded sweep of whatever is already buffered after the prompt.
        int sweep = 0;
        // Runs only after a prompt, capped at 4096 bytes so a chattering adapter cannot hold the
        // drain open. Stops at EOF without throwing.
        while (promptSeen && stream.available() > 0 && sweep < 4096 && stream.read() >= 0) {
            n++;
            sweep++;
        }
        return new Result(n, promptSeen);
    }

    /**
     * Outcome of a drain: how many bytes were discarded and whether the
     * prompt was seen.
     */
    static final class Result {
        final int discarded;
        final boolean promptSeen;

        Result(int discarded, boolean promptSeen) {
            this.discarded = discarded;
            this.promptSeen = promptSeen;
        }

        /**
         * Whether the stream can be trusted again: either the prompt was seen,
         * or nothing arrived at all.
         */
        boolean settled() {
            // Example: 0 bytes discarded is settled, and 40 bytes with a prompt is settled, but 40
            // bytes without a prompt is not.
            return promptSeen || discarded == 0;
        }
    }
}
