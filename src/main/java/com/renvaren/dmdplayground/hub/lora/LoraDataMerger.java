package com.renvaren.dmdplayground.hub.lora;

import android.util.Log;

import com.renvaren.dmdplayground.hub.groups.HubGroupMember;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Merges LoRa mesh data received from the server into the group members list.
 *
 * <p>Diagnostic counters of the most recent merge are kept in a single {@link MergeResult}
 * instance, available through {@link #getLastResult()}.
 *
 * <p>Synthetic-id convention: non-Hub riders are identified as {@code "lora#"} followed by the
 * 16-bit hash as four uppercase hex digits. See {@link #isSyntheticMember(HubGroupMember)} and
 * {@link #wireHashFor(HubGroupMember)} for helpers that centralise ID parsing.
 */
public class LoraDataMerger {

    private static final String TAG = "DMD2PGLora";

    /**
     * Prefix used for synthetic ids assigned to non-Hub riders. Followed by the 16-bit
     * user id hash formatted as four uppercase hex digits.
     */
    public static final String SYNTHETIC_ID_PREFIX = "lora#";

    /**
     * True if the member is a synthetic rider created from LoRa mesh data (no registered
     * Hub identity). Non-null guard is built in.
     */
    public static boolean isSyntheticMember(HubGroupMember member) {
        return member != null && member.getUserId() != null
                && member.getUserId().startsWith(SYNTHETIC_ID_PREFIX);
    }

    /**
     * Resolve the 16-bit hash used on the wire for a given member.
     *
     * <ul>
     *   <li>Synthetic members ({@code "lora#XXXX"}): parse the hex tail and return it
     *       ({@code -1} if it is not valid hex).</li>
     *   <li>Hub-registered members: CRC-16 of the userId (see {@link #crc16Hash(String)}).</li>
     *   <li>Null member or null / empty userId: returns {@code -1}.</li>
     * </ul>
     */
    public static int wireHashFor(HubGroupMember member) {
        if (member == null || member.getUserId() == null || member.getUserId().isEmpty()) {
            return -1;
        }
        if (isSyntheticMember(member)) {
            try {
                String hex = member.getUserId().substring(SYNTHETIC_ID_PREFIX.length());
                // The mask keeps only 16 bits, so "lora#12345" gives 0x2345. An empty tail, or one
                // too long for an int, throws and returns -1.
                return Integer.parseInt(hex, 16) & 0xFFFF;
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return crc16Hash(member.getUserId());
    }

    public static class MergeResult {
        public int merged;
        public int created;
        public int skippedStale;
        public int skippedNoMatch;
        public int skippedSelf;
    }

    /**
     * A single instance is reused, so a reference from getLastResult shows the counts of whichever
     * merge ran last.
     */
    private final MergeResult lastResult = new MergeResult();

    // Scratch flag set by mergeRider() when it rejects an update as stale (result == null
    // with an existing match).
    private boolean mergeRiderWasStale = false;

    // How much fresher a non-direct packet must be than a live direct one to replace it.
    private static final long ECHO_OVER_DIRECT_ADVANTAGE_MS = 30000L;

    // How recently a direct LoRa packet must have been received for a rider to be
    // considered "actively in-range". Once exceeded, non-direct (server-relayed) updates
    // can override the direct one again.
    private static final long DIRECT_FEED_LIVE_MS = 30000L;

    /**
     * Merge rider list from the server into the current group member list.
     * Updates existing members (matched by callsign hash) and creates synthetic members for unknown callsigns.
     *
     * @return A copy of the member list with LoRa updates applied, or {@code null} if the rider
     *         list is null or empty
     */
    public List<HubGroupMember> mergeLoraData(List<HubGroupMember> currentMembers,
                                               JSONArray riderList, int myCallsignHash) {
        // Counters are reset before the early return, so an empty rider list leaves all counts at
        // zero.
        lastResult.merged = 0;
        lastResult.created = 0;
        lastResult.skippedStale = 0;
        lastResult.skippedSelf = 0;
        lastResult.skippedNoMatch = 0;

        // Returns null rather than an empty list, so callers can tell that nothing was received.
        if (riderList == null || riderList.length() == 0) return null;

        if (currentMembers == null) currentMembers = new ArrayList<>();

        // mergeRider changes matched members in place, so it works on per-member copies. Null
        // entries are kept in their positions and skipped during matching.
        List<HubGroupMember> memberList = new ArrayList<>(currentMembers.size() + 4);
        for (HubGroupMember m : currentMembers) {
            memberList.add(m != null ? new HubGroupMember(m) : null);
        }
        for (int i = 0; i < riderList.length(); i++) {
            try {
                JSONObject riderJson = riderList.getJSONObject(i);
                // Riders with the caller's own hash are skipped before any matching, so the local
                // user is never merged or created as a synthetic rider.
                if (riderJson.getInt("user_id_hash") == myCallsignHash) {
                    lastResult.skippedSelf++;
                    continue;
                }
                // A null result is ambiguous, so the stale flag decides between counting it as
                // stale and trying to create a synthetic member.
                HubGroupMember updated = mergeRider(memberList, riderJson);
                if (updated != null) {
                    lastResult.merged++;
                } else if (mergeRiderWasStale) {
                    lastResult.skippedStale++;
                } else {
                    HubGroupMember newMember = createSyntheticMember(riderJson);
                    if (newMember != null) {
                        memberList.add(newMember);
                        lastResult.created++;
                    } else {
                        lastResult.skippedNoMatch++;
                    }
                }
            } catch (JSONException e) {
                // A rider missing a required field is logged and skipped, and it is counted in
                // none of the result counters.
                Log.e(TAG, "[Merger] error merging rider " + i + ": " + e.getMessage(), e);
            }
        }

        Log.d(TAG, "[Merger] mergeLoraData — received=" + riderList.length() + " merged=" + lastResult.merged + " created=" + lastResult.created + " skippedStale=" + lastResult.skippedStale + " skippedNoMatch=" + lastResult.skippedNoMatch + " skippedSelf=" + lastResult.skippedSelf + " memberCount=" + memberList.size());
        return memberList;
    }

    /**
     * Get the result of the last mergeLoraData call.
     */
    public MergeResult getLastResult() {
        return lastResult;
    }

    /**
     * Merge a single rider's data into an existing group member. Matches by callsign hash.
     * Updates
     * position and status flags, including the loraTimedOut flag.
     *
     * @return The updated member, or {@code null} if no match or if the payload was rejected
     *         as stale (in which case {@link #mergeRiderWasStale} is set to {@code true} for
     *         the benefit of the caller).
     */
    private HubGroupMember mergeRider(List<HubGroupMember> members, JSONObject rider) throws JSONException {
        // Reset on every call so the flag describes only the rider being merged now.
        mergeRiderWasStale = false;

        int callsignHash = rider.getInt("user_id_hash");

        // Parse common wire fields up-front; none of them depend on the matched member.
        double lat = rider.getDouble("lat");
        double lng = rider.getDouble("lon");
        double speed = rider.getDouble("speed");

        int status = rider.getInt("status");
        // Status bits from low to high are sharing, needs help, paused, internet, LoRa and
        // server-relayed. Higher bits are ignored.
        boolean sharing = (status & 0x01) != 0;
        boolean needsHelp = (status & 0x02) != 0;
        boolean paused = (status & 0x04) != 0;
        boolean hasInternet = (status & 0x08) != 0;
        boolean hasLora = (status & 0x10) != 0;
        boolean serverRelayed = (status & 0x20) != 0;

        // Wall-clock reference for relative-age conversion. Captured once per packet.
        long now = System.currentTimeMillis();

        // Convert position age to absolute epoch ms. Prefer the relative `position_age_s`;
        // otherwise fall back to the absolute `timestamp` field (seconds), clamped to now.
        long ageMs;
        if (rider.has("position_age_s")) {
            // A negative relative age is clamped to 0, so the snapshot is never later than now.
            ageMs = Math.max(0L, rider.optLong("position_age_s", 0L) * 1000L);
        } else {
            long episodeTimestampMs = rider.optLong("timestamp", 0L) * 1000L;
            // A missing or zero timestamp gives age 0, so the packet counts as fresh. A timestamp
            // ahead of the local clock is also clamped to age 0.
            ageMs = episodeTimestampMs > 0 ? Math.max(0L, now - episodeTimestampMs) : 0L;
        }
        // For example, now = 1,000,000 and an age of 12 s give a snapshot epoch of 988,000.
        long snapshotEpochMs = now - ageMs;

        // Did the rider hear this position directly over its own LoRa radio?
        boolean directPacket = rider.optBoolean("direct", false);

        for (HubGroupMember member : members) {
            if (member == null) continue;
            // Only the first member whose wire hash matches is updated. Any later member with the
            // same 16-bit hash is never reached.
            if (wireHashFor(member) != callsignHash) continue;

            // Staleness guard: an update is only accepted if it is newer than the stored
            // position, with rules depending on whether the packets were heard directly.
            long STALE_SLOP_MS = 2000L;
            long storedEpochMs = member.getPositionEpochMs();
            // A stored epoch of 0 means no position yet, so any update is accepted whatever its
            // age.
            if (storedEpochMs > 0) {
                if (directPacket) {
                    // Direct (rider-heard) packet — tolerate ordering noise of up to 2 s.
                    if (snapshotEpochMs <= storedEpochMs - STALE_SLOP_MS) {
                        mergeRiderWasStale = true;
                        return null;
                    }
                } else if (member.isLoraPositionDirect() && member.isFromLora()
                        && (now - member.getLastUpdateMillis() < DIRECT_FEED_LIVE_MS)) {
                    // A recently received direct position wins over a non-direct packet
                    // unless the non-direct one is more than 30 s fresher.
                    if (snapshotEpochMs <= storedEpochMs + ECHO_OVER_DIRECT_ADVANTAGE_MS) {
                        mergeRiderWasStale = true;
                        return null;
                    }
                } else {
                    // Equal timestamps are rejected, so a repeated packet does not refresh the
                    // member.
                    if (snapshotEpochMs <= storedEpochMs) {
                        mergeRiderWasStale = true;
                        return null;
                    }
                }
            }

            // Update fields from LoRa mesh data
            member.setLatitude(lat);
            member.setLongitude(lng);
            // Locale.US keeps a dot as the decimal separator whatever the device locale.
            member.setSpeed(String.format(Locale.US, "%.1f", speed));
            member.setSharingLocation(sharing);
            member.setNeedsHelp(needsHelp);
            member.setLoraHasInternet(hasInternet);
            member.setLoraHasLora(hasLora);
            member.setLoraServerRelayed(serverRelayed);
            // The paused status bit is what drives the loraTimedOut flag.
            member.setLoraTimedOut(paused);
            member.setPositionEpochMs(snapshotEpochMs);
            member.setLoraPositionDirect(directPacket);
            member.setLoraPacketTimestamp(snapshotEpochMs);
            // lastUpdateMillis marks when this phone RECEIVED the packet (local clock).
            member.setLastUpdateMillis(now);
            member.setLastUpdateSource(HubGroupMember.UpdateSource.LORA);
            return member;
        }
        return null;
    }

    /**
     * Create a synthetic rider entry from LoRa mesh data for a callsign not in the Hub group.
     * Returns {@code null} if the rider is not sharing its location.
     */
    private HubGroupMember createSyntheticMember(JSONObject rider) throws JSONException {
        int callsignHash = rider.getInt("user_id_hash");
        int status = rider.optInt("status", 0);
        boolean sharing = (status & 0x01) != 0;
        // A rider that is not sharing its location is not created, and the caller counts it as
        // skippedNoMatch.
        if (!sharing) return null;

        boolean needsHelp = (status & 0x02) != 0;
        boolean paused = (status & 0x04) != 0;
        boolean hasInternet = (status & 0x08) != 0;
        boolean hasLora = (status & 0x10) != 0;
        boolean serverRelayed = (status & 0x20) != 0;

        // Same two-path conversion as regular merge: relative-age preferred, absolute
        // timestamp fallback.
        long now = System.currentTimeMillis();
        long ageMs;
        if (rider.has("position_age_s")) {
            ageMs = Math.max(0L, rider.optLong("position_age_s", 0L) * 1000L);
        } else {
            long episodeTimestampMs = rider.optLong("timestamp", 0L) * 1000L;
            ageMs = episodeTimestampMs > 0 ? Math.max(0L, now - episodeTimestampMs) : 0L;
        }
        long snapshotEpochMs = now - ageMs;
        boolean directPacket = rider.optBoolean("direct", false);

        // The mask maps negative hashes into 0..0xFFFF, so -1 becomes "FFFF". wireHashFor parses
        // this tail back to the same value.
        String hashHex = String.format(Locale.US, "%04X", callsignHash & 0xFFFF);

        HubGroupMember member = new HubGroupMember();
        member.setId(SYNTHETIC_ID_PREFIX + hashHex);
        member.setUserId(SYNTHETIC_ID_PREFIX + hashHex);
        member.setName("Rider " + hashHex);
        member.setRole("member");
        member.setActive(true);
        member.setLatitude(rider.getDouble("lat"));
        member.setLongitude(rider.getDouble("lon"));
        member.setSpeed(String.format(Locale.US, "%.1f", rider.optDouble("speed", 0)));
        member.setSharingLocation(true);
        member.setNeedsHelp(needsHelp);
        member.setLoraHasInternet(hasInternet);
        member.setLoraHasLora(hasLora);
        member.setLoraServerRelayed(serverRelayed);
        member.setLoraTimedOut(paused);
        member.setPositionEpochMs(snapshotEpochMs);
        member.setLoraPositionDirect(directPacket);
        member.setLoraPacketTimestamp(snapshotEpochMs);
        // Anchor display/timeout to local receive time (see comment in mergeRider).
        member.setLastUpdateMillis(now);
        member.setLastUpdateSource(HubGroupMember.UpdateSource.LORA);
        return member;
    }

    /**
     * Compute CRC-16/CCITT-FALSE hash of a string:
     * polynomial 0x1021, init 0xFFFF, no reflection, no final XOR. Check value: "123456789" → 0x29B1.
     * Returns 0 for a null string.
     */
    public static int crc16Hash(String str) {
        if (str == null) return 0;
        byte[] bytes = str.getBytes();
        int crc = 0xFFFF;
        for (byte b : bytes) {
            // Each byte enters the top 8 bits of the 16-bit register before the eight shift steps.
            crc ^= (b & 0xFF) << 8;
            for (int j = 0; j < 8; j++) {
                if ((crc & 0x8000) != 0) {
                    crc = (crc << 1) ^ 0x1021;
                } else {
                    crc <<= 1;
                }
                // Java ints do not wrap at 16 bits, so the mask drops the bit shifted out above
                // bit 15.
                crc &= 0xFFFF;
            }
        }
        return crc;
    }
}
