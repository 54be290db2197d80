package com.renvaren.dmdplayground.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.renvaren.dmdplayground.R;
import com.renvaren.dmdplayground.alerts.AlertManager;
import com.renvaren.dmdplayground.map.gpx.GpxProgressTracker;
import com.renvaren.dmdplayground.map.gpx.InstructionPoint;
import com.renvaren.dmdplayground.profile.ProfileManager;
import com.renvaren.dmdplayground.utils.UnitUtils;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Text-to-speech voice instructions for GPX turn-by-turn navigation.
 *
 * <p>On every progress update the manager decides whether to speak:
 * <ul>
 *   <li>Each upcoming instruction is identified by {@code name@lat,lon} of
 *       its target node, or just the name when no node is available.</li>
 *   <li>A zone state machine (far/medium/now) applies to the current next
 *       instruction. When the identity changes, the zone state resets so the
 *       new instruction can be announced fresh.</li>
 *   <li>An instruction is spoken once per zone; moving into a closer zone
 *       speaks it again.</li>
 * </ul>
 *
 * <p>Distance announcements follow the active {@link UnitUtils} preferences:
 * metric uses meters/kilometers (rounded to 50 m below 1 km, one decimal above);
 * imperial uses yards/miles (rounded to 50 yd below 0.1 mi, one decimal above).
 *
 * <p>When an {@link AlertManager} is set, every "now" announcement triggers
 * {@link AlertManager#fireNavigationAlert()}.
 *
 * <p><b>Audio behaviour:</b> each speak uses {@link TextToSpeech#QUEUE_FLUSH},
 * and other audio is transient-ducked via
 * {@link AudioAttributes#USAGE_ASSISTANCE_NAVIGATION_GUIDANCE}
 * + {@link AudioManager#AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK} for the duration
 * of the utterance.
 *
 * <p>Lifecycle: {@link #init()} to start, {@link #shutdown()} to release.
 */
public class NavigationVoiceManager {

    private static final String TAG = "NavVoice";
    /**
     * Distances of 1 km or more form the far zone. Below that, down to the speed-based now
     * threshold, is the medium zone.
     */
    private static final double DISTANCE_ZONE_KM = 1.0;    // 1 km: start announcing
    private static final double THEN_GAP_KM      = 0.075;  // 75 m: max gap to chain "then ..." with following instruction
    /**
     * This applies only to far and medium prompts of a different instruction than the last spoken
     * one.
     */
    private static final long POST_NOW_QUIET_MS = 3_000L;  // suppress far/medium announcements briefly after a "now"

    // Nav-voice settings are profile-scoped: keys are namespaced by
    // ProfileManager#activeKey.
    private static final String PREFS_NAME = "DMDPlayground";
    private static final String PREF_NAV_VOICE_ENABLED = "nav_voice_enabled";
    private static final String PREF_NAV_VOICE_VOLUME  = "nav_voice_volume";
    private static final float  DEFAULT_NAV_VOICE_VOLUME = 1.0f;

    private final Context context;
    private TextToSpeech textToSpeech;
    private boolean ttsReady = false;
    private boolean ttsPlaying = false;   // true while the engine is speaking an utterance
    private boolean enabled;

    // TTS engine calls run on a dedicated worker thread.
    private HandlerThread ttsThread;
    private Handler ttsHandler;

    // Audio focus used to duck other audio while a prompt plays.
    private AudioManager audioManager;
    private AudioFocusRequest audioFocusRequest;

    // Queued utterance if speak() was called before TTS finished init.
    private String pendingUtterance = null;

    // The TTS language resolved by applyVoiceLanguage(). Used for
    // locale-sensitive value formatting (decimal separator) so the spoken
    // distance matches the synthesizer's language.
    // Volatile: written by the TTS worker thread, read by other callers.
    private volatile Locale voiceLocale = Locale.US;

    // Optional wearable alert integration; null disables the auto-fire behaviour.
    private AlertManager alertManager;

    // Track state to avoid repeating within the same zone.
    private float  lastSpeedMs = 0f;                 // last known speed in m/s
    private String lastSpokenInstruction = "";
    private int    lastSpokenZone = -1;              // 0=far, 1=medium, 3=now
    // Identity of the instruction whose zone history we're tracking.
    // Format: "name@lat,lon" when position available, "name" otherwise.
    // When this changes between onProgressUpdate calls, the zone state
    // resets so the new instruction can be announced fresh.
    private String lastSpokenInstructionKey = "";
    // Name of the chained second instruction that was already announced
    // with "then" when the first instruction hit the medium zone
    private String preAnnouncedSecondInstruction = "";
    private long   lastNowSpokenAtMs = 0L;
    private boolean arrivalAnnounced = false;

    public NavigationVoiceManager(Context context) {
        // The application context keeps this long-lived manager from holding on to an Activity.
        this.context = context.getApplicationContext();
        // The toggle state is read through the profile-scoped accessor.
        this.enabled = readBoolP(PREF_NAV_VOICE_ENABLED, true);
    }

    /**
     * Prefixes a nav-voice prefs key with the active profile's slot.
     */
    private String profileKey(String key) {
        return ProfileManager.getInstance(context).activeKey(key);
    }

    /**
     * The bare-key read fallback must only run on the primary slot. On other
     * slots an un-persisted value falls through to the default.
     */
    private boolean isSlotZero() {
        return ProfileManager.getInstance(context).getActiveSlotId() == 0;
    }

    /**
     * Profile-scoped boolean read: active-slot namespaced key, then the
     * bare key as a slot-0 fallback, else {@code def}.
     */
    private boolean readBoolP(String key, boolean def) {
        SharedPreferences p =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String ns = profileKey(key);
        if (p.contains(ns)) return p.getBoolean(ns, def);
        // Writes always go to the namespaced key. The bare key is read only on slot 0, when that
        // slot has no namespaced value yet.
        if (isSlotZero() && p.contains(key)) return p.getBoolean(key, def);
        return def;
    }

    /**
     * Profile-scoped float read: active-slot namespaced key, then the
     * bare key as a slot-0 fallback, else {@code def}.
     */
    private float readFloatP(SharedPreferences p,
                             String key, float def) {
        String ns = profileKey(key);
        if (p.contains(ns)) return p.getFloat(ns, def);
        if (isSlotZero() && p.contains(key)) return p.getFloat(key, def);
        return def;
    }

    /**
     * Sets the alert manager fired on "now" announcements.
     *
     * @param alertManager the active manager, or null to disable
     */
    public void setAlertManager(AlertManager alertManager) {
        this.alertManager = alertManager;
    }

    public boolean isEnabled() { return enabled; }

    /**
     * Re-reads the nav-voice enabled flag for the active profile and starts
     * or stops the TTS engine when it changed.
     */
    public void reloadForActiveProfile() {
        boolean desired = readBoolP(PREF_NAV_VOICE_ENABLED, true);
        // An unchanged flag returns early, so a profile reload does not restart a running engine.
        if (desired == enabled) return;
        enabled = desired;
        if (desired) {
            initTts();
        } else {
            shutdownTts();
        }
    }

    /**
     * Toggles voice output. Persisted immediately into the active
     * profile's {@link #PREF_NAV_VOICE_ENABLED} key, and starts or stops
     * the underlying TTS engine to match.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(profileKey(PREF_NAV_VOICE_ENABLED), enabled)
                .apply();
        if (enabled) {
            initTts();
        } else {
            shutdownTts();
        }
    }

    private void initTts() {
        // A non-null engine counts as started even while its init callback is still pending, so
        // repeated calls never create a second engine.
        if (textToSpeech != null) return;
        // Cache an AudioManager reference for the focus-ducking calls inside speak().
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Lazily spin up a dedicated worker thread for TTS calls.
        if (ttsThread == null) {
            ttsThread = new HandlerThread("NavTtsThread");
            ttsThread.start();
            ttsHandler = new Handler(ttsThread.getLooper());
        }
        // On failure the engine is nulled, so the guard at the top of initTts no longer blocks and
        // a later init, enable or announce call can try again.
        textToSpeech = new TextToSpeech(context.getApplicationContext(), status -> {
            if (status == TextToSpeech.SUCCESS) {
                configureTts();
            } else {
                Log.w(TAG, "TTS init failed with status: " + status);
                // Drop any queued utterance; the engine failed to start.
                pendingUtterance = null;
                // Release the failed engine.
                if (textToSpeech != null) {
                    textToSpeech.shutdown();
                    textToSpeech = null;
                }
            }
        });
    }

    private void configureTts() {
        if (textToSpeech == null) return;
        // ttsReady must be true before the pending utterance is flushed below; otherwise speak()
        // would put it straight back into pendingUtterance.
        ttsReady = true;
        // Track playing state so the next speak() can leave a short gap.
        textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String utteranceId) {
                ttsPlaying = true;
            }
            @Override public void onDone(String utteranceId) {
                ttsPlaying = false;
                postAbandonAudioDucking();
            }
            @Override public void onError(String utteranceId) {
                ttsPlaying = false;
                postAbandonAudioDucking();
            }
            @Override public void onError(String utteranceId, int errorCode) {
                ttsPlaying = false;
                postAbandonAudioDucking();
            }
        });
        // Resolve the voice language on the worker thread when available.
        if (ttsHandler != null) {
            // This is posted before the pending utterance's runnable on the same looper, so the
            // language is set before that utterance plays.
            ttsHandler.post(this::applyVoiceLanguage);
        } else {
            applyVoiceLanguage();
        }
        // Flush any utterance that was queued while TTS was initializing.
        String pending = pendingUtterance;
        pendingUtterance = null;
        if (pending != null) {
            speak(pending);
        }
    }

    /** Reads the active locale from the system Configuration. */
    private Locale promptLocale() {
        Locale sys = context.getResources().getConfiguration()
                .getLocales().get(0);
        return sys != null ? sys : Locale.US;
    }

    /**
     * Sets the TextToSpeech engine's language from the active locale.
     *
     * <p>Locale resolution rules:
     * <ol>
     *   <li>Use the configuration's first locale.</li>
     *   <li>If the TTS engine doesn't have a voice for the exact tag,
     *       fall back to a language-only match.</li>
     *   <li>If even language-only fails, fall back to {@code en-US}.</li>
     * </ol>
     *
     * <p>The resolved locale is cached in {@link #voiceLocale} for
     * decimal-separator selection.
     */
    private void applyVoiceLanguage() {
        if (textToSpeech == null) return;
        Locale requested = promptLocale();
        Locale used;
        if (trySetLanguage(textToSpeech, requested)) {
            used = requested;
        } else {
            // Try language-only ("pl") for exact-tag misses ("pl-PL").
            Locale langOnly = Locale.forLanguageTag(
                    requested.getLanguage());
            // The language-only retry is skipped when the tag has no language, or when it already
            // is language-only (e.g. "pl"), since it would repeat the failed call.
            if (!requested.getLanguage().isEmpty()
                    && !langOnly.equals(requested)
                    && trySetLanguage(textToSpeech, langOnly)) {
                used = langOnly;
                Log.w(TAG, "TTS has no voice for " + requested
                        + " — using language-only " + langOnly);
            } else {
                // Last resort: en-US.
                Log.w(TAG, "TTS has no voice for " + requested
                        + " — falling back to en-US");
                // The result is not checked. voiceLocale becomes en-US either way, so number
                // formatting follows it.
                trySetLanguage(textToSpeech, Locale.US);
                used = Locale.US;
            }
        }
        // Cache the effective locale so every value-formatting call uses the
        // same decimal separator the synthesizer will speak.
        voiceLocale = used;
        Log.d(TAG, "TTS ready, requested=" + requested + " using=" + used
                + " engineReports=" + textToSpeech.getLanguage());
    }

    /**
     * Try {@code engine.setLanguage(locale)} and return whether it took.
     * {@code LANG_MISSING_DATA} and {@code LANG_NOT_SUPPORTED} are both
     * negative — we treat them as failure so the caller's fall-back chain
     * runs; on {@code LANG_AVAILABLE} and above we accept.
     */
    private boolean trySetLanguage(TextToSpeech engine, Locale locale) {
        try {
            int r = engine.setLanguage(locale);
            // LANG_AVAILABLE is 0 and the country-level results are above it, while the
            // missing-data and not-supported codes are negative.
            return r >= TextToSpeech.LANG_AVAILABLE;
        } catch (Throwable t) {
            Log.w(TAG, "setLanguage(" + locale + ") threw: " + t.getMessage());
            return false;
        }
    }

    /**
     * Requests transient may-duck audio focus with navigation-guidance
     * attributes so other audio is lowered while a prompt plays.
     */
    private void requestAudioDucking() {
        if (audioManager == null) return;
        // A new request is built for each utterance and kept, so abandonAudioDucking releases that
        // same object.
        audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build())
                .build();
        audioManager.requestAudioFocus(audioFocusRequest);
    }

    private void abandonAudioDucking() {
        if (audioManager != null && audioFocusRequest != null) {
            audioManager.abandonAudioFocusRequest(audioFocusRequest);
            audioFocusRequest = null;
        }
    }

    /**
     * Releases the navigation audio-focus request once an utterance has
     * finished or failed, so the duck is held only while the prompt plays.
     */
    private void postAbandonAudioDucking() {
        // Progress callbacks arrive off the worker thread. Posting keeps the abandon on the same
        // thread that made the focus request in speak().
        if (ttsHandler != null) {
            ttsHandler.post(this::abandonAudioDucking);
        } else {
            // No worker thread: release directly.
            abandonAudioDucking();
        }
    }

    /**
     * Delivers the utterance on the TTS worker thread.
     *
     * <p>If the engine is idle the utterance is posted without delay; if it
     * is currently playing it is posted after 150 ms. Either way it is spoken
     * with {@code QUEUE_FLUSH}. Before the engine is ready the text is kept
     * as the pending utterance.
     */
    private void speak(String text) {
        if (text == null || text.isEmpty()) return;
        // Only one utterance is buffered before the engine is ready. A later call replaces an
        // earlier one, so only the most recent prompt survives startup.
        if (ttsReady && textToSpeech != null && ttsHandler != null) {
            final String t = text;
            // Short gap when the previous prompt is still playing.
            int delay = ttsPlaying ? 150 : 0;
            // QUEUE_FLUSH cuts off whatever is still playing; the 150 ms delay leaves a short gap
            // between the interrupted prompt and the new one.
            ttsHandler.postDelayed(() -> {
                // A runnable that runs after shutdownTts nulled the engine does nothing.
                if (textToSpeech == null) return;
                requestAudioDucking();
                // Setting this here makes a speak() that arrives before onStart also wait 150 ms.
                ttsPlaying = true;     // optimistically set; real value comes from onStart
                textToSpeech.speak(t, TextToSpeech.QUEUE_FLUSH, buildSpeakParams(), "DMDNav");
            }, delay);
        } else {
            // Engine still initializing — buffer it. configureTts() will start it.
            pendingUtterance = text;
        }
    }

    /** Builds the per-utterance speak() params, applying the user-set volume. */
    private Bundle buildSpeakParams() {
        SharedPreferences p =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Active profile's value first, slot-0 fallback, then 1.0.
        float vol = readFloatP(p, PREF_NAV_VOICE_VOLUME, DEFAULT_NAV_VOICE_VOLUME);
        // The engine's volume parameter spans 0 to 1, so stored values outside it are clamped,
        // e.g. 1.5 becomes 1.
        if (vol < 0f) vol = 0f;
        if (vol > 1f) vol = 1f;
        Bundle params = new Bundle();
        params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, vol);
        return params;
    }

    /**
     * Speaks a single pre-announcement for an upcoming curve.
     *
     * @param severity  4 and above = hard, 3 = medium, below = easy
     * @param left      true = turn left
     * @param distKm    distance to the curve in km
     * @param now       true → "Now, ...", false → "In N meters, ..."
     */
    public void announceCurve(int severity, boolean left, double distKm, boolean now) {
        // Lazy-init TTS so this works even when nav-voice was not started yet.
        if (textToSpeech == null) initTts();
        String sevWord;
        if (severity >= 4) sevWord = context.getString(R.string.track_nav_voice_hard);
        else if (severity == 3) sevWord = context.getString(R.string.track_nav_voice_medium);
        else sevWord = context.getString(R.string.track_nav_voice_easy);
        String dir = context.getString(left ? R.string.track_nav_voice_left : R.string.track_nav_voice_right);
        String text;
        if (now) {
            text = context.getString(R.string.track_nav_voice_curve_now, sevWord, dir);
        } else {
            text = context.getString(R.string.track_nav_voice_curve_in,
                    sevWord, dir, formatDistanceForVoice(distKm));
        }
        speak(text);
    }

    /**
     * Speaks a warning sentence from another component. Structured
     * {@code SPEED_LIMIT:}, {@code USER_SPEED:} and {@code SPEED_CAMERA:}
     * tokens are turned into localized speech; other text is spoken as is.
     * A null or empty string is ignored.
     *
     * @param sentence the sentence or structured token
     */
    public void speakExternal(String sentence) {
        if (sentence == null || sentence.isEmpty()) return;
        // As in announceCurve, the enabled flag is not checked here.
        if (textToSpeech == null) initTts();

        // Structured tokens are language-independent. They are converted to
        // localized speech here; free text passes through unchanged.
        if (sentence.startsWith("SPEED_LIMIT:")) {
            try {
                // "SPEED_LIMIT:80" gives 80 km/h in metric. In imperial it gives 80 × 0.621371 =
                // 49.7, rounded to 50 mph.
                int kmh = Integer.parseInt(sentence.substring("SPEED_LIMIT:".length()));
                int value;
                String unit;
                if (UnitUtils.isInitialized() && UnitUtils.getInstance().isMetric()) {
                    value = kmh;
                    unit = context.getString(R.string.voice_kilometers_per_hour);
                } else {
                    value = (int) Math.round(kmh * 0.621371);
                    unit = context.getString(R.string.voice_miles_per_hour);
                }
                speak(context.getString(R.string.voice_speed_limit_warning, value, unit));
            } catch (NumberFormatException ignored) {
                speak(sentence); // never drop a warning because the token was malformed
            }
            return;
        }
        if (sentence.startsWith("USER_SPEED:")) {
            try {
                String rest = sentence.substring("USER_SPEED:".length());
                // "USER_SPEED:kmh" or "USER_SPEED:x:kmh"; the part before ':' is ignored
                int colon = rest.indexOf(':');
                // Only the text after the first ':' of the rest is parsed, so "USER_SPEED:a:90"
                // and "USER_SPEED:90" both give 90. In imperial that is 56 mph.
                int kmh = colon >= 0
                        ? Integer.parseInt(rest.substring(colon + 1))
                        : Integer.parseInt(rest);
                int value;
                String unit;
                if (UnitUtils.isInitialized() && UnitUtils.getInstance().isMetric()) {
                    value = kmh;
                    unit = context.getString(R.string.voice_kilometers_per_hour);
                } else {
                    value = (int) Math.round(kmh * 0.621371);
                    unit = context.getString(R.string.voice_miles_per_hour);
                }
                speak(context.getString(R.string.voice_user_speed_warning, value, unit));
            } catch (NumberFormatException ignored) {
                speak(sentence); // never drop a warning because the token was malformed
            }
            return;
        }
        if (sentence.startsWith("SPEED_CAMERA:")) {
            // Any text after the "SPEED_CAMERA:" prefix is not spoken.
            speak(context.getString(R.string.voice_speed_camera_warning_no_limit));
            return;
        }

        speak(sentence);
    }

    /**
     * Called on every GPX progress update.
     *
     * <p>Does nothing while voice is disabled or the engine isn't ready.
     * Announces the next instruction once per zone (far, medium, now);
     * destination instructions are left to {@link #announceArrival()}.
     *
     * @param result   the current progress result
     * @param speedMs  current speed in metres/second
     */
    public void onProgressUpdate(GpxProgressTracker.GpxProgressResult result, float speedMs) {
        if (!enabled) return;
        if (!ttsReady) return;
        lastSpeedMs = speedMs;

        // Clearing here lets the first instruction after a gap be announced fresh, with no
        // leftover "then" skip.
        if (!result.isActive || result.nextInstructionName == null || result.nextInstructionName.isEmpty()) {
            // No active instruction — clear announcement state.
            lastSpokenInstruction = "";
            lastSpokenZone = -1;
            lastSpokenInstructionKey = "";
            preAnnouncedSecondInstruction = "";
            return;
        }

        String instruction = result.nextInstructionName;
        // Destination names return without touching zone state; the arrival prompt comes from
        // announceArrival().
        if ("destination".equals(instruction) || "finish".equals(instruction)
                || "Route Destination".equals(instruction)) {
            return;
        }

        // "now" is tested first, so it wins over the distance zones whatever the speed.
        double distM = result.distToNextInstructionKm * 1000.0;
        double nowThresholdM = getNowThreshold(speedMs);
        int zone;
        if (distM <= nowThresholdM) zone = 3;        // "now"
        else if (result.distToNextInstructionKm < DISTANCE_ZONE_KM) zone = 1;  // "medium"
        else zone = 0;                               // "far"

        // Identity-based reset: track the current next-instruction by
        // "name@lat,lon" of its target node when a position is attached, or
        // just the name when not. When the identity changes, reset the zone
        // state so the new instruction can be announced fresh.
        String currentKey = instructionIdentityKey(instruction, result);
        // Two consecutive instructions with the same name, e.g. two "left" turns at different
        // nodes, have different keys. The second one gets its own far/medium/now cycle instead of
        // being treated as already spoken.
        if (!currentKey.equals(lastSpokenInstructionKey)) {
            lastSpokenInstructionKey = currentKey;
            lastSpokenInstruction = "";
            lastSpokenZone = -1;
        }

        boolean sameAsLast = instruction.equals(lastSpokenInstruction);
        // Zones are 0, 1 and 3, so a repeat is allowed only on moving to a closer zone. Drifting
        // back to a farther zone, e.g. jitter across the 1 km line, stays silent. After a reset to
        // -1 every zone counts as closer.
        boolean fell = sameAsLast && zone > lastSpokenZone;

        if (sameAsLast && !fell) return;  // already spoken in this zone

        // Only the medium-zone prompt is skipped. If the chained instruction reaches the "now"
        // zone, it is still spoken.
        if (zone == 1
                && !preAnnouncedSecondInstruction.isEmpty()
                && instruction.equals(preAnnouncedSecondInstruction)) {
            // The previous instruction's medium announcement already chained
            // this one with "then", so skip the separate speech but still
            // advance the zone tracker.
            lastSpokenInstruction = instruction;
            lastSpokenZone = zone;
            return;
        }

        // Suppress far/medium announcements of a new instruction shortly after a "now".
        if (!sameAsLast && zone < 3
                && lastNowSpokenAtMs > 0L
                && System.currentTimeMillis() - lastNowSpokenAtMs < POST_NOW_QUIET_MS) return;

        String voiceText = formatInstructionForVoice(instruction);
        // Second instruction chained into this announcement, if any.
        String consumedSecond = null;

        if (zone == 3) {
            // "Now" — speak the instruction without distance or "then" chain.
            preAnnouncedSecondInstruction = "";
        } else if (zone == 1) { // medium
            // First try exit-with-ref phrasing; null means fall back to
            // generic enrichment.
            String exitGuidance = buildExitGuidanceForVoice(instruction, result);
            String enriched = exitGuidance != null
                    ? exitGuidance
                    : enrichInstruction(voiceText, result);

            // Roundabout exit: replace with the spoken ordinal phrase.
            // Malformed numbers leave the enriched phrasing alone.
            if (instruction != null && instruction.startsWith("Take exit")) {
                // All digits in the instruction are joined, so "Take exit 2" gives 2. A digit
                // string too long for int throws, and the enriched phrase is kept. The ordinal
                // phrase replaces the whole enriched text, including any road, destination and
                // surface parts.
                String exitNumStr = instruction.replaceAll("[^0-9]", "");
                if (!exitNumStr.isEmpty()) {
                    try {
                        int n = Integer.parseInt(exitNumStr);
                        enriched = context.getString(
                                R.string.voice_roundabout_take_exit,
                                ordinalWord(n));
                    } catch (NumberFormatException ignored) {
                        // Fall through — keep `enriched`.
                    }
                }
            }
            String dtvDist = formatDistanceForVoice(result.distToNextInstructionKm);

            // Chain the second instruction only when the following leg is
            // short enough to say both as a single phrase.
            String second = result.secondInstructionName;
            // No chain when the first instruction used exit guidance.
            if (exitGuidance == null
                    && second != null && !second.isEmpty()
                    && !"destination".equals(second)
                    && !"finish".equals(second)
                    && !"Route Destination".equals(second)
                    && result.distBetweenInstructionsKm > 0
                    && result.distBetweenInstructionsKm <= THEN_GAP_KM) {
                // This is reached only when the gap to the second instruction is above 0 and at
                // most 75 m. The second instruction must not be a destination, and no exit
                // guidance may have been used.
                String thenInstruction = formatInstructionForVoice(second);
                voiceText = context.getString(R.string.voice_instruction_with_distance_then,
                        enriched, dtvDist, thenInstruction);
                // This is stored after speaking. When the chained instruction becomes the next
                // one, its separate medium-zone prompt is then skipped.
                consumedSecond = second;
            } else {
                voiceText = context.getString(R.string.voice_instruction_with_distance,
                        enriched, dtvDist);
                consumedSecond = null;
            }
        } else { // far — distance-only callout
            String dtvDist = formatDistanceForVoice(result.distToNextInstructionKm);
            // Any instruction 1 km or more away gets this distance-only callout, once, however far
            // ahead it is.
            voiceText = context.getString(R.string.voice_keep_straight_for_distance, dtvDist);
            // No second instruction consumed in the far zone.
            consumedSecond = null;
        }

        speak(voiceText);
        lastSpokenInstruction = instruction;
        lastSpokenZone = zone;
        if (zone == 3) {
            // "Now": arm the quiet period so far/medium prompts don't fire right behind it.
            lastNowSpokenAtMs = System.currentTimeMillis();
        }
        // A medium prompt without a chain leaves the previous value in place. It is cleared only
        // by a "now" prompt, an inactive result or reset().
        if (consumedSecond != null) {
            preAnnouncedSecondInstruction = consumedSecond;
        }

        // Wearable alert at the "now" moment.
        if (alertManager != null && zone == 3) {
            alertManager.fireNavigationAlert();
        }
        Log.d(TAG, "Spoke: \"" + voiceText + "\" (zone=" + zone + " dist=" + (int) distM + "m)");
    }

    /**
     * Returns the announcement-identity key for an upcoming instruction.
     * Format: "name@lat_e5,lon_e5" using the first upcoming instruction
     * point's coordinates times 1e5, rounded; just the name when there is
     * no upcoming instruction point.
     */
    private static String instructionIdentityKey(String name, GpxProgressTracker.GpxProgressResult r) {
        if (r.upcomingInstructions == null || r.upcomingInstructions.isEmpty()) return name;
        InstructionPoint ip = r.upcomingInstructions.get(0);
        // Coordinates are rounded to 1e-5 degrees, about 1.1 m of latitude, so tiny differences
        // for the same node keep the same key. For example, 48.123456 becomes 4812346.
        long latE5 = Math.round(ip.getLat() * 1e5);
        long lonE5 = Math.round(ip.getLon() * 1e5);
        return name + "@" + latE5 + "," + lonE5;
    }

    /** Speaks the arrival announcement when the destination is reached. */
    public void announceArrival() {
        // Only once per session, and only when voice is on and the engine is ready.
        if (!enabled || !ttsReady || arrivalAnnounced) return;
        arrivalAnnounced = true;
        speak(context.getString(R.string.voice_arrived));
        // The chained-instruction marker is left as is here; reset() clears it.
        lastSpokenInstruction = "";
        lastSpokenZone = -1;
        lastSpokenInstructionKey = "";
    }

    /** Resets internal state so a new navigation session starts fresh. */
    public void reset() {
        lastSpokenInstruction = "";
        lastSpokenZone = -1;
        lastSpokenInstructionKey = "";
        preAnnouncedSecondInstruction = "";
        arrivalAnnounced = false;
    }

    /**
     * The threshold is the distance covered in about 5.04 s (3.6 × 1.4), with a 40 m floor. 20 m/s
     * gives 100.8 m and 10 m/s gives 50.4 m. Anything below about 7.9 m/s, standstill included,
     * gives 40 m.
     */
    private double getNowThreshold(float speedMs) {
        return Math.max(speedMs * 3.6 * 1.4, 40.0);
    }

    private String formatInstructionForVoice(String instruction) {
        if (instruction == null || instruction.isEmpty()) return "";
        switch (instruction) {
            case "left":          return context.getString(R.string.instruction_left);
            case "right":         return context.getString(R.string.instruction_right);
            case "slight left":   return context.getString(R.string.instruction_slight_left);
            case "slight right":  return context.getString(R.string.instruction_slight_right);
            case "sharp left":    return context.getString(R.string.instruction_sharp_left);
            case "sharp right":   return context.getString(R.string.instruction_sharp_right);
            case "u-turn":        return context.getString(R.string.instruction_u_turn);
            case "straight":
            case "keep straight": return context.getString(R.string.instruction_straight);
            case "keep right":    return context.getString(R.string.instruction_keep_right);
            case "keep left":     return context.getString(R.string.instruction_keep_left);
            case "destination":
            case "finish":
            case "Route Destination": return context.getString(R.string.voice_arrived);
            case "exit right":    return context.getString(R.string.instruction_exit_right);
            case "exit left":     return context.getString(R.string.instruction_exit_left);
            default:
                // Unrecognized names, and "Take exit" without digits, are spoken as the straight
                // instruction.
                if (instruction.startsWith("Take exit")) {
                    // Roundabout: pass the exit number to the localized template.
                    try {
                        String numStr = instruction.replaceAll("[^0-9]", "");
                        if (!numStr.isEmpty()) {
                            int n = Integer.parseInt(numStr);
                            return context.getString(R.string.instruction_roundabout, n);
                        }
                    } catch (NumberFormatException ignored) {}
                }
                return context.getString(R.string.instruction_straight);
        }
    }

    /**
     * Enriches a voice instruction with road, destination and surface info.
     */
    private String enrichInstruction(String baseInstruction, GpxProgressTracker.GpxProgressResult result) {
        // "exit right" and "exit left" get no "onto" road phrase. Every other maneuver gets one
        // when a road ref or name exists.
        boolean isOSM = "exit right".equals(result.nextInstructionName)
                || "exit left".equals(result.nextInstructionName);

        String enriched = baseInstruction;

        // Exit instructions get no "onto" road phrase.
        if (!isOSM) {
            // "onto" phrase: combined road ref and name.
            String onto = buildRoadDisplayForVoice(result);
            if (onto != null) {
                enriched = context.getString(R.string.voice_onto_road, enriched, onto);
            }
        }

        // Destination.
        if (result.nextInstructionDestination != null && !result.nextInstructionDestination.isEmpty()) {
            enriched = context.getString(R.string.voice_toward_destination, enriched, result.nextInstructionDestination);
        }

        // Unpaved surface suffix.
        String surface = buildSurfaceLabelForVoice(result);
        if (surface != null) {
            enriched = context.getString(R.string.voice_surface_suffix, enriched, surface);
        }

        return enriched;
    }

    /**
     * Phrases an exit announcement from the junction ref, destination and
     * lane position:
     * <ul>
     *   <li>Ref: "Take exit E75"</li>
     *   <li>No ref: the standalone instruction phrase</li>
     *   <li>Destination adds a "toward ..." part, a lane position adds a
     *       lane suffix.</li>
     * </ul>
     *
     * @param instruction  the maneuver; only "exit right" / "exit left"
     *                     produce guidance
     * @return templated voice phrase, or null when the maneuver isn't an exit
     *         or there's neither a ref, a destination nor a lane position —
     *         caller should fall back to generic enrichment in that case.
     */
    private String buildExitGuidanceForVoice(String instruction,
                                              GpxProgressTracker.GpxProgressResult result) {
        if (!"exit right".equals(instruction) && !"exit left".equals(instruction)) return null;
        boolean hasRef  = result.nextInstructionJunctionRef  != null
                       && !result.nextInstructionJunctionRef.isEmpty();
        boolean hasDest = result.nextInstructionDestination  != null
                       && !result.nextInstructionDestination.isEmpty();
        // Lane-position suffix: which lane to use for this exit.
        String lane = buildLanePositionForVoice(
                result.nextInstructionLaneTurns, instruction);
        // Null sends the caller to enrichInstruction. For exits that adds no "onto" phrase, only
        // destination and surface parts.
        if (!hasRef && !hasDest && lane == null) return null;
        String directed;
        if (hasRef) {
            directed = context.getString(R.string.voice_take_exit, result.nextInstructionJunctionRef);
        } else {
            directed = formatInstructionForVoice(instruction);
        }
        if (hasDest) {
            directed = context.getString(R.string.voice_toward_destination,
                    directed, result.nextInstructionDestination);
        }
        if (lane == null) return directed;
        return context.getString(R.string.voice_exit_with_lane, directed, lane);
    }

    /**
     * Builds a lane-position phrase telling the rider which lane to use for
     * the upcoming maneuver, based on the per-lane direction list.
     *
     * <p>Maneuver direction selects which tokens count as wanted, see
     * {@link #wantedLaneTokensFor(String)}. Lanes are counted from the left
     * for "exit left" and from the right otherwise.
     *
     * @param laneTurns            per-lane directions, left-most first,
     *                             semicolon-separated per lane
     * @param instruction          the maneuver
     * @return localized lane-position phrase, or null when no
     *         matching lanes exist (no lane data, unknown direction,
     *         or a non-contiguous wanted set).
     */
    private String buildLanePositionForVoice(List<String> laneTurns,
                                              String instruction) {
        if (laneTurns == null || laneTurns.isEmpty()) return null;
        String[] wanted = wantedLaneTokensFor(instruction);
        if (wanted.length == 0) return null;

        // Callers here pass only "exit left" or "exit right", so every non-left exit counts lanes
        // from the right.
        boolean leftHand = "exit left".equals(instruction);
        int laneCount = laneTurns.size();
        List<Integer> matchedZeroIdx = new ArrayList<>();
        for (int i = 0; i < laneCount; i++) {
            String s = laneTurns.get(i);
            if (s == null) continue;
            // A lane lists its directions separated by ';'; it matches if
            // ANY of the wanted tokens appears as a discrete direction.
            boolean wantedLane = false;
            // A lane such as "through;slight_right" matches "exit right" because each ';' part is
            // compared on its own, trimmed and case-insensitively.
            for (String token : s.split(";")) {
                String t = token.trim();
                for (String w : wanted) {
                    if (t.equalsIgnoreCase(w)) { wantedLane = true; break; }
                }
                if (wantedLane) break;
            }
            if (wantedLane) matchedZeroIdx.add(i);
        }
        if (matchedZeroIdx.isEmpty()) return null;

        if (matchedZeroIdx.size() == 1) {
            int zeroFromRight = matchedZeroIdx.get(0);
            // For "exit left", count from left = index + 1.
            // Otherwise, count from right = laneCount - index.
            int ordinal = leftHand ? (zeroFromRight + 1) : (laneCount - zeroFromRight);
            return ordinalLanePhrase(ordinal, leftHand);
        }
        // Matches are collected in ascending index order, as isContiguous expects. A split set
        // such as lanes 0 and 2 gives no phrase.
        if (!isContiguous(matchedZeroIdx)) return null;

        // Multi-lane contiguous block: two or three lanes get their own
        // phrase, more fall back to the generic phrase.
        int contiguousCount = matchedZeroIdx.size();
        if (contiguousCount == 2) {
            return context.getString(leftHand
                    ? R.string.voice_lane_two_left
                    : R.string.voice_lane_two_right);
        }
        if (contiguousCount == 3) {
            return context.getString(leftHand
                    ? R.string.voice_lane_three_left
                    : R.string.voice_lane_three_right);
        }
        return context.getString(leftHand
                ? R.string.voice_lane_left_lanes
                : R.string.voice_lane_right_lanes);
    }

    /**
     * Maps a (lane-from-side, exit-direction) pair to a single-lane
     * announcement.
     */
    private String ordinalLanePhrase(int fromSide, boolean leftHand) {
        switch (fromSide) {
            case 1:
                return context.getString(leftHand
                        ? R.string.voice_lane_leftmost
                        : R.string.voice_lane_rightmost);
            case 2:
                return context.getString(leftHand
                        ? R.string.voice_lane_second_from_left
                        : R.string.voice_lane_second_from_right);
            case 3:
                return context.getString(leftHand
                        ? R.string.voice_lane_third_from_left
                        : R.string.voice_lane_third_from_right);
            default:
                // Other positions fall back to the generic phrase.
                return context.getString(leftHand
                        ? R.string.voice_lane_left_lanes
                        : R.string.voice_lane_right_lanes);
        }
    }

    /**
     * Returns whether the lane indices form a consecutive run.
     */
    private static boolean isContiguous(List<Integer> sortedIdx) {
        for (int i = 1; i < sortedIdx.size(); i++) {
            // The comparison is numeric, because the right side is int arithmetic and forces the
            // left Integer to unbox.
            if (sortedIdx.get(i) != sortedIdx.get(i - 1) + 1) return false;
        }
        return true;
    }

    /**
     * Localized ordinal word for a roundabout exit number.
     */
    private String ordinalWord(int n) {
        switch (n) {
            case 1: return context.getString(R.string.voice_ordinal_1);
            case 2: return context.getString(R.string.voice_ordinal_2);
            case 3: return context.getString(R.string.voice_ordinal_3);
            case 4: return context.getString(R.string.voice_ordinal_4);
            case 5: return context.getString(R.string.voice_ordinal_5);
            case 6: return context.getString(R.string.voice_ordinal_6);
            case 7: return context.getString(R.string.voice_ordinal_7);
            case 8: return context.getString(R.string.voice_ordinal_8);
            case 9: return context.getString(R.string.voice_ordinal_9);
            // Beyond 9 the number gets a literal "th" suffix, e.g. 12 gives "12th".
            default: return n + "th";
        }
    }

    /**
     * Returns the lane direction tokens (case-insensitive) that count as
     * "wanted" for the given maneuver. An empty array means lane-position
     * suggestions don't apply.
     */
    private static String[] wantedLaneTokensFor(String instruction) {
        if (instruction == null) return new String[0];
        switch (instruction) {
            case "exit left":
                return new String[]{"slight_left", "left"};
            case "exit right":
                return new String[]{"slight_right", "right"};
            case "left":
                return new String[]{"left", "sharp_left", "slight_left"};
            case "right":
                return new String[]{"right", "sharp_right", "slight_right"};
            case "slight left":
                return new String[]{"slight_left", "left"};
            case "slight right":
                return new String[]{"slight_right", "right"};
            case "sharp left":
                return new String[]{"sharp_left", "left"};
            case "sharp right":
                return new String[]{"sharp_right", "right"};
            default:
                return new String[0];
        }
    }

    /**
     * Road display for the "onto" phrase: ref and name together when both
     * are present, else whichever is present. When neither is present,
     * return null so the caller can skip the phrase entirely.
     */
    private String buildRoadDisplayForVoice(GpxProgressTracker.GpxProgressResult result) {
        boolean hasRef  = result.nextInstructionRoadRef != null && !result.nextInstructionRoadRef.isEmpty();
        boolean hasName = result.nextInstructionRoadName != null && !result.nextInstructionRoadName.isEmpty();
        if (hasRef && hasName) return result.nextInstructionRoadRef + " " + result.nextInstructionRoadName;
        if (hasRef)            return result.nextInstructionRoadRef;
        if (hasName)           return result.nextInstructionRoadName;
        return null;
    }

    /**
     * Surface label for TTS. {@code gradeN} (N=1..5) selects the per-grade
     * template via {@code voice_surface_grade}; any other unpaved value uses
     * {@code voice_surface_unpaved}.
     *
     * <p>Returns null whenever the next instruction is not unpaved.
     */
    private String buildSurfaceLabelForVoice(GpxProgressTracker.GpxProgressResult result) {
        if (!result.nextInstructionUnpaved) return null;
        String t = result.nextInstructionTracktype;
        // Only six-character values such as "grade1".."grade9" are parsed. "grade0",
        // "grade6".."grade9" and "grade10" use the generic unpaved template.
        if (t != null && t.length() == 6 && t.startsWith("grade")) {
            // Only grades 1..5 have a template.
            try {
                int n = Integer.parseInt(t.substring(5));
                if (n >= 1 && n <= 5) {
                    return context.getString(R.string.voice_surface_grade, n);
                }
            } catch (NumberFormatException ignored) {}
        }
        // Any other unpaved value uses the generic template.
        return context.getString(R.string.voice_surface_unpaved);
    }

    /**
     * Formats a km-based distance into a voice-friendly string, respecting the
     * active metric/imperial preferences.
     */
    private String formatDistanceForVoice(double distanceKm) {
        if (UnitUtils.isInitialized() && UnitUtils.getInstance().isMetric()) {
            if (distanceKm < 1.0) {
                // Round to nearest 50 meters with a 50 m floor.
                int meters = (int) Math.round(distanceKm * 1000);
                // Integer arithmetic rounds to the nearest 50, with halves going up. 174 m gives
                // 150 and 175 m gives 200. 10 m gives 0, which is raised to the 50 m floor.
                int rounded = ((meters + 25) / 50) * 50;
                if (rounded < 50) rounded = 50;
                return rounded + " " + context.getString(R.string.voice_meters);
            }
            // In onProgressUpdate only far-zone distances (1 km and over) reach this branch, so
            // the medium prompt always uses meters. For example, 1.25 gives "1.3" and 2.0 gives
            // "2".
            return formatOneDecimal(distanceKm) + " " + context.getString(R.string.voice_kilometers);
        } else {
            double miles = distanceKm * 0.621371;
            if (miles < 0.1) {
                // Sub-tenth of a mile: speak the nearest 50 yards.
                int yards = (int) Math.round(distanceKm * 1093.61);
                int rounded = ((yards + 25) / 50) * 50;
                if (rounded < 50) rounded = 50;
                return rounded + " " + context.getString(R.string.voice_yards);
            }
            return formatOneDecimal(miles) + " " + context.getString(R.string.voice_miles);
        }
    }

    /**
     * Formats a {@code double} to one decimal place, dropping a trailing
     * zero decimal so the result reads as a clean label.
     *
     * <p>Uses the TTS voice locale (cached in {@link #voiceLocale}), not the
     * default locale, so the decimal separator matches the synthesizer's
     * language.
     */
    private String formatOneDecimal(double value) {
        // The separator follows voiceLocale: 1.5 is "1.5" under en-US and "1,5" under de-DE.
        String raw = String.format(voiceLocale, "%.1f", value);
        char decSep = new DecimalFormatSymbols(voiceLocale).getDecimalSeparator();
        // ".0" is stripped only when the character before the final zero is the voice locale's
        // separator. "2.0" gives "2", "2,0" under a comma locale also gives "2", and "2.5" stays.
        // length > 2 keeps at least one integer digit.
        if (raw.length() > 2 && raw.endsWith("0") && raw.charAt(raw.length() - 2) == decSep) {
            return raw.substring(0, raw.length() - 2);
        }
        return raw;
    }

    /**
     * Starts the TextToSpeech engine if voice prompts are enabled.
     */
    public void init() {
        // When voice is disabled this does nothing.
        if (enabled) initTts();
    }

    /**
     * Releases the TextToSpeech engine and drops the alert manager. Safe to
     * call when TTS was never started.
     */
    public void shutdown() {
        shutdownTts();
        alertManager = null;
    }

    private void shutdownTts() {
        if (textToSpeech != null) {
            // Detach the progress listener so a still-draining onDone/onError can't
            // call back on the released engine.
            try { textToSpeech.setOnUtteranceProgressListener(null); } catch (Throwable ignored) {}
            textToSpeech.stop();
            textToSpeech.shutdown();
            textToSpeech = null;
            // Clearing ttsReady makes speak() buffer again and onProgressUpdate return early until
            // a new engine is configured.
            ttsReady = false;
            ttsPlaying = false;
        }
        pendingUtterance = null;
        abandonAudioDucking();
        // Drop queued work before stopping the worker thread.
        if (ttsHandler != null) ttsHandler.removeCallbacksAndMessages(null);
        if (ttsThread != null) {
            ttsThread.quitSafely();
            // Nulling both lets a later initTts start a fresh thread, since a quit looper takes no
            // new posts.
            ttsThread = null;
            ttsHandler = null;
        }
    }
}
