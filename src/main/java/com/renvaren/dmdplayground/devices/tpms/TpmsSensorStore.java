package com.renvaren.dmdplayground.devices.tpms;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.renvaren.dmdplayground.profile.ProfileManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Paired TPMS sensor store.
 *
 * Storage: SharedPreferences file {@value #PREFS_NAME}, key {@value #KEY_SENSORS}
 * namespaced for the active profile. Value is a JSON array; each entry is an
 * object {@code {"id": "...", "label": "...", "address": "..."}}.
 *
 * The parsed list is cached and only rebuilt when the stored string changes,
 * so {@link #getLabel(String)} and {@link #isPaired(String)} don't parse JSON
 * on every call.
 */
public final class TpmsSensorStore {

    private static final String TAG = "TpmsSensorStore";
    private static final String PREFS_NAME = "tpms_sensors";
    /** Base key; namespaced per profile, and read un-namespaced as a fallback on slot 0. */
    private static final String KEY_SENSORS = "paired";

    /**
     * raw is null, so an empty store keeps returning this instance without parsing.
     */
    private static final Snapshot EMPTY = new Snapshot(null, Collections.emptyList(), Collections.emptyMap());

    /** Last parsed paired-set JSON plus an id→label index. */
    private volatile Snapshot snapshot = EMPTY;
    private final Context context;
    private final SharedPreferences prefs;

    public TpmsSensorStore(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Returns the cached snapshot, re-parsing only when the stored JSON differs from it. */
    private Snapshot snapshot() {
        // Every call still reads prefs and the active profile; only the JSON parse is cached. A
        // profile switch yields different raw text and forces a reparse.
        String raw = readPaired();
        Snapshot current = this.snapshot;
        if (raw == null) {
            // The key was removed, e.g. by clearAll(), so drop the cached list.
            if (current.raw != null) return this.snapshot = EMPTY;
        } else if (!raw.equals(current.raw)) {
            List<Paired> list = new ArrayList<>();
            Map<String, String> labels = new HashMap<>();
            try {
                JSONArray array = new JSONArray(raw);
                for (int i = 0; i < array.length(); i++) {
                    try {
                        JSONObject o = array.getJSONObject(i);
                        // An entry without "id" throws and is skipped; label and address default
                        // to "".
                        Paired p = new Paired(o.getString("id"), o.optString("label", ""),
                                o.optString("address", ""));
                        list.add(p);
                        // With duplicate ids the first label wins for getLabel/isPaired, while
                        // entries keeps every duplicate.
                        if (!labels.containsKey(p.id)) {
                            labels.put(p.id, p.label == null ? "" : p.label);
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "Skipping malformed paired-sensor entry at index " + i + ": " + e.getMessage());
                    }
                }
            } catch (Exception e) {
                // Whatever parsed before the error is kept. The bad raw string is cached too, so
                // it isn't reparsed until the stored text changes.
                Log.e(TAG, "Failed to parse paired-sensor JSON; keeping " + list.size() + " salvaged entries. raw=" + raw, e);
            }
            // Two threads may parse the same text at once; both produce equal snapshots, and the
            // last write wins.
            return this.snapshot = new Snapshot(raw, list, labels);
        }
        return current;
    }

    /** Copies of all paired entries in stored order. */
    public List<Paired> getAll() {
        List<Paired> entries = snapshot().entries;
        List<Paired> out = new ArrayList<>(entries.size());
        // Copies, because Paired.label and address are mutable; callers such as rename() change
        // the copies, never the cached snapshot.
        for (Paired p : entries) out.add(new Paired(p.id, p.label, p.address));
        return out;
    }

    /** Label of a paired sensor, or null if {@code id} isn't paired. */
    public String getLabel(String id) {
        if (id == null) return null;
        return snapshot().labels.get(id);
    }

    public boolean isPaired(String id) {
        if (id == null) return false;
        return snapshot().labels.containsKey(id);
    }

    /** Append a sensor to the paired list; does nothing if {@code id} is already paired. */
    public void add(String id, String label, String address) {
        if (id == null) return;
        List<Paired> all = getAll();
        Iterator<Paired> it = all.iterator();
        while (it.hasNext()) {
            if (id.equals(it.next().id)) return;
        }
        all.add(new Paired(id, label == null ? "" : label, address == null ? "" : address));
        // Always writes the namespaced key, even when the list came from the base key on slot 0.
        // From then on the namespaced key shadows the base key.
        save(all);
    }

    /** Remove the first entry with {@code id}. */
    public void remove(String id) {
        if (id == null) return;
        List<Paired> all = getAll();
        for (int i = 0; i < all.size(); i++) {
            if (id.equals(all.get(i).id)) {
                all.remove(i);
                save(all);
                return;
            }
        }
    }

    /** Change the label of the first entry with {@code id}. */
    public void rename(String id, String newLabel) {
        if (id == null) return;
        List<Paired> all = getAll();
        for (Paired p : all) {
            if (id.equals(p.id)) {
                // Only the first entry with this id is renamed; a duplicate further down keeps its
                // old label.
                p.label = newLabel == null ? "" : newLabel;
                save(all);
                return;
            }
        }
    }

    /** Drop the paired list of the active profile (and the un-namespaced key on slot 0). */
    public void clearAll() {
        SharedPreferences.Editor editor = prefs.edit().remove(pk(KEY_SENSORS));
        // On slot 0 the base key must go too, or readPaired() would fall back to it and the old
        // pairs would reappear.
        if (isSlotZero()) editor.remove(KEY_SENSORS);
        // apply() updates the in-memory prefs at once, so the next snapshot() already sees the
        // list as empty.
        editor.apply();
    }

    /** Profile-namespaced preference key. */
    private String pk(String key) {
        return ProfileManager.getInstance(context).activeKey(key);
    }

    private boolean isSlotZero() {
        return ProfileManager.getInstance(context).getActiveSlotId() == 0;
    }

    /** Raw paired JSON: namespaced key first, then the base key on slot 0. */
    private String readPaired() {
        String key = pk(KEY_SENSORS);
        // The presence of the namespaced key, not its value, decides that the base key is never
        // consulted.
        if (prefs.contains(key)) return prefs.getString(key, null);
        if (isSlotZero() && prefs.contains(KEY_SENSORS)) return prefs.getString(KEY_SENSORS, null);
        return null;
    }

    private void save(List<Paired> list) {
        try {
            JSONArray array = new JSONArray();
            for (Paired p : list) {
                JSONObject o = new JSONObject();
                o.put("id", p.id);
                o.put("label", p.label);
                o.put("address", p.address);
                array.put(o);
            }
            prefs.edit().putString(pk(KEY_SENSORS), array.toString()).apply();
        } catch (Exception e) {
            // On failure nothing is written and the previously stored list stays in effect.
            Log.e(TAG, "Failed to persist paired-sensor JSON (size=" + (list != null ? list.size() : 0) + ")", e);
        }
    }

    private static final class Snapshot {
        final String raw;
        final List<Paired> entries;
        final Map<String, String> labels;

        Snapshot(String raw, List<Paired> entries, Map<String, String> labels) {
            this.raw = raw;
            this.entries = entries;
            this.labels = labels;
        }
    }

    /**
     * label and address are mutable; getAll() hands out copies so changes reach storage only
     * through save().
     */
    public static final class Paired {
        public final String id;
        public String label;
        public String address;

        public Paired(String id, String label, String address) {
            this.id = id;
            this.label = label;
            this.address = address;
        }
    }
}
