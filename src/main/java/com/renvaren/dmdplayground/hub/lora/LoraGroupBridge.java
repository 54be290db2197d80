/*
 * Connects this app to a separate radio app through Android broadcasts. One dynamically registered
 * receiver takes group positions, radio status and chat from it, and explicit broadcasts to its
 * fixed receiver component send positions, chat and frequency settings back. On the way out,
 * sendGroupData keeps only recent real member positions, caps and rotates them, adds the local
 * user, and sends everything as a JSON string extra. On the way in, group data is filtered by a
 * CRC32 of the active group id, merged into the supplier's member list by LoraDataMerger and
 * handed to the Listener. Each status update refreshes cached radio fields and the liveness clock
 * that maybeReviveLoraService uses to restart the radio service with doubling backoff.
 */
package com.renvaren.dmdplayground.hub.lora;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import com.renvaren.dmdplayground.hub.groups.HubGroupMember;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * LoRa bridge inside DMD2PlayGround: registers a dynamic BroadcastReceiver
 * to get radio data from DMDLora, and broadcasts group/chat data back.
 */
public class LoraGroupBridge {
    private static final String TAG = "DMD2PGLora";

    /** Enables verbose TX/RX logging. */
    private static final boolean DEBUG_VERBOSE = true;

    // Intent actions this app listens for (incoming from DMDLora)
    public static final String ACTION_GROUP_DATA_RECEIVED         = "com.renvaren.dmdlora.GROUP_DATA_RECEIVED";
    public static final String ACTION_STATUS_UPDATE               = "com.renvaren.dmdlora.STATUS_UPDATE";
    public static final String ACTION_CHAT_MESSAGE_RECEIVED       = "com.renvaren.dmdlora.CHAT_MESSAGE_RECEIVED";

    // Intent actions this app broadcasts (outgoing to DMDLora)
    public static final String ACTION_SEND_GROUP_DATA = "com.renvaren.dmdlora.SEND_GROUP_DATA";
    public static final String ACTION_SET_FREQUENCY   = "com.renvaren.dmdlora.SET_FREQUENCY";
    public static final String ACTION_STOP              = "com.renvaren.dmdlora.STOP";
    public static final String ACTION_SEND_CHAT_MESSAGE = "com.renvaren.dmdlora.SEND_CHAT_MESSAGE";

    /**
     * Package and class names used as explicit component targets: every outgoing broadcast names
     * DMDLORA_RECEIVER directly, and the service name is used only by the revive path.
     */
    private static final String DMDLORA_PKG          = "com.renvaren.dmdLora";
    private static final String DMDLORA_RECEIVER     = "com.renvaren.dmdLora.receiver.Dmd2CommandReceiver";
    private static final String DMDLORA_SERVICE      = "com.renvaren.dmdLora.service.LoraService";
    private static final String DMDLORA_ACTION_START = "com.renvaren.dmdlora.START";

    /**
     * Holds the application context, so keeping it here does not keep the calling Activity alive;
     * registration and unregistration both go through it.
     */
    private final Context context;
    /**
     * Replaced by a new instance whenever onResume registers; onDestroy drops it.
     */
    private BroadcastReceiver loraReceiver;
    private Listener listener;

    /**
     * Rotating echo offset. When a group has more eligible echo-riders than
     * {@link #MAX_ECHOED_RIDERS}, each TX picks a different contiguous window
     * into the array so that over many sends every rider eventually gets their
     * position echoed out. Incremented once per capped send.
     */
    private int echoRotation = 0;

    /**
     * One merger instance serves every inbound packet for the bridge's whole lifetime.
     */
    private final LoraDataMerger dataMerger = new LoraDataMerger();
    /**
     * Keeps onResume from registering twice and onPause from unregistering twice.
     */
    private boolean registered = false;

    // ──── Radio status caches (updated by ACTION_STATUS_UPDATE) ────
    private boolean loraConnected = false;      // as reported by the last STATUS_UPDATE
    /**
     * These fields can become null: handleStatusUpdate copies the string extras directly, so an
     * update without firmware or region_desc replaces the empty default with null.
     */
    private String loraFirmware = "";
    private int loraChannel = -1;
    private int loraPower = -1;
    private boolean loraLbt = false;
    private String loraRegionDesc = "";
    private boolean loraOpenMode = false;

