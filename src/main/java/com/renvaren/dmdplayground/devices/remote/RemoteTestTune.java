package com.renvaren.dmdplayground.devices.remote;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

/**
 * Test-remote audio: a looping synth soundtrack (two square-wave voices —
 * lead + bass — stepped per note with attack/release envelopes) plus a few
 * one-shot SFX.
 *
 * <p>Output is an {@link AudioTrack} in STREAM mode <b>filled by a background
 * thread</b>. Mono @ 22050 Hz, 512-frame writes (~23 ms).
 */
final class RemoteTestTune {

    private static final String TAG = "RemoteTestTune";
    private static final int SAMPLE_RATE = 22_050;
    private static final int CHUNK = 512;                      // ~23 ms worth of frames
    /**
     * 22050 / 10 = 2205 samples, so one step lasts 100 ms.
     */
    private static final int SAMPLES_PER_STEP = SAMPLE_RATE / 10; // 100 ms per step
    private static final int REST = -1;

    /** Lead melody as [midiNote, steps, ...] pairs; REST is silence. */
    private static final int[] LEAD = {
            76,4, 71,2, 72,2, 74,4, 72,2, 71,2, 69,4, 69,2, 72,2,
            76,4, 74,2, 72,2, 71,6, 72,2, 74,4, 76,4, 72,4, 69,4,
            69,4, REST,4,
            74,6, 77,2, 81,4, 79,2, 77,2, 76,6, 72,2, 76,4, 74,2, 72,2, 71,4, 71,2, 72,2,
            74,4, 76,4, 72,4, 69,4, 69,4, REST,4,
            76,8, 72,8, 74,8, 71,8, 72,8, 69,8, 68,8, REST,8,
            76,8, 72,8, 74,8, 71,8, 72,4, 76,4, 81,8, 80,8, REST,8,
    };
    /** Bass line, same [midiNote, steps, ...] format. */
    private static final int[] BASS = {
            40, 8, 40, 8, 45, 8, 45, 8,
            40, 8, 47, 8, 45, 8, 45, 8,
            50, 8, 50, 8, 45, 8, 40, 8,
            40, 8, 47, 8, 45, 8, 45, 8,
            40, 8, 40, 8, 45, 8, 45, 8,
            50, 8, 50, 8, 45, 8, 45, 8,
            40, 8, 40, 8, 47, 8, 47, 8,
            45, 8, 45, 8, 45, 8, 45, 8,
    };

    /**
     * Each voice wraps on its own length. Both sum to 256 steps (25.6 s), so lead and bass stay
     * aligned. If either table's total changes, they drift.
     */
    private static final int LOOP_STEPS = totalSteps(LEAD);
    private static final int BASS_STEPS = totalSteps(BASS);

    /** SFX table: {fromHz, toHz, durationMs}, a square sweep with linear fade. */
    private static final float[][] SFX = {
            {760, 980, 45},     // 0 MOVE
            {980, 1320, 60},    // 1 ROTATE
            {320, 110, 90},     // 2 DROP
            {660, 1760, 260},   // 3 CLEAR
            {523, 1568, 420},   // 4 LEVEL
            {440, 80, 700},     // 5 OVER
            {180, 2200, 340},   // 6 FIREWORK
    };
    /**
     * Indices into SFX; they must follow the row order of that table.
     */
    static final int SFX_MOVE = 0, SFX_ROTATE = 1, SFX_DROP = 2, SFX_CLEAR = 3,
            SFX_LEVEL = 4, SFX_OVER = 5, SFX_FIREWORK = 6;

    /**
     * Sums the odd entries, i.e. the step durations of each [note, steps] pair.
     */
    private static int totalSteps(int[] seq) { int s = 0; for (int i = 1; i < seq.length; i += 2) s += seq[i]; return s; }

    private AudioTrack track;
    private Thread worker;
    private volatile boolean running;
    private volatile boolean musicOn = true;

    // ---- synth state -------------------------------------------------------
    private long samplePos;
    /**
     * Written by the caller thread and read by the worker. The serial bump marks a new trigger
     * even when the same id repeats.
     */
    private volatile int sfxId = -1;
    private volatile long sfxSerial;
    /**
     * Starts unequal to sfxSerial (0), so the first fill() latches once with sfxId -1 and plays
     * nothing.
     */
    private long sfxSeen = -1;
    private int sfxPos;
    private int sfxLen;

