/*
 * Turns one profile slot's local state into a JSON envelope and back. collect reads the slot's
 * identity from ProfileManager and every slot-suffixed pref across the SharedPreferences files
 * into typed {t, v} entries. apply writes an envelope back and removes slot keys it lacks, and
 * contentHash reduces an envelope to a stable digest for comparing content. All of them share the
 * same key rules (slotOf, baseOf) and the same typed value form (encode, canonical, put), so a
 * value keeps its SharedPreferences type and compares equal after a JSON round trip. No state is
 * held between calls; every method re-reads the prefs files.
 */
package com.renvaren.dmdplayground.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One rider profile slot as a portable JSON envelope, and the local side of
 * it: the slot-scoped preference keys ({@code base:pN}, see
 * {@link ProfileManager#keyForSlot(String, int)}) spread over the app's
 * SharedPreferences files, plus the slot's identity (name, vehicle).
 *
 * <p>Envelope:
 * <pre>
 * { slotId, updatedAt, deleted, displayName, vehicleName, photoSig,
 *   prefs: { &lt;prefs file&gt;: { &lt;base key&gt;: { t: "b|i|l|f|s|S", v: value } } } }
 * </pre>
 * The type letters are the catalog's wire types ({@link SettingsCatalog.Setting#type})
 * plus "l" for long values, so a value is written back with the same
 * SharedPreferences type it was read with. The photo itself travels out of
 * band; the envelope only carries its sig.
 */
public final class ProfileBundle {

    private static final String TAG = "ProfileBundle";

    /**
     * Static helpers only, so no instances.
     */
    private ProfileBundle() {}

    /** Result of {@link #apply(Context, JSONObject)}. */
    public static final class ApplyOutcome {
        /** False when the bundle could not be applied (bad slot, write error). */
        public final boolean ok;
        /** Prefs file names whose slot values changed, plus
         *  {@link ProfileManager#SECTION_IDENTITY} when name/vehicle changed. */
        public final Set<String> changedSections;

        ApplyOutcome(boolean ok, Set<String> changedSections) {
            this.ok = ok;
            this.changedSections = changedSections;
        }
    }

    // ─── Local prefs files ───────────────────────────────────────────────

    /**
     * Names of the SharedPreferences files on this device that hold at
     * least one slot-scoped key. Files appear once something writes a
     * scoped key into them, which is why callers re-query this list.
     */
    public static Collection<String> localProfilePrefsFiles(Context ctx) {
        // A TreeSet keeps the names sorted and unique, so callers walk files in a stable order.
        Set<String> out = new TreeSet<>();
        File prefsDir = new File(ctx.getApplicationInfo().dataDir, "shared_prefs");
        // listFiles returns null when the directory is missing or unreadable, which yields the
        // empty set below.
        File[] xml = prefsDir.listFiles((dir, name) -> name.endsWith(".xml"));
        if (xml == null) return out;
        for (File f : xml) {
            String name = f.getName();
            // The stem is the name getSharedPreferences takes, so main.xml is opened as main.
            String stem = name.substring(0, name.length() - ".xml".length());
            // Opening each file loads all of its entries; one key with a valid :pN suffix is
            // enough to list the file, hence the break.
            Map<String, ?> all = ctx.getSharedPreferences(stem, Context.MODE_PRIVATE).getAll();
            for (String key : all.keySet()) {
                if (slotOf(key) >= 0) {
                    out.add(stem);
                    break;
                }
            }
        }
        return out;
    }

    // ─── Collect ─────────────────────────────────────────────────────────

    /**
     * Reads slot {@code slot}'s identity and scoped prefs into an envelope.
     * Files holding no key of this slot are left out.
     */
    public static JSONObject collect(Context ctx, int slot, long updatedAt, String photoSig) {
        JSONObject b = new JSONObject();
        try {
            Profile p = ProfileManager.getInstance(ctx).getProfile(slot);
            b.put("slotId", slot);
            b.put("updatedAt", updatedAt);
            b.put("deleted", false);
            // Null name or vehicle is written as an empty string so the field is always present;
            // apply maps it back to null.
            b.put("displayName", p.getDisplayName() != null ? p.getDisplayName() : "");
            b.put("vehicleName", p.getVehicleName() != null ? p.getVehicleName() : "");
            b.put("photoSig", photoSig != null ? photoSig : "");
            JSONObject prefs = new JSONObject();
            for (String file : localProfilePrefsFiles(ctx)) {
                Map<String, ?> all = ctx.getSharedPreferences(file, Context.MODE_PRIVATE).getAll();
                JSONObject values = new JSONObject();
                for (Map.Entry<String, ?> e : all.entrySet()) {
                    // Keys of other slots and unscoped keys (slotOf -1) are skipped, and the
                    // stored key loses its suffix, so an entry under speed:p2 lands as speed in
                    // the envelope.
                    if (slotOf(e.getKey()) != slot) continue;
                    JSONObject typed = encode(e.getValue());
                    // Values of a type encode doesn't know are dropped rather than failing the
                    // whole envelope.
                    if (typed != null) values.put(baseOf(e.getKey()), typed);
                }
                // Leaving out empty files keeps the envelope in line with contentHash, which skips
                // empty files too.
                if (values.length() > 0) prefs.put(file, values);
            }
            b.put("prefs", prefs);
        } catch (JSONException e) {
            // The partly filled envelope is still returned, so a caller may get one without prefs
            // or identity.
            Log.w(TAG, "collect(" + slot + ") failed: " + e.getMessage());
        }
        return b;
    }

    /** Envelope telling the server that {@code slot} was deleted at {@code deletedAt}. */
    public static JSONObject tombstoneEnvelope(int slot, long deletedAt) {
        // Only slot, flag and time are set; contentHash reads the missing identity fields as empty
        // strings, so every tombstone of a slot hashes alike.
        JSONObject b = new JSONObject();
        try {
            b.put("slotId", slot);
            b.put("deleted", true);
            b.put("updatedAt", deletedAt);
        } catch (JSONException ignored) { }
        return b;
    }

    // ─── Hash ────────────────────────────────────────────────────────────

    /**
     * SHA-256 (lowercase hex) of the bundle content: slot, deleted flag,
     * identity, photo sig and the typed prefs values. {@code updatedAt} and
     * {@code lastKnownServerAt} are left out, so the same content hashes the
     * same whenever it was stamped, and numbers hash the same after a JSON
     * round trip (a float read back as a double, a long as an int).
     */
    public static String contentHash(JSONObject bundle) {
        StringBuilder sb = new StringBuilder();
        // Each opt call falls back to a default, so a missing field hashes like its default value.
        sb.append("slotId=").append(bundle.optInt("slotId", -1)).append('\n');
        sb.append("deleted=").append(bundle.optBoolean("deleted", false)).append('\n');
        // Strings are JSON-quoted so a name holding a newline or '=' cannot run into the next line
        // of the text.
        sb.append("displayName=").append(quote(bundle.optString("displayName", ""))).append('\n');
        sb.append("vehicleName=").append(quote(bundle.optString("vehicleName", ""))).append('\n');
        sb.append("photoSig=").append(quote(bundle.optString("photoSig", ""))).append('\n');
        JSONObject prefs = bundle.optJSONObject("prefs");
        if (prefs != null) {
            // JSONObject key order isn't fixed, so files and keys are sorted to make the text
            // depend only on content.
            for (String file : sortedKeys(prefs)) {
                JSONObject values = prefs.optJSONObject(file);
                // An empty or non-object file entry is skipped, so {file: {}} hashes the same as
                // no entry at all.
                if (values == null || values.length() == 0) continue;
                sb.append("file=").append(quote(file)).append('\n');
                for (String key : sortedKeys(values)) {
                    String c = canonical(values.optJSONObject(key));
                    // Entries canonical can't read add nothing; apply skips them as well, so the
                    // hash covers only values apply would write.
                    if (c == null) continue;
                    sb.append(quote(key)).append('=').append(c).append('\n');
                }
            }
        }
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] dig = md.digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(dig.length * 2);
            // & 0xff turns a negative byte such as -1 into 255, printed as ff, so the 32 digest
            // bytes give 64 hex characters.
            for (byte d : dig) hex.append(String.format("%02x", d & 0xff));
            return hex.toString();
        } catch (Exception e) {
            // SHA-256 is always present on Android; the raw text still compares correctly.
            return sb.toString();
        }
    }

    // ─── Apply ───────────────────────────────────────────────────────────

    /**
     * Makes the local slot match the bundle: identity (name, vehicle; the
     * photo path is kept) and every scoped pref of the slot — values in the
     * bundle are written, scoped keys of the slot the bundle doesn't carry
     * are removed. Writes are committed before returning.
     */
    public static ApplyOutcome apply(Context ctx, JSONObject bundle) {
        Set<String> changed = new LinkedHashSet<>();
        // optInt yields -1 for a missing or non-numeric slotId, which the range check rejects
        // before anything is written.
        int slot = bundle.optInt("slotId", -1);
        if (slot < 0 || slot >= ProfileManager.SLOT_COUNT) return new ApplyOutcome(false, changed);
        try {
            // (1) identity.
            ProfileManager pm = ProfileManager.getInstance(ctx);
            Profile cur = pm.getProfile(slot);
            // Empty strings become null, so a bundle with an empty name matches a profile whose
            // name is unset and no identity write happens.
            String name = emptyToNull(bundle.optString("displayName", ""));
            String vehicle = emptyToNull(bundle.optString("vehicleName", ""));
            if (!eq(name, cur.getDisplayName()) || !eq(vehicle, cur.getVehicleName())) {
                // A fresh Profile holds only the fields set here; the current photo path is
                // carried over so the identity write doesn't drop the photo.
                Profile u = new Profile(slot);
                u.setDisplayName(name);
                u.setVehicleName(vehicle);
                u.setPhotoPath(cur.getPhotoPath());
                pm.saveProfile(u);
                changed.add(ProfileManager.SECTION_IDENTITY);
            }

            // (2) prefs: every file the bundle names plus every local file holding keys of this slot.
            JSONObject prefs = bundle.optJSONObject("prefs");
            // Local files are included so that slot keys in a file the bundle omits are still
            // removed.
            Set<String> files = new TreeSet<>(localProfilePrefsFiles(ctx));
            if (prefs != null) {
                Iterator<String> it = prefs.keys();
                while (it.hasNext()) files.add(it.next());
            }
            boolean ok = true;
            for (String file : files) {
                // With no prefs object, or no entry for this file, values is null and every key of
                // this slot in the file is removed.
                JSONObject values = prefs != null ? prefs.optJSONObject(file) : null;
                SharedPreferences sp = ctx.getSharedPreferences(file, Context.MODE_PRIVATE);
                // The snapshot is taken before any edit and serves both the removal pass and the
                // unchanged-value check.
                Map<String, ?> all = sp.getAll();
                SharedPreferences.Editor ed = sp.edit();
                boolean dirty = false;
                // Scoped keys of this slot that the bundle doesn't carry.
                for (Map.Entry<String, ?> e : all.entrySet()) {
                    if (slotOf(e.getKey()) != slot) continue;
                    // A key is removed only when its base is absent from values and written only
                    // when present, so the two passes never touch the same key.
                    if (values == null || !values.has(baseOf(e.getKey()))) {
                        ed.remove(e.getKey());
                        dirty = true;
                    }
                }
                if (values != null) {
                    Iterator<String> keys = values.keys();
                    while (keys.hasNext()) {
                        String base = keys.next();
                        JSONObject typed = values.optJSONObject(base);
                        String want = canonical(typed);
                        // An entry canonical can't read is skipped, and since its base is present
                        // it was not removed either, so the local value stays as it was.
                        if (want == null) continue;
                        String key = ProfileManager.keyForSlot(base, slot);
                        // Comparing canonical forms leaves equal values alone: a stored Long 5 and
                        // a bundle value {t: l, v: 5} read back as an int both give l:5. A key
                        // missing locally encodes to null and is always written.
                        if (want.equals(canonical(encode(all.get(key))))) continue;
                        put(ed, key, typed);
                        dirty = true;
                    }
                }
                if (dirty) {
                    // A failed commit clears ok but the loop goes on to later files; files already
                    // committed stay written.
                    if (ed.commit()) changed.add(file);
                    else ok = false;
                }
            }
            return new ApplyOutcome(ok, changed);
        } catch (Exception e) {
            // changed still lists the files committed before the exception, since nothing here
            // rolls them back.
            Log.w(TAG, "apply(" + slot + ") failed: " + e.getMessage());
            return new ApplyOutcome(false, changed);
        }
    }

    // ─── Copy / wipe ─────────────────────────────────────────────────────

    /**
     * Replaces slot {@code toSlot}'s scoped prefs with a copy of
     * {@code fromSlot}'s, file by file, keeping each value's type. The
     * profile record is left to the caller.
     */
    public static void copySlotPrefs(Context ctx, int fromSlot, int toSlot) {
        for (String file : localProfilePrefsFiles(ctx)) {
            SharedPreferences sp = ctx.getSharedPreferences(file, Context.MODE_PRIVATE);
            // One snapshot and one editor per file carry both the removal of old toSlot keys and
            // the puts of the copies, applied by a single commit.
            Map<String, ?> all = sp.getAll();
            SharedPreferences.Editor ed = sp.edit();
            // Old toSlot keys are removed so that keys fromSlot lacks don't survive the copy.
            for (String key : all.keySet()) {
                if (slotOf(key) == toSlot) ed.remove(key);
            }
            for (Map.Entry<String, ?> e : all.entrySet()) {
                if (slotOf(e.getKey()) != fromSlot) continue;
                JSONObject typed = encode(e.getValue());
                // Going through encode and put keeps a Long a long and a Float a float under the
                // base key with toSlot's suffix.
                if (typed != null) put(ed, ProfileManager.keyForSlot(baseOf(e.getKey()), toSlot), typed);
            }
            ed.commit();
        }
    }

    /**
     * Clears slot {@code slot} on this device: removes its scoped prefs from
     * every file and resets its profile record (and photo) through
     * {@link ProfileManager#clearProfile(int)}, which notifies the listeners.
     */
    public static void wipeLocalSlot(Context ctx, int slot) {
        // Out-of-range slots return before anything is touched, so clearProfile below only sees
        // valid slots.
        if (slot < 0 || slot >= ProfileManager.SLOT_COUNT) return;
        for (String file : localProfilePrefsFiles(ctx)) {
            SharedPreferences sp = ctx.getSharedPreferences(file, Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = sp.edit();
            boolean dirty = false;
            for (String key : sp.getAll().keySet()) {
                if (slotOf(key) == slot) {
                    ed.remove(key);
                    dirty = true;
                }
            }
            // Only files that lost a key are committed.
            if (dirty) ed.commit();
        }
        // Prefs are cleared first, so when clearProfile notifies listeners the slot's keys are
        // already gone.
        ProfileManager.getInstance(ctx).clearProfile(slot);
    }

    // ─── Internals ───────────────────────────────────────────────────────

    /** Slot of a scoped key (":pN" suffix, N in [0, SLOT_COUNT)), else -1. */
    private static int slotOf(String key) {
        if (key == null) return -1;
        // lastIndexOf takes the final :p, so a base that itself contains :p still parses, e.g.
        // a:pb:p0 gives 0.
        int idx = key.lastIndexOf(":p");
        // A bare :p at the end, with no digit after it, is not a scoped key.
        if (idx < 0 || idx + 2 >= key.length()) return -1;
        int slot = 0;
        for (int i = idx + 2; i < key.length(); i++) {
            char c = key.charAt(i);
            // Any non-digit after :p, as in speed:pX, makes the key unscoped.
            if (c < '0' || c > '9') return -1;
            slot = slot * 10 + (c - '0');
            // Checking the bound after each digit rejects out-of-range slots early and keeps a
            // long digit run from overflowing int.
            if (slot >= ProfileManager.SLOT_COUNT) return -1;
        }
        return slot;
    }

    /** Key without its ":pN" suffix. */
    private static String baseOf(String key) {
        // Callers only pass keys slotOf accepted; for a key without :p, lastIndexOf gives -1 and
        // substring would throw.
        return key.substring(0, key.lastIndexOf(":p"));
    }

    /** Stored pref value → {t, v}; null for a value of no known type. */
    private static JSONObject encode(Object value) {
        if (value == null) return null;
        JSONObject o = new JSONObject();
        try {
            if (value instanceof Boolean) {
                o.put("t", "b").put("v", value);
            } else if (value instanceof Integer) {
                o.put("t", "i").put("v", value);
            } else if (value instanceof Long) {
                o.put("t", "l").put("v", value);
            } else if (value instanceof Float) {
                float f = (Float) value;
                // JSON has no NaN / Infinity, so those travel as text.
                if (Float.isNaN(f) || Float.isInfinite(f)) o.put("t", "f").put("v", Float.toString(f));
                else o.put("t", "f").put("v", value);
            } else if (value instanceof String) {
                o.put("t", "s").put("v", value);
            } else if (value instanceof Set) {
                List<String> items = new ArrayList<>();
                for (Object item : (Set<?>) value) items.add(String.valueOf(item));
                // Items are sorted so the same set always yields the same array, whatever order
                // the stored set iterates in.
                Collections.sort(items);
                o.put("t", "S").put("v", new JSONArray(items));
            } else {
                return null;
            }
        } catch (JSONException e) {
            return null;
        }
        return o;
    }

    /** Normalised text of a typed value; equal for equal values of the same type. */
    private static String canonical(JSONObject typed) {
        // A missing v or unknown t yields null, which callers treat as nothing to write or hash.
        if (typed == null || !typed.has("v")) return null;
        String t = typed.optString("t", "");
        Object v = typed.opt("v");
        switch (t) {
            case "b": return "b:" + typed.optBoolean("v");
            case "i": return "i:" + typed.optInt("v");
            // optInt and optLong accept any number form, so a long that comes back from JSON as an
            // int still matches.
            case "l": return "l:" + typed.optLong("v");
            // Reading through toFloat and printing with Float.toString undoes JSON widening: a
            // float that returns as the double 0.10000000149011612 gives f:0.1, the same as the
            // original 0.1f, and NaN or Infinity sent as text parse back too.
            case "f": return "f:" + Float.toString(toFloat(v));
            case "s": return "s:" + quote(String.valueOf(v));
            case "S": {
                JSONArray arr = typed.optJSONArray("v");
                if (arr == null) return null;
                List<String> items = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) items.add(arr.optString(i));
                // The array is sorted again here, so a bundle whose items come in another order
                // still compares equal.
                Collections.sort(items);
                StringBuilder sb = new StringBuilder("S:");
                for (String s : items) sb.append(quote(s)).append(',');
                return sb.toString();
            }
            default: return null;
        }
    }

    /**
     * Numbers narrow directly, text such as NaN or Infinity is parsed, and anything else becomes
     * 0f.
     */
    private static float toFloat(Object v) {
        if (v instanceof Number) return ((Number) v).floatValue();
        try { return Float.parseFloat(String.valueOf(v)); }
        catch (NumberFormatException e) { return 0f; }
    }

    /** Writes a typed value under {@code key}. */
    private static void put(SharedPreferences.Editor ed, String key, JSONObject typed) {
        // The letter picks the typed setter, mirroring encode, so a value is stored with the type
        // it was read as; an unknown letter writes nothing.
        switch (typed.optString("t", "")) {
            case "b": ed.putBoolean(key, typed.optBoolean("v")); break;
            case "i": ed.putInt(key, typed.optInt("v")); break;
            case "l": ed.putLong(key, typed.optLong("v")); break;
            case "f": ed.putFloat(key, toFloat(typed.opt("v"))); break;
            case "s": ed.putString(key, typed.optString("v")); break;
            case "S": {
                JSONArray arr = typed.optJSONArray("v");
                // A missing array writes an empty set, and duplicate items collapse into one
                // entry.
                Set<String> set = new LinkedHashSet<>();
                if (arr != null) for (int i = 0; i < arr.length(); i++) set.add(arr.optString(i));
                ed.putStringSet(key, set);
                break;
            }
            default: break;
        }
    }

    /**
     * Keys in natural String order, so the hash text doesn't depend on JSONObject iteration order.
     */
    private static List<String> sortedKeys(JSONObject o) {
        List<String> keys = new ArrayList<>();
        Iterator<String> it = o.keys();
        while (it.hasNext()) keys.add(it.next());
        Collections.sort(keys);
        return keys;
    }

    private static String quote(String s) {
        // JSONObject.quote wraps the text in double quotes and escapes quotes, backslashes and
        // control characters.
        return JSONObject.quote(s);
    }

    private static String emptyToNull(String s) {
        // Treats null and empty alike, so the bundle's empty-string defaults map to an unset
        // field.
        return (s == null || s.isEmpty()) ? null : s;
    }

    private static boolean eq(String a, String b) {
        // Null-safe equality: two nulls match, null and a value don't.
        return a == null ? b == null : a.equals(b);
    }
}