    /** Wall-clock time of the last STATUS_UPDATE from DMDLora. 0 = never heard. */
    private volatile long lastStatusUpdateMs = 0L;
    /** First revive check since onResume — starts the silence timer. 0 = not started. */
    private long firstSendMs = 0L;
    /** When we last tried a direct startForegroundService() on DMDLora. */
    private long lastServiceReviveAttemptMs = 0L;
    /** Cumulative count of revive attempts since this instance was created. */
    private volatile int reviveAttempts = 0;
    /** A revive attempt needs two gates to pass:
     *
     *    1. SILENCE  — no STATUS_UPDATE for SERVICE_SILENT_THRESHOLD_MS.
     *    2. BACKOFF  — at least reviveBackoffMs since the last attempt.
     *
     *  The backoff starts at SERVICE_REVIVE_INTERVAL_MS and doubles on
     *  every attempt (capped at MAX_REVIVE_INTERVAL_MS). It is reset to the
     *  base interval when a STATUS_UPDATE reports connected=true. */
    private static final long SERVICE_SILENT_THRESHOLD_MS = 15_000L;
    /**
     * Worked example: the backoff starts at 30 s and is doubled when each attempt is made, giving
     * 60, 120, 240 and 480 s, then 600 s. After that 960 would be clamped, so it stays at 600 s.
     * The gap before the second attempt is therefore already 60 s.
     */
    private static final long SERVICE_REVIVE_INTERVAL_MS  = 30_000L;
    private static final long MAX_REVIVE_INTERVAL_MS      = 600_000L;
    /**
     * This value changes: it doubles in maybeReviveLoraService and drops back to the base value on
     * a connected status update.
     */
    private long reviveBackoffMs = SERVICE_REVIVE_INTERVAL_MS;

    /** True when DMDLora's last STATUS_UPDATE reported enabled=false.
     *  Sending and service revival are skipped while it is set. */
    private volatile boolean loraDisabledByUser = false;

    // ──── Radio health counters from DMDLora's STATUS_UPDATE ────
    // -1 = field hasn't arrived yet.
    private volatile long radioPacketsSent       = -1L;
    /**
     * Each counter is overwritten on every status update, so a field missing from a later update
     * goes back to -1.
     */
    private volatile long radioPacketsReceived   = -1L;
    private volatile long radioWedgeRecoveries   = -1L;
    private volatile long radioCrcFails          = -1L;
    private volatile long radioRelaysSent        = -1L;
    private volatile long radioRelaysSuppressed  = -1L;
    private volatile long radioRxDuplicates      = -1L;
    private volatile long radioRxWrongGroup      = -1L;

    /** Per-send cap on echoed external riders. */
    private static final int MAX_ECHOED_RIDERS = 8;
    /** Eligibility window on outgoing echo-riders — 10 minutes. */
    private static final long ECHO_MAX_AGE_MS = 10L * 60L * 1000L;

    // Inbound callbacks — implemented by the host
    public interface Listener {
        /**
         * Receives the whole merged member list. It is called from onReceive of a receiver
         * registered without a Handler, so it runs on the main thread.
         */
        void onLoraMembersMerged(List<HubGroupMember> merged);
        /**
         * Called after every status update, whether or not any value changed; the new values are
         * read through the getters.
         */
        void onLoraStatusChanged();
        /**
         * Called only when the message is non-null. senderHash falls back to 0 and timestampMs to
         * the receive time when their extras are missing, and senderName may be null.
         */
        void onLoraChatReceived(String senderName, int senderHash, String message, long timestampMs);
    }

    /** Supplier used by the RX side to get the current members cache for merging. */
    public interface MembersSupplier {
        /**
         * Read once for each inbound group packet; a null return is treated as an empty list.
         */
        List<HubGroupMember> getMembers();
    }
    private MembersSupplier membersSupplier;
    /**
     * Local user id, passed to the merger as a 16-bit hash. While it is null the hash passed is 0.
     */
    private String myUserIdForFiltering;

    /**
     * Supplier used by the RX side to filter by group before acceptance.
     * When unset, the receiver accepts every group's packets.
     */
    public interface ActiveGroupIdSupplier {
        String getActiveGroupId(); // may return null if no group is joined
    }
    /**
     * While this is null, inbound packets are accepted whatever their group hash.
     */
    private ActiveGroupIdSupplier activeGroupIdSupplier;