    /**
     * Does nothing while already running. If the AudioTrack fails, running stays false and the
     * tune is silent, so a later start() tries again.
     */
    void start() {
        if (running) return;
        try {
            int min = AudioTrack.getMinBufferSize(SAMPLE_RATE,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // Fallback: 512 frames * 2 bytes * 4 = 4096 bytes.
            if (min <= 0) min = CHUNK * 2 * 4;
            // Twice the platform minimum, but never below 4096 bytes.
            int bufBytes = Math.max(min * 2, CHUNK * 2 * 4);     // headroom against underruns
            track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(SAMPLE_RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build())
                    .setBufferSizeInBytes(bufBytes)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
            track.play();
        } catch (Throwable t) {
            Log.w(TAG, "AudioTrack unavailable, running silent: " + t.getMessage());
            releaseTrack();
            return;
        }
        running = true;
        worker = new Thread(this::pump, "RemoteTestTune");
        worker.setPriority(Thread.NORM_PRIORITY - 1);
        worker.start();
    }

    void stop() {
        // Cleared before interrupting, so the pump loop exits at its next check. The join waits at
        // most 300 ms.
        running = false;
        Thread w = worker; worker = null;
        if (w != null) {
            w.interrupt();
            try { w.join(300); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        }
        releaseTrack();
    }

    private void releaseTrack() {
        AudioTrack t = track; track = null;
        if (t != null) {
            try { t.pause(); t.flush(); t.stop(); } catch (Throwable ignored) {}
            try { t.release(); } catch (Throwable ignored) {}
        }
    }

    void setMusicOn(boolean on) { musicOn = on; }
    boolean isMusicOn() { return musicOn; }

    /**
     * Ignored while music is off, so effects are muted with the music. Out-of-range ids are
     * dropped.
     */
    void trigger(int id) {
        if (!musicOn || id < 0 || id >= SFX.length) return;
        sfxId = id;
        sfxSerial++;
    }

    // ---- worker ------------------------------------------------------------

    private void pump() {
        short[] buf = new short[CHUNK];
        while (running) {
            AudioTrack t = track;
            if (t == null) break;
            fill(buf);
            try {
                // The blocking stream write paces the loop at playback speed.
                if (t.write(buf, 0, buf.length) < 0) break;   // write error ends the loop
            } catch (Throwable throwable) {
                break;                                        // never spin hot on a throwing track
            }
        }
    }

    private void fill(short[] buf) {
        boolean music = musicOn;
        // New SFX request: latch onto it.
        long s = sfxSerial;
        if (s != sfxSeen) {
            sfxSeen = s;
            int id = sfxId;
            if (id >= 0 && id < SFX.length) {
                sfxPos = 0;
                // Converts ms to samples, e.g. MOVE: 45 * 22050 / 1000 = 992 samples. A new
                // trigger restarts a playing effect from 0.
                sfxLen = (int) (SFX[id][2] * SAMPLE_RATE / 1000f);
            }
        }
        int activeSfx = (sfxPos < sfxLen) ? sfxId : -1;

        for (int i = 0; i < buf.length; i++) {
            float s2 = 0f;
            if (music) {
                long gi = samplePos;
                // Position in 100 ms steps; the modulo below wraps each voice to its loop.
                long step = gi / SAMPLES_PER_STEP;
                int within = (int) (gi % SAMPLES_PER_STEP);
                // Lead voice: square wave, 50% duty.
                s2 += voice(LEAD, (int) (step % LOOP_STEPS), within, 0.34f, 0.5f);
                // Bass: quieter, 25% duty.
                s2 += voice(BASS, (int) (step % BASS_STEPS), within, 0.20f, 0.25f);
            }
            if (activeSfx >= 0 && sfxPos < sfxLen) {
                float t = (float) sfxPos / sfxLen;
                float[] def = SFX[activeSfx];
                float freq = def[0] + (def[1] - def[0]) * t;
                float phase = (sfxPos * freq / SAMPLE_RATE) % 1f;
                float wave = phase < 0.5f ? 0.30f : -0.30f;
                s2 += wave * (1f - t);   // linear decay to silence
                sfxPos++;
            }
            // Hard-limit so the mix can never clip.
            if (s2 > 1f) s2 = 1f;
            if (s2 < -1f) s2 = -1f;
            // 30000 keeps the clamped range inside a short (max 32767).
            buf[i] = (short) (s2 * 30000);
            samplePos++;
        }
    }

    /** One monophonic voice in step-space: square at the current note's freq with an attack/release envelope. */
    private float voice(int[] seq, int stepOf, int within, float amp, float duty) {
        // Locate the note sounding at this step.
        int acc = 0, midi = REST, durSteps = 1, start = 0;
        // Linear scan per sample. stepOf is already wrapped below the total length, so a note is
        // always found.
        for (int i = 0; i < seq.length; i += 2) {
            int durI = seq[i + 1];
            if (stepOf < acc + durI) { midi = seq[i]; durSteps = durI; start = acc; break; }
            acc += durI;
        }
        if (midi == REST) return 0f;
        int noteLen = durSteps * SAMPLES_PER_STEP;
        int pos = (stepOf - start) * SAMPLES_PER_STEP + within;

        // Short linear attack, full level until 82% of the note, then a linear
        // release down to zero at the note's end.
        float env;
        // 88 samples ≈ 4 ms attack.
        int atk = 88;
        if (pos < atk) {
            env = pos / (float) atk;
        } else {
            // E.g. a 4-step note: noteLen 8820, release from sample 7232 to 8820.
            int releaseStart = (int) (noteLen * 0.82f);
            if (pos > releaseStart) {
                env = 1f - (pos - releaseStart) / (float) (noteLen - releaseStart);
                if (env < 0f) env = 0f;
            } else {
                env = 1f;
            }
        }

        float freq = midiToHz(midi);
        float ph = ((pos * freq / SAMPLE_RATE) % 1f);
        return (ph < duty ? amp : -amp) * env;
    }

    private static float midiToHz(int midi) {
        // MIDI 69 = 440 Hz, 12 notes per octave; e.g. 76 -> ~659.3 Hz.
        return (float) (440.0 * Math.pow(2.0, (midi - 69) / 12.0));
    }
}
