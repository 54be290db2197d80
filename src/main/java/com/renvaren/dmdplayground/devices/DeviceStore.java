package com.renvaren.dmdplayground.devices;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.renvaren.dmdplayground.profile.ProfileManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the paired devices for the active profile as a JSON array in SharedPreferences. The
 * address is the identity key for add, rename and remove, and every save rewrites the whole array
 * from the in-memory list.
 */
public class DeviceStore {

    private static final String TAG = "DeviceStore";
    private static final String PREFS_NAME = "DeviceStore";
    private static final String KEY_DEVICES = "devices";

    public enum DeviceType {
        IPHONE,
        REMOTE_CONTROLLER,
        OBD2,
        CAN_CABLE,
        DMD_TPMS,
        DJI_CAMERA,
        INSTA360_CAMERA,
        GOPRO_CAMERA,
        FUEL_SIMULATOR,
        DMD_POWERBOX
    }

    public static class DeviceEntry {
        public final DeviceType type;
        public final String name;
        public final String address;

        /** Transient connection flag. Not persisted to disk. */
        public boolean connected;

        public DeviceEntry(DeviceType type, String name, String address) {
            this.type = type;
            this.name = name;
            this.address = address;
            this.connected = false;
        }
    }

    private final Context context;
    private final SharedPreferences prefs;
    private final List<DeviceEntry> devices = new ArrayList<>();

    /**
     * Set true if the last {@link #load()} hit a JSON parse error or skipped an entry whose
     * {@code type} string didn't map to a current {@link DeviceType}.
     */
    private boolean lastLoadFailed = false;

    public DeviceStore(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The profile is read at construction. After a profile switch the list stays stale until
        // reloadForActiveProfile runs.
        load();
    }

    private String activeKey() {
        return ProfileManager.getInstance(context).activeKey(KEY_DEVICES);
    }

    /** Re-reads the device list from SharedPreferences under the currently-active profile. */
    public void reloadForActiveProfile() {
        load();
    }

    public List<DeviceEntry> getDevices() {
        // Only the list is copied. The entries are shared, so a change to connected is seen by
        // every holder.
        return new ArrayList<>(devices);
    }

    public void addDevice(DeviceEntry entry) {
        for (DeviceEntry d : devices) {
            // A second entry with a known address is dropped silently and nothing is written.
            if (d.address.equals(entry.address)) return;
        }
        devices.add(entry);
        save();
    }

    public void removeDevice(String address) {
        // Saves even when no entry matched, unlike removeDeviceByName.
        devices.removeIf(d -> d.address.equals(address));
        save();
    }

    public void removeDeviceByName(String name) {
        if (name == null) return;
        // Removes every entry with that name, and writes only if at least one was removed.
        if (devices.removeIf(d -> name.equals(d.name))) save();
    }

    /**
     * Renames an existing device entry in place and persists. The address (the store's identity
     * key) is unchanged — only the user-facing {@link DeviceEntry#name} is replaced.
     *
     * <p>Returns the renamed {@link DeviceEntry} on success, or {@code null} if no entry matches
     * {@code address} or {@code newName} is blank. Passing the same name back returns the
     * unchanged entry without rewriting prefs.
     */
    public DeviceEntry renameDevice(String address, String newName) {
        if (address == null || newName == null) return null;
        String trimmed = newName.trim();
        if (trimmed.isEmpty()) return null;
        for (int i = 0; i < devices.size(); i++) {
            DeviceEntry d = devices.get(i);
            if (!address.equals(d.address)) continue;
            if (trimmed.equals(d.name)) return d;
            // The fields are final, so a rename replaces the entry. Callers holding the old object
            // still see the old name. connected is copied because it is never persisted.
            DeviceEntry renamed = new DeviceEntry(d.type, trimmed, d.address);
            renamed.connected = d.connected;
            devices.set(i, renamed);
            save();
            return renamed;
        }
        return null;
    }

    /**
     * When several devices share a type, this returns the earliest added.
     */
    public DeviceEntry getDeviceByType(DeviceType type) {
        for (DeviceEntry d : devices) {
            if (d.type == type) return d;
        }
        return null;
    }