    /**
     * Only the application context is kept, whatever kind of context is passed in.
     */
    public LoraGroupBridge(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Can be set before or after onResume. While it is null, inbound group packets are dropped and
     * status and chat callbacks are skipped.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    // ──────────────────────────────────────────────────────────
    //  Lifecycle — call from Activity.onResume / onPause / onDestroy
    // ──────────────────────────────────────────────────────────

    public void onResume() {
        // Reset the silence timer for the new session. firstSendMs is
        // captured on the first revive check after resume.
        firstSendMs = 0L;
        // A second onResume without an onPause only resets the silence timer above and keeps the
        // existing receiver.
        if (registered) return;
        loraReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // Ignores malformed broadcasts; actions not in the filter fall through the switch
                // and do nothing.
                if (intent == null || intent.getAction() == null) return;
                switch (intent.getAction()) {
                    case ACTION_GROUP_DATA_RECEIVED:
                        handleGroupDataReceived(intent);
                        break;
                    case ACTION_STATUS_UPDATE:
                        handleStatusUpdate(intent);
                        break;
                    case ACTION_CHAT_MESSAGE_RECEIVED:
                        handleChatReceived(intent);
                        break;
                }
            }
        };

        // Must list the same three actions that the switch above handles; an action missing here
        // never reaches onReceive.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_GROUP_DATA_RECEIVED);
        filter.addAction(ACTION_STATUS_UPDATE);
        filter.addAction(ACTION_CHAT_MESSAGE_RECEIVED);
        // Require senders to hold the bridge permission, unless DMDLora is
        // installed without it (then the registration is open).
        String requiredPermission = bridgePermissionOrNull();
        try {
            // The exported flag exists only from API 33. The receiver has to be exported because
            // its broadcasts come from another package.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(loraReceiver, filter,
                        requiredPermission, null, Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(loraReceiver, filter,
                        requiredPermission, null);
            }
            // Set only after registration succeeds, so a failed attempt is tried again on the next
            // onResume.
            registered = true;
            Log.d(TAG, "Receiver registered for actions: "
                    + ACTION_GROUP_DATA_RECEIVED + ", "
                    + ACTION_STATUS_UPDATE + ", "
                    + ACTION_CHAT_MESSAGE_RECEIVED
                    + " (permission=" + (requiredPermission != null ? "required" : "open") + ")");
        } catch (Exception e) {
            Log.e(TAG, "Failed to register LoRa receiver: " + e.getMessage());
        }
    }

    /** Returns the bridge permission name unless DMDLora is installed and
     *  does not hold it, in which case null (no required permission). */
    private String bridgePermissionOrNull() {
        // There are three outcomes. If the radio app is missing or the lookup fails, the
        // permission is required. If it is installed and holds the permission, the permission is
        // required. If it is installed without the permission, null is returned and registration
        // is open.
        int granted;
        try {
            PackageManager pm = context.getPackageManager();
            // Throws when the package is not installed, which lands in the catch and keeps the
            // permission requirement.
            pm.getPackageInfo(DMDLORA_PKG, 0);
            granted = pm.checkPermission(PERMISSION_LORA_BRIDGE, DMDLORA_PKG);
        } catch (Exception ignored) {
            return PERMISSION_LORA_BRIDGE;
        }
        if (granted == PackageManager.PERMISSION_GRANTED) {
            return PERMISSION_LORA_BRIDGE;
        }
        return null;
    }
    /**
     * Permission that broadcasters must hold whenever bridgePermissionOrNull returns it.
     */
    public static final String PERMISSION_LORA_BRIDGE =
            "com.renvaren.dmdlora.permission.LORA_BRIDGE";

    public void onPause() {
        // Does nothing if nothing is registered. The receiver object is kept, but onResume builds
        // a fresh one anyway because registered becomes false.
        if (!registered) return;
        if (loraReceiver != null) {
            try {
                context.unregisterReceiver(loraReceiver);
            } catch (Exception e) {
                Log.w(TAG, "Failed to unregister receiver: " + e.getMessage());
            }
        }
        // Cleared even when unregistering threw, so the next onResume registers again.
        registered = false;
    }

    public void onDestroy() {
        // Unregisters first, so no broadcast can reach the receiver after the listener reference
        // is dropped.
        onPause();
        loraReceiver = null;
        listener = null;
    }

    // ──────────────────────────────────────────────────────────
    //  Outgoing: forward group data to DMDLora for LoRa broadcast
    // ──────────────────────────────────────────────────────────

    /**
     * Build the riders_json payload and send the SEND_GROUP_DATA intent.
     * Filters out: self (added separately below), synthetic members,
     * members without a location, and members whose last known position
     * is older than 10 minutes.
     *
     * If more than MAX_ECHOED_RIDERS qualify, picks a contiguous
     * window that ROTATES on every send — so over many consecutive
     * TX events, different riders get selected.
     *
     * @param groupId      group id sent with the payload
     * @param groupName    optional group name
     * @param members      current group members (cache contents)
     * @param myUserId     local user's ID (filtered out from the echoed riders)
     * @param myDisplayName local user's display name
     * @param myLocation   current local GPS position (null if no fix yet)
     * @param isSharing    whether the local user is sharing location
     * @param needsHelp    help-request flag (status bit 1)
     * @param hasInternet  internet-availability flag (status bit 3)
     */
    public void sendGroupData(String groupId, String groupName,
                              List<HubGroupMember> members,
                              String myUserId, String myDisplayName,
                              Location myLocation, boolean isSharing,
                              boolean needsHelp, boolean hasInternet) {
        // Both ids are required; returning here also skips the revive check.
        if (groupId == null || groupId.isEmpty()) return;
        if (myUserId == null || myUserId.isEmpty()) return;

        // DMDLora was switched off by the user — nothing to send or revive.
        if (loraDisabledByUser) return;

        // Radio not connected: only try to revive the service, skip TX.
        if (!loraConnected) {
            // While disconnected, no JSON is built. Revival is driven only by calls to
            // sendGroupData, either here or after a successful send.
            maybeReviveLoraService();
            return;
        }

        try {
            // A single timestamp is used for the age filter and for every derived timestamp, so
            // all riders in one payload share the same reference time.
            long now = System.currentTimeMillis();

            // Eligible outgoing external riders — only while their
            // last-seen age is within the 10-minute window.
            List<HubGroupMember> eligible = new ArrayList<>();
            if (members != null) {
                for (HubGroupMember m : members) {
                    if (m == null || m.getUserId() == null || m.getUserId().isEmpty()) continue;
                    if (LoraDataMerger.isSyntheticMember(m)) continue;
                    if (!m.hasLocation()) continue;
                    if (m.getUserId().equals(myUserId)) continue; // local included explicitly below
                    long age = m.positionAgeMs(now);
                    // Negative ages and ages above 600,000 ms are both skipped. For example, a
                    // position 11 minutes old gives 660,000 and is excluded.
                    if (age < 0 || age > ECHO_MAX_AGE_MS) continue;
                    eligible.add(m);
                }
            }

            // Cap to MAX_ECHOED_RIDERS with rotation. Window shifts by 1
            // across consecutive sends so over time every eligible
            // rider gets their position echoed.
            List<HubGroupMember> toEcho;
            if (eligible.size() > MAX_ECHOED_RIDERS) {
                int n = eligible.size();
                // Worked example: with 11 eligible riders and echoRotation 13, start = 13 % 11 =
                // 2, so indices 2 to 9 are sent and the next capped send starts at 3. The mask
                // clears the sign bit, so once the counter wraps negative the modulo still gives a
                // valid index.
                int start = (echoRotation++ & 0x7FFFFFFF) % n;
                toEcho = new ArrayList<>(MAX_ECHOED_RIDERS);
                for (int i = 0; i < MAX_ECHOED_RIDERS; i++) {
                    toEcho.add(eligible.get((start + i) % n));
                }
            } else {
                // When 8 or fewer qualify, all are sent and echoRotation is left unchanged.
                toEcho = eligible;
            }

            JSONArray riders = new JSONArray();
            for (HubGroupMember m : toEcho) {
                JSONObject obj = new JSONObject();
                obj.put("user_id", m.getUserId());
                // A null name is sent as an empty string, so the key is always present for echoed
                // riders.
                obj.put("display_name", m.getName() != null ? m.getName() : "");
                obj.put("lat", m.getLatitude());
                obj.put("lon", m.getLongitude());
                // Member speed is stored as text; it is sent as a number, and 0.0 when it cannot
                // be parsed.
                obj.put("speed", parseSpeedKmh(m.getSpeed()));
                // Status byte layout:
                //   bit 0 — is sharing location
                //   bit 1 — needs help SOS
                //   bit 2 — LoRa timed out
                //   bit 3 — has internet
                //   bit 4 — has LoRa
                //   bit 5 — server-relayed
                int memberStatus = 0;
                // Each member flag sets one bit. For example, sharing plus has-internet gives 0x01
                // | 0x08 = 9.
                if (m.isSharingLocation()) memberStatus |= 0x01;
                if (m.isNeedsHelp()) memberStatus |= 0x02;
                if (m.isLoraTimedOut()) memberStatus |= 0x04;
                if (m.isLoraHasInternet()) memberStatus |= 0x08;
                if (m.isLoraHasLora()) memberStatus |= 0x10;
                if (m.isLoraServerRelayed()) memberStatus |= 0x20;
                obj.put("status", memberStatus);
                // Forward the member's current age (not zero); the
                // timestamp is derived from the same age.
                long memberAgeMs = Math.max(0L, m.positionAgeMs(now));
                obj.put("position_age_s", memberAgeMs / 1000L);
                obj.put("timestamp", (now - memberAgeMs) / 1000L);
                riders.put(obj);
            }

            // Add own location when sharing
            if (isSharing && myLocation != null) {
                JSONObject selfObj = new JSONObject();
                selfObj.put("user_id", myUserId);
                // Unlike echoed riders, display_name is left out entirely when it is null.
                if (myDisplayName != null) selfObj.put("display_name", myDisplayName);
                selfObj.put("lat", myLocation.getLatitude());
                selfObj.put("lon", myLocation.getLongitude());
                // Android reports speed in m/s; multiplying by 3.6 gives km/h, so 10 m/s is sent
                // as 36.0.
                selfObj.put("speed", myLocation.hasSpeed() ? (myLocation.getSpeed() * 3.6) : 0.0);
                // Uses the same bit layout as echoed riders; bits 2 and 5 are never set for self.
                // Bit 0 is always set in this branch, and bit 4 reflects the loraConnected value
                // that was checked above.
                int sf = 0;
                if (isSharing) sf |= 0x01;
                if (needsHelp) sf |= 0x02;
                if (hasInternet) sf |= 0x08; // bit 3 — has internet
                if (loraConnected) sf |= 0x10; // bit 4 — has LoRa
                selfObj.put("status", sf);
                // Derive age from the fix's own timestamp. Fallback to 0
                // if Location has no time yet or it lies in the future.
                long lastFixTimeMs = myLocation.getTime();
                // Worked example: a fix taken 12,000 ms before now gives position_age_s 12. A fix
                // time of zero or one in the future is treated as age 0.
                long ageMs = (lastFixTimeMs > 0 && lastFixTimeMs <= now) ? (now - lastFixTimeMs) : 0L;
                selfObj.put("position_age_s", ageMs / 1000L);
                // Absolute timestamp derived from age — same convention
                // as echo-riders.
                selfObj.put("timestamp", (now - ageMs) / 1000L);
                riders.put(selfObj);
            }

            // If there are no fresh riders and no local fix, nothing is broadcast and the revive
            // check after sending is skipped too.
            if (riders.length() == 0) {
                if (DEBUG_VERBOSE) {
                    Log.d(TAG, "TX skipped — empty riders payload (sharing=" + isSharing
                            + ", myLoc=" + (myLocation != null) + ")");
                }
                return;
            }

            Intent intent = new Intent(ACTION_SEND_GROUP_DATA);
            intent.putExtra("group_id", groupId);
            if (groupName != null) intent.putExtra("group_name", groupName);
            intent.putExtra("riders_json", riders.toString());
            intent.putExtra("sender_user_id", myUserId);
            // The explicit component means only that receiver in the radio app gets the intent.
            intent.setComponent(new ComponentName(DMDLORA_PKG, DMDLORA_RECEIVER));
            context.sendBroadcast(intent);
            // Also check whether the service has gone silent.
            maybeReviveLoraService();
            if (DEBUG_VERBOSE) {
                Log.d(TAG, "TX → DMDLora: " + riders.length() + " riders, group=" + groupId
                        + ", sharing=" + isSharing + ", help=" + needsHelp
                        + ", radio=" + (loraConnected ? "up" : (isLoraDisabledByUser() ? "off-by-user" : "down")));
            }
        } catch (JSONException e) {
            Log.e(TAG, "sendGroupData JSON error: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "sendGroupData error: " + e.getMessage());
        }
    }

    /** Send a LoRa chat message via DMDLora. */
    public void sendChatOverLora(String message) {
        // Empty or null messages are dropped; there is no length limit here.
        if (message == null || message.isEmpty()) return;
        Intent intent = new Intent(ACTION_SEND_CHAT_MESSAGE);
        intent.putExtra("message", message);
        intent.setComponent(new ComponentName(DMDLORA_PKG, DMDLORA_RECEIVER));
        try {
            context.sendBroadcast(intent);
        } catch (Exception e) {
            Log.e(TAG, "sendChatOverLora error: " + e.getMessage());
        }
    }

    /** Configure LoRa frequency/power on the external module. */
    public void sendFrequencyConfig(int channel, int powerDbm, boolean lbt, String regionDesc) {
        // Values are forwarded without validation. The cached channel, power and region change
        // only when a later status update reports them.
        Intent intent = new Intent(ACTION_SET_FREQUENCY);
        intent.putExtra("channel", channel);
        intent.putExtra("power", powerDbm);
        intent.putExtra("lbt", lbt);
        if (regionDesc != null) intent.putExtra("region_desc", regionDesc);
        intent.setComponent(new ComponentName(DMDLORA_PKG, DMDLORA_RECEIVER));
        try {
            context.sendBroadcast(intent);
        } catch (Exception e) {
            Log.e(TAG, "sendFrequencyConfig error: " + e.getMessage());
        }
    }

    // ──────────────────────────────────────────────────────────
    //  Incoming: radio data from DMDLora → local mesh merge
    // ──────────────────────────────────────────────────────────

    private void handleGroupDataReceived(Intent intent) {
        String ridersJson = intent.getStringExtra("riders_json");
        // Both checks run before any parsing, so a dropped packet costs no JSON work.
        if (ridersJson == null) {
            Log.d(TAG, "RX dropped — riders_json extra missing");
            return;
        }
        if (listener == null) {
            Log.d(TAG, "RX dropped — listener not yet wired");
            return;
        }

        // Group filter: drop packets whose group hash doesn't match the
        // active group.
        String activeGroupId = activeGroupIdSupplier != null
                ? activeGroupIdSupplier.getActiveGroupId() : null;
        // A packet is dropped only when it carries a hash and a non-empty active group id exists.
        // A missing extra or no active group means the packet is accepted.
        if (intent.hasExtra("group_id_hash")) {
            if (activeGroupId != null && !activeGroupId.isEmpty()) {
                int packetHash = intent.getIntExtra("group_id_hash", 0);
                // Both sides are signed ints built from the same CRC32, so a plain int comparison
                // is enough.
                int localHash = crc32Hash(activeGroupId);
                if (packetHash != localHash) {
                    if (DEBUG_VERBOSE) {
                        Log.d(TAG, "RX dropped — group hash mismatch (packet="
                                + Integer.toHexString(packetHash) + ")");
                    }
                    return;
                }
            }
            // else: we have no active group — accept
        }
        // No hash extra: accept (no group isolation possible)

        try {
            JSONArray riders = new JSONArray(ridersJson);

            if (membersSupplier != null) {
                List<HubGroupMember> current = membersSupplier.getMembers();
                int currentSize = current != null ? current.size() : 0;
                // The local id is shortened to its first 8 characters in the log.
                Log.d(TAG, "RX from DMDLora: " + riders.length() + " riders, current cache="
                        + (current == null ? "null" : currentSize)
                        + ", myUserId=" + (myUserIdForFiltering != null ? myUserIdForFiltering.substring(0, Math.min(8, myUserIdForFiltering.length())) + "..." : "null"));
                // A null cache is replaced by an empty list, so the merger always receives a list.
                if (current == null) current = new ArrayList<>();
                // 16-bit hash of the local user id, passed to the merger;
                // 0 when the local user id is unknown.
                int myUserHash = myUserIdForFiltering != null
                        ? LoraDataMerger.crc16Hash(myUserIdForFiltering)
                        : 0;
                // A null result from the merger is not forwarded to the listener.
                List<HubGroupMember> merged = dataMerger.mergeLoraData(
                        current, riders, myUserHash);
                if (merged != null) {
                    listener.onLoraMembersMerged(merged);
                }
            } else {
                Log.d(TAG, "RX dropped — membersSupplier not set");
            }
        } catch (JSONException e) {
            Log.e(TAG, "handleGroupDataReceived JSON error: " + e.getMessage());
        }
    }

    /** CRC32 of the group id, compared against a packet's group_id_hash. */
    private static int crc32Hash(String s) {
        CRC32 crc = new CRC32();
        crc.update(s.getBytes());
        // The cast keeps the low 32 bits of the unsigned CRC value; for example, 0xFFFFFFFF
        // becomes -1.
        return (int) crc.getValue();
    }

    /**
     * Tries a direct foreground start of DMDLora's LoraService when no
     * STATUS_UPDATE has arrived for SERVICE_SILENT_THRESHOLD_MS (counted
     * from the later of the first check since onResume and the last status
     * update), at most once per reviveBackoffMs. The backoff doubles on
     * each attempt up to MAX_REVIVE_INTERVAL_MS.
     */
    private void maybeReviveLoraService() {
        // When DMDLora is disabled by the user a status silence is expected.
        if (loraDisabledByUser) return;

        long nowMs = System.currentTimeMillis();
        // The clock starts at the first check after resume, so time spent paused is not counted as
        // silence even when lastStatusUpdateMs is old.
        if (firstSendMs == 0) firstSendMs = nowMs;
        // Block 1: still within the silence threshold.
        long silentSinceMs = Math.max(lastStatusUpdateMs, firstSendMs);
        // Worked example: after a resume at t=0 with no status update, checks before 15 s return
        // here. The first attempt fires at 15 s, since lastServiceReviveAttemptMs starts at 0. The
        // next ones come at 75 s or later, then 195 s or later.
        if ((nowMs - silentSinceMs) < SERVICE_SILENT_THRESHOLD_MS) return;
        // Block 2: already tried in the current throttle window.
        if ((nowMs - lastServiceReviveAttemptMs) < reviveBackoffMs) return;

        // The attempt time, counter and backoff are updated before the start call, so a start that
        // throws still counts as an attempt.
        lastServiceReviveAttemptMs = nowMs;
        reviveAttempts++;
        reviveBackoffMs = Math.min(reviveBackoffMs * 2, MAX_REVIVE_INTERVAL_MS);

        try {
            Intent serviceIntent = new Intent(DMDLORA_ACTION_START);
            serviceIntent.setComponent(new ComponentName(DMDLORA_PKG, DMDLORA_SERVICE));
            // Any Throwable from the start, including a refused background start, is logged at
            // debug level only.
            context.startForegroundService(serviceIntent);
            Log.w(TAG, "LoRa service status silent "
                    + ((nowMs - silentSinceMs) / 1000) + "s — direct foreground start attempted");
        } catch (Throwable t) {
            Log.d(TAG, "Direct LoRa service start unavailable: " + t.getMessage());
        }
    }

    private void handleStatusUpdate(Intent intent) {
        // Any STATUS_UPDATE counts as "service is alive" for the
        // maybeReviveLoraService() watchdog.
        lastStatusUpdateMs = System.currentTimeMillis();
        // A missing connected extra reads as false, which stops outgoing sends until a later
        // update reports true.
        loraConnected = intent.getBooleanExtra("connected", false);
        loraFirmware = intent.getStringExtra("firmware");
        loraChannel = intent.getIntExtra("channel", -1);
        loraPower = intent.getIntExtra("power", -1);
        loraLbt = intent.getBooleanExtra("lbt", false);
        loraRegionDesc = intent.getStringExtra("region_desc");
        loraOpenMode = intent.getBooleanExtra("open_mode", false);
        // A missing enabled extra reads as true, which leaves sending and revival allowed.
        boolean enabled = intent.getBooleanExtra("enabled", true);

        // Track the user-facing disable flag.
        loraDisabledByUser = !enabled;

        // Health counters — -1 means "field absent".
        radioPacketsSent      = intent.getLongExtra("packets_sent", -1L);
        radioPacketsReceived  = intent.getLongExtra("packets_received", -1L);
        radioWedgeRecoveries  = intent.getLongExtra("wedge_recoveries", -1L);
        radioCrcFails         = intent.getLongExtra("rx_crc_fails", -1L);
        radioRelaysSent       = intent.getLongExtra("relays_sent", -1L);
        radioRelaysSuppressed = intent.getLongExtra("relays_suppressed", -1L);
        radioRxDuplicates     = intent.getLongExtra("rx_duplicates", -1L);
        radioRxWrongGroup     = intent.getLongExtra("rx_wrong_group", -1L);

        // A connected radio resets the revive backoff to the base interval.
        if (loraConnected) {
            reviveBackoffMs = SERVICE_REVIVE_INTERVAL_MS;
        }

        Log.d(TAG, "STATUS_UPDATE: connected=" + loraConnected
                + " enabled=" + enabled
                + " channel=" + loraChannel
                + " power=" + loraPower
                + " lbt=" + loraLbt
                + " fw=" + loraFirmware
                + " region=" + loraRegionDesc
                + " openMode=" + loraOpenMode);

        // The listener is notified after every field has been updated, so the getters already
        // return the new values.
        if (listener != null) listener.onLoraStatusChanged();
    }

    private void handleChatReceived(Intent intent) {
        String senderName = intent.getStringExtra("sender_name");
        int senderHash = intent.getIntExtra("sender_hash", 0);
        String message = intent.getStringExtra("message");
        // Falls back to the time of receipt when the sender gives no timestamp.
        long timestamp = intent.getLongExtra("timestamp", System.currentTimeMillis());

        Log.d(TAG, "CHAT RX from DMDLora: sender=" + senderName
                + " hash=" + senderHash
                + " msg=" + (message != null ? message.length() + "B" : "null")
                + " ts=" + timestamp);

        // Chat without a message body is dropped; a null sender name is still passed on.
        if (message != null && listener != null) {
            listener.onLoraChatReceived(senderName, senderHash, message, timestamp);
        }
    }

    // ──────────────────────────────────────────────────────────
    //  Helpers
    // ──────────────────────────────────────────────────────────

    public void setMembersSupplier(MembersSupplier supplier, String myUserId) {
        // The supplier and the user id are set together. A null supplier makes inbound packets be
        // dropped after the group filter.
        this.membersSupplier = supplier;
        this.myUserIdForFiltering = myUserId;
    }

    public void setActiveGroupIdSupplier(ActiveGroupIdSupplier supplier) {
        // Passing null turns group filtering off, and every group's packets are accepted.
        this.activeGroupIdSupplier = supplier;
    }

    private double parseSpeedKmh(String speed) {
        // Worked example: " 12.5 " parses to 12.5 after trimming, while "12 km/h" fails to parse
        // and returns 0.0.
        if (speed == null || speed.isEmpty()) return 0.0;
        // Speed is stored as a string; parse it as km/h, 0 on failure
        try {
            return Double.parseDouble(speed.trim());
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    // ──────────────────────────────────────────────────────────
    //  Status getters
    // ──────────────────────────────────────────────────────────

    public boolean isLoraConnected() { return loraConnected; }
    /**
     * These return values cached from the last status update: -1 for ints that were absent,
     * possibly null for strings.
     */
    public String getLoraFirmware() { return loraFirmware; }
    public int getLoraChannel() { return loraChannel; }
    public int getLoraPower() { return loraPower; }
    public boolean isLoraLbt() { return loraLbt; }
    public String getLoraRegionDesc() { return loraRegionDesc; }
    public boolean isLoraOpenMode() { return loraOpenMode; }
    public boolean isLoraDisabledByUser() { return loraDisabledByUser; }

    // Health-counter getters.
    // -1 means "field hasn't arrived".
    public long getRadioPacketsSent() { return radioPacketsSent; }
    /**
     * Each counter returns -1 until an update has carried that field.
     */
    public long getRadioPacketsReceived() { return radioPacketsReceived; }
    public long getRadioWedgeRecoveries() { return radioWedgeRecoveries; }
    public long getRadioCrcFails() { return radioCrcFails; }
    public long getRadioRelaysSent() { return radioRelaysSent; }
    public long getRadioRelaysSuppressed() { return radioRelaysSuppressed; }
    public long getRadioRxDuplicates() { return radioRxDuplicates; }
    public long getRadioRxWrongGroup() { return radioRxWrongGroup; }
    /**
     * Returns 0 until the first status update arrives.
     */
    public long getLastStatusUpdateMs() { return lastStatusUpdateMs; }
    /** Cumulative count of attempts to re-start DMDLora's LoRa service via
     *  startForegroundService since this bridge was created. */
    public int getReviveAttempts() { return reviveAttempts; }
}