    public List<DeviceEntry> getDevicesByType(DeviceType type) {
        List<DeviceEntry> result = new ArrayList<>();
        for (DeviceEntry d : devices) {
            if (d.type == type) result.add(d);
        }
        return result;
    }

    public DeviceEntry getDeviceByAddress(String address) {
        if (address == null) return null;
        for (DeviceEntry d : devices) {
            if (address.equals(d.address)) return d;
        }
        return null;
    }

    /**
     * Looks up the first paired device with the given {@link DeviceEntry#name} (regardless of
     * type). Returns {@code null} if no entry matches.
     */
    public DeviceEntry getDeviceByName(String name) {
        if (name == null || name.isEmpty()) return null;
        for (DeviceEntry d : devices) {
            if (name.equals(d.name)) return d;
        }
        return null;
    }

    /**
     * Looks up the remote-controller {@link DeviceEntry} matching the given remote name.
     * Returns {@code null} if no remote with that name has been paired.
     */
    public DeviceEntry getRemoteByName(String name) {
        if (name == null || name.isEmpty()) return null;
        for (DeviceEntry d : devices) {
            if (d.type == DeviceType.REMOTE_CONTROLLER && name.equals(d.name)) return d;
        }
        return null;
    }

    public boolean hasDevice(DeviceType type) {
        return getDeviceByType(type) != null;
    }

    /**
     * True if the most recent {@link #load()} encountered a JSON parse error or had to skip any
     * entry whose {@code type} string didn't resolve to a current {@link DeviceType}.
     */
    public boolean didLastLoadFail() {
        return lastLoadFailed;
    }

    private void save() {
        try {
            JSONArray arr = new JSONArray();
            for (DeviceEntry d : devices) {
                JSONObject obj = new JSONObject();
                // The type is stored by constant name. Renaming a DeviceType constant makes load
                // skip those entries.
                obj.put("type", d.type.name());
                obj.put("name", d.name);
                obj.put("address", d.address);
                arr.put(obj);
            }
            // Once slot 0 saves here, its per-profile key exists and the legacy key is no longer
            // read, though it is not removed.
            prefs.edit().putString(activeKey(), arr.toString()).apply();
        } catch (Exception e) {
            Log.e(TAG, "Failed to persist devices JSON (size=" + devices.size() + ")", e);
        }
    }

    private void load() {
        // The list is cleared first, so any parse failure leaves it empty or partial rather than
        // stale.
        devices.clear();
        lastLoadFailed = false;
        String key = activeKey();
        int activeId = ProfileManager.getInstance(context).getActiveSlotId();
        String defJson = "[]";
        // Slot 0 falls back to the legacy un-profiled key when it has no per-profile entry yet.
        String json = prefs.contains(key)
                ? prefs.getString(key, defJson)
                : (activeId == 0 ? prefs.getString(KEY_DEVICES, defJson) : defJson);
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                // The per-element try keeps one bad entry from discarding the rest. A missing
                // field lands in the second catch, and an unknown type lands in the first.
                try {
                    JSONObject obj = arr.getJSONObject(i);
                    DeviceType type = DeviceType.valueOf(obj.getString("type"));
                    String name = obj.getString("name");
                    String address = obj.getString("address");
                    devices.add(new DeviceEntry(type, name, address));
                } catch (IllegalArgumentException enumEx) {
                    lastLoadFailed = true;
                    Log.w(TAG, "Skipping device entry with unknown type at index " + i
                            + ": " + enumEx.getMessage());
                } catch (Exception elemEx) {
                    lastLoadFailed = true;
                    Log.w(TAG, "Skipping malformed device entry at index " + i
                            + ": " + elemEx.getMessage());
                }
            }
        } catch (Exception e) {
            // The stored value is not an array. The next save overwrites it with the in-memory
            // list, and entries skipped here are then lost from storage.
            lastLoadFailed = true;
            Log.e(TAG, "Failed to parse devices JSON; treating list as empty. raw=" + json, e);
        }
    }
}
