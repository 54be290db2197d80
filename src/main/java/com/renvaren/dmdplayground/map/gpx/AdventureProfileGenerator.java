/*
 * Turns a JSON set of route preferences into the text of a BRouter routing profile and saves it as
 * a .brf file in the app's external files folder. generate hashes the exact JSON text and, if a
 * file with that name already exists, returns the name at once. Otherwise it parses the JSON,
 * passes it to buildProfileText and writes the result. buildProfileText derives ranks, weights,
 * speed caps and penalty numbers from the order of the option lists and from the paved preference,
 * then fills them into a fixed profile with global, way and node sections. The helpers turn ranks
 * into cost penalties through speedPenalty and look up nominal speeds for road classes, track
 * grades and smoothness values.
 */
package com.renvaren.dmdplayground.map.gpx;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Generates a BRouter .brf profile from an adventure options JSON string and
 * writes it to {externalFilesDir}/profiles/. The returned name has the form
 * "adventure-<hash>".
 */
public class AdventureProfileGenerator {

    /**
     * Numerator for the scenic penalty caps: dividing it by scenicDivisor gives the town cap, for
     * example round(37.8 / 5) = 8 at the default divisor. speedPenalty uses the same number.
     */
    private static final double KAPPA = 37.8;
    private static final String TAG = "AdventureProfile";

    /**
     * Generate a custom BRouter profile from adventure options JSON.
     *
     * @param context    Android context (used to find external files dir)
     * @param optionsJSON serialized adventure options
     * @return profileId "adventure-<hash>", or null if generation failed
     */
    public static String generate(Context context, String optionsJSON) {
        try {
            // The hash covers the raw JSON text plus a fixed prefix, so two option sets that
            // differ only in key order or whitespace get different file names. Changing the prefix
            // renames every profile, and files already on disk are then not reused. The first 12
            // hex characters name both the file and the profile text.
            String shortHash = md5("v5" + optionsJSON).substring(0, 12);
            String hash = "adventure-" + shortHash;
            File profilesDir = getProfilesDir(context);
            File profileFile = new File(profilesDir, hash + ".brf");

            // This cache check comes before any parsing. An existing file is returned unchanged,
            // even if buildProfileText would now produce different text for the same JSON.
            if (profileFile.exists()) return hash; // already generated

            // Parsing happens only on a cache miss, so malformed JSON is caught by the handler
            // below and the method returns null.
            JSONObject opts = new JSONObject(optionsJSON);
            String content = buildProfileText(opts, shortHash);

            // Creates the profiles folder on first use. Without it the FileWriter would fail and
            // the method would return null.
            if (!profilesDir.exists()) profilesDir.mkdirs();
            FileWriter fw = new FileWriter(profileFile);
            fw.write(content);
            fw.close();

            Log.v(TAG, "Generated adventure profile: " + hash);
            return hash;
        } catch (Exception e) {
            // Every failure, from a parse error to a missing external storage folder, ends here.
            // Callers therefore get null rather than an exception and must check for it.
            Log.e(TAG, "Failed to generate adventure profile: " + e.getMessage(), e);
            return null;
        }
    }

    // ── Profile text builder ─────────────────────────────────────────────────

    static String buildProfileText(JSONObject opts, String hash) throws Exception {
        // Each option is read with opt* calls, so a missing key falls back to the default shown. A
        // missing array gives null, and the later blocks check for that. The defaults include a
        // balanced paved preference of 50, barriers ignored, and curvy level 3.
        JSONArray  roadPriority  = opts.optJSONArray("roadPriority");
        JSONArray  trackGrades   = opts.optJSONArray("trackGrades");
        JSONArray  smoothness    = opts.optJSONArray("smoothness");
        int        pavedPref     = opts.optInt("pavedPreference", 50);
        boolean    avoidTolls    = opts.optBoolean("avoidTolls", false);
        boolean    avoidFerries  = opts.optBoolean("avoidFerries", false);
        boolean    ignoreBarriers= opts.optBoolean("ignoreBarriers", true);
        boolean    avoidPrivate  = opts.optBoolean("avoidPrivateRoads", false);
        boolean    avoidCities   = opts.optBoolean("avoidCities", false);
        boolean    preferForests = opts.optBoolean("preferForests", false);
        boolean    preferRivers  = opts.optBoolean("preferRivers", false);
        boolean    maxUpEn       = opts.optBoolean("maxUphillEnabled", false);
        int        maxUpVal      = opts.optInt("maxUphillGrade", 20);
        boolean    maxDnEn       = opts.optBoolean("maxDownhillEnabled", false);
        int        maxDnVal      = opts.optInt("maxDownhillGrade", 20);
        boolean    preferFlat    = opts.optBoolean("preferFlat", false);
        boolean    curvyEnabled  = opts.optBoolean("curvyEnabled", false);
        int        curvyLevel    = opts.optInt("curvyLevel", 3);

        // ── Algorithm mapping ────────────────────────────────────────────────
        double upHillCutoff   = maxUpEn ? maxUpVal/100.0 : 1.5;
        // When a grade limit is on, the cutoff becomes the percentage as a fraction (20 becomes
        // 0.2) with a steep factor of 50000 and a weight of 300. When it is off, the cutoff is 1.5
        // with a factor of 2, and the weight is 150 only if preferFlat is set.
        double dnHillCutoff = maxDnEn ? maxDnVal/100.0 : 1.5;
        double upHillFactor = maxUpEn ? 50000.0 : 2.0;
        double dnHillFactor   = maxDnEn ? 50000.0 : 2.0;
        int    upHillWeight   = maxUpEn ? 300 : (preferFlat ? 150 : 0);
        int    dnHillWeight   = maxDnEn ? 300 : (preferFlat ? 150 : 0);
        // The elevation buffer is 5 only when neither grade limit is enabled. Turning on either
        // limit sets it to 0.
        int    elevationBuffer = (!maxUpEn && !maxDnEn) ? 5 : 0;

        // These are the baseline pass coefficients and scenic settings. The curvy block and the
        // paved preference block below can only raise the pass coefficients.
        double pass1Coeff    = 1.8;
        double pass2Coeff    = 1.5;
        int    scenicDivisor = 5;
        int    turncost      = 0;
        int    curvyMult     = 0;
        int    minPenMult    = 0;

        // Curvy levels 1 and 2 add cost to minor roads and turns, and level 3 leaves the defaults.
        // Any other value goes to the default branch, which is the strongest; this includes 5 but
        // also 0 and negative numbers.
        if (curvyEnabled) {
            switch (curvyLevel) {
                case 1: curvyMult=800; turncost=200; break;
                case 2: curvyMult=400; turncost=100; break;
                case 3: break;
                // Level 4 overrides the user's avoidCities and preferForests with true before they
                // are written to the global section. It also raises the penalty on major roads and
                // the pass coefficients.
                case 4: scenicDivisor=3; minPenMult=1500; pass2Coeff=3.0; pass1Coeff=3.5; avoidCities=true; preferForests=true; break;
                // This branch also forces preferRivers on and uses the smallest scenic divisor, 2.
                // That raises scTownCap to round(37.8 / 2) = 19.
                default: scenicDivisor=2; minPenMult=2500; pass2Coeff=4.0; pass1Coeff=5.0; avoidCities=true; preferForests=true; preferRivers=true; break;
            }
        }

        // Is an enabled "track" the top road priority?
        boolean trackFirst = false;
        // Only the first entry in roadPriority is checked. A track listed second behind a disabled
        // first entry does not count as first.
        if (roadPriority != null && roadPriority.length() > 0) {
            JSONObject first = roadPriority.getJSONObject(0);
            trackFirst = "track".equals(first.optString("road")) && first.optBoolean("enabled", true);
        }

        // Two-pass coefficients
        if (pavedPref > 55) {
            // t maps pavedPref 55..100 onto 0.1..1. For example, pavedPref 80 gives t = 0.6 and
            // t^1.2 ≈ 0.542, so p1 ≈ 3.53 and p2 ≈ 2.85. At 100, p1 reaches 5.0 and p2 reaches
            // 4.0.
            double t = (pavedPref - 50) / 50.0;
            double p1 = 1.8 + Math.pow(t, 1.2) * 3.2;
            double p2 = 1.5 + Math.pow(t, 1.2) * 2.5;
            if (trackFirst) {
                // When track has top priority, these floors apply. At t = 0.6 they lift p1 to 4.0
                // and p2 to 3.2.
                p1 = Math.max(p1, 2.5 * t + 2.5);
                p2 = Math.max(p2, 2.0 * t + 2.0);
            }
            // The values are rounded to one decimal (3.53 becomes 3.5) and combined with max. A
            // stronger value already set by curvy level 4 or 5 is therefore kept.
            pass1Coeff = Math.max(pass1Coeff, Math.round(p1*10)/10.0);
            pass2Coeff = Math.max(pass2Coeff, Math.round(p2*10)/10.0);
        }

        // ── Road class data ──────────────────────────────────────────────────
        Map<String,Integer>  roadRank  = new LinkedHashMap<>();
        // All four maps are keyed by road class name. A duplicate name in roadPriority overwrites
        // the earlier entry. A class missing from the JSON has no entry, and every lookup below
        // treats that as disabled.
        Map<String,Boolean>  roadActive= new LinkedHashMap<>();
        Map<String,Integer>  roadWeight= new LinkedHashMap<>();
        Map<String,Integer>  roadMaxRank= new LinkedHashMap<>();

        // The enabled entries must be counted before ranking, because ranks and weights are spread
        // evenly over n = enabledCount − 1 steps.
        int enabledCount = 0;
        if (roadPriority != null) {
            for (int i = 0; i < roadPriority.length(); i++)
                if (roadPriority.getJSONObject(i).optBoolean("enabled", true)) enabledCount++;
        }
        // Second pass: rank, weight and speed cap per road class in priority order
        if (roadPriority != null) {
            // enabledIdx counts only enabled entries, so disabled entries do not create gaps in
            // the rank sequence.
            int enabledIdx = 0;
            for (int i = 0; i < roadPriority.length(); i++) {
                JSONObject r = roadPriority.getJSONObject(i);
                String roadKey = r.getString("road");
                boolean enabled = r.optBoolean("enabled", true);
                // roadActive records both enabled and disabled classes. The access flags further
                // down read it for several highway types.
                roadActive.put(roadKey, enabled);
                if (enabled) {
                    int n = enabledCount - 1;
                    double pos = enabledIdx;
                    // Ranks fall from 60 down to a floor of 10. With six enabled classes, n = 5
                    // and the step is 10, giving 60, 50, 40, 30, 20, 10. A single enabled class
                    // gets 60, because max(1, n) avoids dividing by zero.
                    roadRank.put(roadKey, Math.max(10, (int) Math.round(60.0 - 50.0 / Math.max(1, n) * pos)));
                    // Linear penalty weight by position in priority order
                    double balance = 1.0 - Math.abs(pavedPref - 50) / 50.0; // 1=balanced, 0=extreme
                    // balance is 1 at pavedPref 50 and 0 at 0 or 100. baseW therefore ranges from
                    // 3000 down to 800.
                    int baseW = (int) Math.round(800 + balance * 2200);
                    // The weight grows linearly with position. With six enabled classes at
                    // pavedPref 50 the weights are 0, 600, 1200, 1800, 2400, 3000; at pavedPref
                    // 100 they are 0, 160, …, 800.
                    roadWeight.put(roadKey, (int) Math.round((double) baseW / Math.max(1, n) * pos));
                    // Speed cap by position in priority order
                    if (curvyEnabled && curvyLevel >= 4) {
                        // At curvy level 4 and above, all but the last two enabled classes are
                        // left uncapped at 999. Of the last two, the first gets 50 and the second
                        // gets max(5, 50 − 45) = 5. With one enabled class, cutoff is −1 and that
                        // class gets 50.
                        int cutoff = enabledCount - 2;
                        int idx = Math.max(0, enabledIdx - Math.max(0, cutoff));
                        roadMaxRank.put(roadKey, enabledIdx < cutoff ? 999 : Math.max(5, (int) Math.round(50 - idx * 45)));
                    } else {
                        // This is the lowest cap a lower-priority class can reach: round(5 + 0) =
                        // 5 when balanced, and round(5 + 15) = 20 at either extreme.
                        int aggressivePaved = (int) Math.round(5 + (1 - balance) * 15); // 5 at balanced, 20 at extreme
                        // The first enabled class stays at 999, and later classes fall linearly
                        // toward aggressivePaved. With six classes at pavedPref 50 the step is 39,
                        // giving 999, 161, 122, 83, 44, 5.
                        roadMaxRank.put(roadKey, enabledIdx == 0 ? 999 : Math.max(aggressivePaved, (int) Math.round(200.0 - (200.0 - aggressivePaved) / Math.max(1, n) * pos)));
                    }
                    enabledIdx++;
                } else {
                    // A rank of 0 marks the class as disabled for spdReal and roadCostV4. Both
                    // then write 0, which the profile turns into a zero speed and so the 10000
                    // cost factor.
                    roadRank.put(roadKey, 0);
                    roadWeight.put(roadKey, 0);
                    roadMaxRank.put(roadKey, 999);
                }
            }
        }

        // Track grades
        Map<String,Integer> gradeRank = new LinkedHashMap<>();
        // The position index i runs over all entries, including disabled ones and "unspecified". A
        // disabled grade in the middle therefore still uses up a step.
        if (trackGrades != null) {
            int gradeCount = trackGrades.length();
            for (int i = 0; i < gradeCount; i++) {
                JSONObject g = trackGrades.getJSONObject(i);
                String gKey = g.getString("grade");
                boolean gEnabled = g.optBoolean("enabled", true);
                if (!gEnabled) {
                    // A rank of 0 makes gradeSpdV4 and gradePenV4 return 0. The tracktype speed
                    // then becomes 0, which blocks that grade through the maxspeed rule.
                    gradeRank.put(gKey, 0);
                } else if ("unspecified".equals(gKey)) {
                    // An enabled "unspecified" entry gets 999 whatever its position. It is written
                    // as the speed for tracks with no or another tracktype, and its absence or
                    // disabling writes 0 there instead.
                    gradeRank.put(gKey, 999);
                } else {
                    // With six grades the step is 95 / 5 = 19, giving ranks 100, 81, 62, 43, 24,
                    // 5. A single grade gets 100.
                    gradeRank.put(gKey, Math.max(5, (int) Math.round(100 - i * (95.0 / Math.max(1, gradeCount-1)))));
                }
            }
        }

        // Smoothness
        Map<String,Integer> smoothRank = new LinkedHashMap<>();
        if (smoothness != null) {
            int smCount = smoothness.length();
            for (int i = 0; i < smCount; i++) {
                JSONObject s = smoothness.getJSONObject(i);
                String sKey = s.getString("smoothness");
                boolean sEnabled = s.optBoolean("enabled", true);
                // With eight entries the step is 994 / 7 = 142, giving 999, 857, 715, 573, 431,
                // 289, 147, 5. Disabled values get 0 and are blocked like disabled grades.
                smoothRank.put(sKey, sEnabled ? Math.max(5, (int) Math.round(999 - i * (994.0 / Math.max(1, smCount-1)))) : 0);
            }
        }

        // ── Surface weights ──────────────────────────────────────────────────
        // Linear blend formulas
        double t_p = pavedPref / 100.0;
        // pavImp falls from 1 to 0.05 as the paved preference rises, and pavUnp rises from 0.05 to
        // 1. Both are kept at 0.05 or higher so the weights stay above the floor of 3.
        double pavImp = Math.max(0.05, 1 - t_p * 0.95);
        double pavUnp = Math.max(0.05, t_p);
        // Each weight blends between 120 and 3. At pavedPref 50, pavImp is 0.525, giving
        // baseWeight round(64.425) = 64, and pavUnp is 0.5, giving unpavedWt round(61.5) = 62.
        int baseWeight   = Math.max(3, (int) Math.round(120 * pavImp + (1 - pavImp) * 3));
        int unpavedWt    = Math.max(3, (int) Math.round(120 * pavUnp + (1 - pavUnp) * 3));
        double bNorm = unpavedWt;
        double aNorm = baseWeight;
        // cNorm keeps a share of the unpaved weight in the no-surface road value and is also the
        // mud weight. At pavedPref 50 it is 9.3, which makes wMud 9 and wPav round(54.4 + 9.3) =
        // 64.
        double cNorm = 0.15 * unpavedWt;  // 15% minimum
        int wPav          = Math.max(5, (int) Math.round(0.85 * aNorm + cNorm));
        // The surface weights are fixed fractions of the unpaved weight. At pavedPref 50 they give
        // gravel 53, fine gravel 56, compacted 59, grass 25, sand 12 and pebble 37. The paving
        // weight uses baseWeight instead, giving 45.
        int wGravel       = Math.max(3, (int) Math.round(0.85 * bNorm));
        int wFineGravel   = Math.max(3, (int) Math.round(0.9  * bNorm));
        int wCompacted    = Math.max(3, (int) Math.round(0.95 * bNorm));
        int wPaving       = Math.max(3, (int) Math.round(0.7  * aNorm));
        int wGrass        = Math.max(3, (int) Math.round(0.4  * bNorm));
        int wSand         = Math.max(3, (int) Math.round(0.2  * bNorm));
        int wMud          = Math.max(3, (int) Math.round(cNorm));
        int wPebble       = Math.max(3, (int) Math.round(bNorm * 0.6));

        // ── Preference offsets and caps ──────────────────────────────────────
        int aboveMidOffset = 0;   // used when pavedPref > 50
        int belowMidOffset = 0;   // used when pavedPref < 50
        // Only one offset can be non-zero. pavedPref 80 gives aboveMidOffset 900, pavedPref 20
        // gives belowMidOffset 900, and 50 leaves both at 0. The offset reaches 1500 at either end
        // of the 0..100 range.
        if (pavedPref > 50) {
            aboveMidOffset = (int) Math.round(Math.min(1500.0, (pavedPref - 50) / 50.0 * 1500.0));
        } else if (pavedPref < 50) {
            belowMidOffset = (int) Math.round(Math.min(1500.0, (50 - pavedPref) / 50.0 * 1500.0));
        }
        int aboveMidCap = 999;
        int belowMidCap = 999;
        if (pavedPref > 50) {
            // The cap shrinks quadratically from 70 near the middle to 10 at the extreme.
            // pavedPref 80 gives (0.4)² × 60 + 10 = 19.6, which rounds to 20. The cap that is not
            // computed stays at 999, so min() leaves those weights unchanged.
            aboveMidCap = Math.max(10, (int) Math.round(Math.pow(1.0 - (pavedPref - 50) / 50.0, 2.0) * 60.0 + 10.0));
        } else if (pavedPref < 50) {
            belowMidCap = Math.max(10, (int) Math.round(Math.pow(1.0 - (50 - pavedPref) / 50.0, 2.0) * 60.0 + 10.0));
        }

        // ── Surface cost values ──────────────────────────────────────────────
        int costPaved          = aboveMidOffset + speedPenalty(Math.min(baseWeight, aboveMidCap),  999);
        int costCompacted      = belowMidOffset + speedPenalty(Math.min(wCompacted, belowMidCap),   60);
        int costPaving         = aboveMidOffset + speedPenalty(Math.min(wPaving, aboveMidCap),      40);
        int costFineGravel     = belowMidOffset + speedPenalty(Math.min(wFineGravel, belowMidCap),  60);
        int costGravel         = belowMidOffset + speedPenalty(Math.min(wGravel, belowMidCap),      55);
        int costPebble         = belowMidOffset + speedPenalty(Math.min(wPebble, belowMidCap),      40);
        int costUnpaved        = belowMidOffset + speedPenalty(Math.min(unpavedWt, belowMidCap),    50);
        int costGrass          = belowMidOffset + speedPenalty(Math.min(wGrass, belowMidCap),       30);
        int costSand           = belowMidOffset + speedPenalty(Math.min(wSand, belowMidCap),        25);
        int costMud            = belowMidOffset + speedPenalty(Math.min(wMud, belowMidCap),         20);
        int costNoSurfaceRoad  = aboveMidOffset + speedPenalty(Math.min(wPav, aboveMidCap),        999);
        // This uses the cap itself as the rank. At pavedPref 50 that is 999 against 999, which
        // gives 0. At pavedPref 20 the cap 20 gives a penalty of 2, and the offset makes the cost
        // 902.
        int costNoSurfaceTrack = belowMidOffset + speedPenalty(belowMidCap, 999);
        // This is the cost for a surface value not matched by any switch in the profile:
        // round(18.9 − 1.26) = 18.
        int costUnspec         = speedPenalty(2, 30);

        // ── Scenic penalty values ────────────────────────────────────────────
        int scTownCap    = (int) Math.round(KAPPA / scenicDivisor);
        // The other scenic caps use a divisor larger by 3: 8, 6 and 5 give caps of 5, 6 and 8.
        // River, noise and traffic all share this value.
        int scForCap     = (int) Math.round(KAPPA / Math.min(999, scenicDivisor + 3));
        int scRivCap     = scForCap;
        int scNoiseCap   = scForCap;
        int scTraffCap   = scForCap;

        // ── Minspeed and priority ────────────────────────────────────────────
        int minSpdVal = (pavedPref > 60) ? Math.max(0,(int)Math.round(75 * (1 - (pavedPref-50)/50.0))) : 75;
        // When track has top priority, a lower bound curve of 40 × (1 − t) also applies from
        // pavedPref 56. At 58 this gives 34 instead of 75, and at 80 it gives 16.
        if (trackFirst && pavedPref > 55) minSpdVal = Math.min(minSpdVal, Math.max(0,(int)Math.round(40 * (1 - (pavedPref-50)/50.0))));

        // Road class enabled flags for the access blocks
        boolean mwEn  = roadActive.containsKey("motorway")    && Boolean.TRUE.equals(roadActive.get("motorway"));
        boolean trnkEn= roadActive.containsKey("trunk")         && Boolean.TRUE.equals(roadActive.get("trunk"));
        // Checking rank > 0 here gives the same result as reading roadActive, because every
        // enabled class has a rank of at least 10.
        boolean priEn = roadRank.containsKey("primary")         && roadRank.get("primary") > 0;
        boolean secEn = roadRank.containsKey("secondary")       && roadRank.get("secondary") > 0;
        boolean tertEn= roadRank.containsKey("tertiary")        && roadRank.get("tertiary") > 0;
        boolean unclassEn = roadRank.containsKey("unclassified")&& roadRank.get("unclassified") > 0;
        boolean resEn = roadRank.containsKey("residential")     && roadRank.get("residential") > 0;
        boolean svcEn = roadRank.containsKey("service")         && roadRank.get("service") > 0;
        boolean pedEn = roadActive.containsKey("pedestrian")    && Boolean.TRUE.equals(roadActive.get("pedestrian"));
        boolean ftwEn = roadActive.containsKey("footway")       && Boolean.TRUE.equals(roadActive.get("footway"));
        boolean cwEn  = roadActive.containsKey("cycleway")      && Boolean.TRUE.equals(roadActive.get("cycleway"));
        boolean bwEn  = roadActive.containsKey("bridleway")     && Boolean.TRUE.equals(roadActive.get("bridleway"));
        boolean pathEn= roadActive.containsKey("path")          && Boolean.TRUE.equals(roadActive.get("path"));
        boolean trackCarEn = roadActive.containsKey("track")    && Boolean.TRUE.equals(roadActive.get("track"));

        // ── Build profile text ────────────────────────────────────────────────
        StringBuilder sb = new StringBuilder();

        sb.append("#\n");
        sb.append("# Adventure Mode — dynamically generated BRouter profile\n");
        sb.append("# Generated: ").append(hash).append("\n");
        sb.append("#\n");
        // BRouter reads these section markers and assign lines. The text must keep the model line
        // first and the global, way and node context order.
        sb.append("---model:btools.router.KinematicModel\n");
        sb.append("\n");
        sb.append("---context:global\n");
        sb.append("\n");
        sb.append("assign validForCars        = true\n");
        sb.append("assign turnInstructionCatchingRange = 20\n");
        sb.append("assign turnInstructionRoundabouts   = true\n");
        sb.append("assign considerTurnRestrictions     = true\n");
        sb.append("assign waypointCatchingRange = 10\n");
        sb.append("assign correctMisplacedViaPoints = true\n");
        sb.append("assign correctMisplacedViaPointsDistance = 20\n");
        sb.append("assign continueStraight = true\n");
        sb.append("assign use_dynamic_range = true\n");
        sb.append("assign useDynamicDistance = true\n");
        sb.append("assign add_beeline         = true\n");
        sb.append("\n");
        // These may carry values forced by curvy levels 4 and above rather than the user's own
        // settings. The town, forest and river penalties in the way section are gated on them.
        sb.append("assign consider_town       = ").append(bool(avoidCities)).append("\n");
        sb.append("assign consider_forest     = ").append(bool(preferForests)).append("\n");
        sb.append("assign consider_river      = ").append(bool(preferRivers)).append("\n");
        sb.append("assign consider_noise      = false\n");
        sb.append("assign consider_traffic    = false\n");
        sb.append("\n");
        sb.append("assign avoid_toll          = ").append(bool(avoidTolls)).append("\n");
        sb.append("assign avoid_unpaved       = false\n");
        // Motorways count as avoided exactly when the motorway class is not enabled, including
        // when it is absent from the JSON.
        sb.append("assign avoid_motorways     = ").append(bool(!mwEn)).append("\n");
        sb.append("assign avoid_ferries       = ").append(bool(avoidFerries)).append("\n");
        sb.append("assign avoid_primary       = false\n");
        sb.append("assign avoid_secondary     = false\n");
        sb.append("assign avoid_tertiary      = false\n");
        sb.append("assign avoid_urban         = false\n");
        sb.append("assign use_tracks          = ").append(bool(isEnabled(roadActive,"track"))).append("\n");
        sb.append("assign ignore_barrier      = ").append(bool(ignoreBarriers)).append("\n");
        sb.append("assign avoid_private       = ").append(bool(avoidPrivate)).append("\n");
        sb.append("assign validForMotorcycles = true\n");
        sb.append("\n");
        sb.append("assign vmax             = 80\n");
        sb.append("assign recup_efficiency = 0.7\n");
        sb.append("assign totalweight      = 1640\n");
        sb.append("assign f_roll           = 232\n");
        sb.append("assign f_air            = 0.4\n");
        sb.append("assign f_recup          = 400\n");
        sb.append("assign p_standby        = 250\n");
        sb.append("assign turnInstructionMode = 1\n");
        // num prints whole values without a decimal point, for example 4.0 as "4" and 3.5 as
        // "3.5".
        sb.append("assign pass1coefficient    = ").append(num(pass1Coeff)).append("\n");
        sb.append("assign pass2coefficient    = ").append(num(pass2Coeff)).append("\n");
        sb.append("assign elevationpenaltybuffer = ").append(elevationBuffer).append("\n");
        sb.append("\n");

        sb.append("---context:way\n");
        sb.append("\n");
        // The hill values computed near the top land here. They use num for the same formatting,
        // so 50000.0 is written as 50000 and 0.2 stays 0.2.
        sb.append("assign uphillcost          = ").append(upHillWeight).append("\n");
        sb.append("assign uphillcutoff        = ").append(num(upHillCutoff)).append("\n");
        sb.append("assign uphillcostfactor    = ").append(num(upHillFactor)).append("\n");
        sb.append("assign downhillcost        = ").append(dnHillWeight).append("\n");
        sb.append("assign downhillcutoff      = ").append(num(dnHillCutoff)).append("\n");
        sb.append("assign downhillcostfactor  = ").append(num(dnHillFactor)).append("\n");
        sb.append("assign turncost            = ").append(turncost).append("\n");
        sb.append("\n");

        sb.append("assign classifier_none        = 1\n");
        sb.append("assign classifier_ferry       = 2\n");
        sb.append("\n");
        // These conditions combine a global avoid flag with a tag test. They feed the first three
        // lines of the maxspeed minimum, where a match gives a speed of 0.
        sb.append("assign is_avoided_toll_road and avoid_toll toll=yes\n");
        sb.append("assign is_avoided_motorway and avoid_motorways highway=motorway|motorway_link\n");
        sb.append("assign is_avoided_ferry and avoid_ferries route=ferry\n");
        sb.append("\n");
        sb.append("assign isresidentialorliving = or highway=residential|living_street living_street=yes\n");
        sb.append("\n");

        // The nested switches fall through to the highway-class table only when motor_vehicle,
        // vehicle and access are all empty or unknown. Explicit positive tags grant access at any
        // level.
        sb.append("assign motorvehicleaccess\n");
        sb.append("              switch or motor_vehicle= motor_vehicle=unknown\n");
        sb.append("                     switch or vehicle= vehicle=unknown\n");
        sb.append("                            switch or access= access=unknown\n");
        sb.append("                                   switch highway=motorway|motorway_link    ").append(mwEn?1:0).append("\n");
        sb.append("                                   switch highway=trunk|trunk_link          ").append(trnkEn?1:0).append("\n");
        sb.append("                                   switch highway=primary|primary_link      ").append(priEn?1:0).append("\n");
        sb.append("                                   switch highway=secondary|secondary_link  ").append(secEn?1:0).append("\n");
        sb.append("                                   switch highway=tertiary|tertiary_link    ").append(tertEn?1:0).append("\n");
        sb.append("                                   switch highway=unclassified              ").append(unclassEn?1:0).append("\n");
        // Ferries are always written as accessible. Whether they are used is controlled separately
        // through avoid_ferries and the ferry initial cost.
        sb.append("                                   switch route=ferry                       1\n");
        sb.append("                                   switch isresidentialorliving             ").append(resEn?1:0).append("\n");
        sb.append("                                   switch highway=service                   ").append(svcEn?1:0).append("\n");
        sb.append("                                   switch highway=pedestrian                ").append(pedEn?1:0).append("\n");
        sb.append("                                   switch highway=footway                   ").append(ftwEn?1:0).append("\n");
        sb.append("                                   switch highway=cycleway                  ").append(cwEn?1:0).append("\n");
        sb.append("                                   switch highway=bridleway                 ").append(bwEn?1:0).append("\n");
        sb.append("                                   switch highway=path                      ").append(pathEn?1:0).append("\n");
        sb.append("                                   switch highway=track                     ").append(trackCarEn?1:0).append("\n");
        sb.append("                                   0\n");
        sb.append("                                   access=yes|permissive|designated|destination|permit\n");
        sb.append("                            vehicle=yes|designated|destination|permit\n");
        sb.append("                     motor_vehicle=yes|permissive|designated|destination|permit\n");
        sb.append("\n");
        sb.append("assign caraccess\n");
        sb.append("       switch motorcar=\n");
        sb.append("              motorvehicleaccess\n");
        sb.append("              motorcar=yes|permissive|designated|destination|permit\n");
        sb.append("\n");
        // With avoid_private off, private or restricted tags still count as car access.
        // maxspeed_private on the next line then limits those ways to 10 instead of blocking them
        // with 0.
        sb.append("assign caraccess_private = if avoid_private then caraccess else or caraccess or access=private|no|destination|customers or motor_vehicle=private|no or vehicle=private|no or motorcar=private|no motorcycle=private|no\n");
        sb.append("assign maxspeed_private = if avoid_private then if or access=private|no|destination|customers or motor_vehicle=private|no or vehicle=private|no or motorcar=private|no motorcycle=private|no then 0 else 999 else if or access=private|no|destination|customers or motor_vehicle=private|no or vehicle=private|no or motorcar=private|no motorcycle=private|no then 10 else 999\n");
        sb.append("\n");
        sb.append("assign motorcycleaccess\n");
        sb.append("       switch motorcycle=\n");
        sb.append("              motorvehicleaccess\n");
        sb.append("              motorcycle=yes|permissive|designated|destination|permit\n");
        sb.append("\n");

        sb.append("assign motorvehicleaccess_destination\n");
        sb.append("              switch motor_vehicle=\n");
        sb.append("                     switch vehicle=\n");
        sb.append("                            access=destination\n");
        sb.append("                            vehicle=destination\n");
        sb.append("                     motor_vehicle=destination\n");
        sb.append("\n");
        sb.append("assign caraccess_destination\n");
        sb.append("       switch motorcar=\n");
        sb.append("              motorvehicleaccess_destination\n");
        sb.append("              motorcar=destination\n");
        sb.append("\n");
        sb.append("assign motorcycleaccess_destination\n");
        sb.append("       switch motorcycle=\n");
        sb.append("              motorvehicleaccess_destination\n");
        sb.append("              motorcycle=destination\n");
        sb.append("\n");

        sb.append("assign initialclassifier =\n");
        sb.append("     if route=ferry then classifier_ferry\n");
        sb.append("     else classifier_none\n");
        sb.append("\n");
        sb.append("assign initialcost =\n");
        // Any ferry way starts with a fixed cost of 10000.
        sb.append("     if ( equal initialclassifier classifier_ferry ) then 10000\n");
        sb.append("     else 0\n");
        sb.append("\n");
        // A way gets speed 0 unless car access or motorcycle access holds. validForMotorcycles is
        // always written as true, so motorcycle access alone is enough.
        sb.append("assign accessspeedlimit = if or caraccess_private ( and validForMotorcycles motorcycleaccess ) then 999 else 0\n");
        // This is true when travel runs against the way's oneway direction. Roundabouts count as
        // oneway even without a tag. onewayspeedlimit on the next line turns it into a speed of 0.
        sb.append("assign isbadoneway = if reversedirection=yes then ( if or junction=roundabout junction=circular then not oneway=-1 else if oneway= then false else oneway=yes|true|1 ) else oneway=-1\n");
        sb.append("assign onewayspeedlimit = if isbadoneway then 0 else 999\n");
        sb.append("assign islinktype = highway=motorway_link|trunk_link|primary_link|secondary_link|tertiary_link\n");
        sb.append("\n");

        // Ways with no surface tag get 999 on both branches. Otherwise each surface gets the same
        // nominal speed that the matching cost used in speedPenalty, and unknown surfaces get 30.
        sb.append("assign maxspeed_surface =\n");
        sb.append("  switch surface=\n");
        sb.append("    switch highway=track|path|bridleway|footway 999 999\n");
        sb.append("  switch surface=paved|asphalt|concrete 999\n");
        sb.append("  switch surface=compacted 60\n");
        sb.append("  switch surface=paving_stones|cobblestone|sett 40\n");
        sb.append("  switch surface=fine_gravel 60\n");
        sb.append("  switch surface=gravel 55\n");
        sb.append("  switch surface=pebblestone 40\n");
        sb.append("  switch surface=unpaved|dirt|ground|earth 50\n");
        sb.append("  switch surface=grass 30\n");
        sb.append("  switch surface=sand 25\n");
        sb.append("  switch surface=mud 20\n");
        sb.append("  30\n");
        sb.append("\n");

        // Only track and road ways are limited by grade. Each grade gets its nominal speed if
        // enabled, or 0 if disabled. Other highway types get 999.
        sb.append("assign maxspeed_tracktype =\n");
        sb.append("  switch highway=track|road\n");
        sb.append("    switch tracktype=grade1 ").append(gradeSpdV4(gradeRank, "grade1")).append("\n");
        sb.append("    switch tracktype=grade2 ").append(gradeSpdV4(gradeRank, "grade2")).append("\n");
        sb.append("    switch tracktype=grade3 ").append(gradeSpdV4(gradeRank, "grade3")).append("\n");
        sb.append("    switch tracktype=grade4 ").append(gradeSpdV4(gradeRank, "grade4")).append("\n");
        sb.append("    switch tracktype=grade5 ").append(gradeSpdV4(gradeRank, "grade5")).append("\n");
        // This covers tracks with no or an unlisted tracktype. It writes 999 when "unspecified" is
        // enabled, and 0 when it is disabled or not in the JSON.
        sb.append("    ").append(gradeRank.getOrDefault("unspecified",0)).append("\n");
        sb.append("  999\n");
        sb.append("\n");
        // Ways without a smoothness tag are left uncapped at 999. Each listed value writes its
        // nominal speed, or 0 when disabled or absent.
        sb.append("assign maxspeed_smoothness =\n");
        sb.append("  switch smoothness= 999\n");
        sb.append("  switch smoothness=excellent ").append(smoothSpdV4(smoothRank, "excellent")).append("\n");
        sb.append("  switch smoothness=good ").append(smoothSpdV4(smoothRank, "good")).append("\n");
        sb.append("  switch smoothness=intermediate ").append(smoothSpdV4(smoothRank, "intermediate")).append("\n");
        sb.append("  switch smoothness=bad ").append(smoothSpdV4(smoothRank, "bad")).append("\n");
        sb.append("  switch smoothness=very_bad ").append(smoothSpdV4(smoothRank, "very_bad")).append("\n");
        sb.append("  switch smoothness=horrible ").append(smoothSpdV4(smoothRank, "horrible")).append("\n");
        sb.append("  switch smoothness=very_horrible ").append(smoothSpdV4(smoothRank, "horrible")).append("\n");
        sb.append("  ").append(smoothSpdV4(smoothRank, "impassable")).append("\n");
        sb.append("\n");
        sb.append("assign maxspeed_ford = 999\n");
        sb.append("\n");

        // Each class gets its roadReal speed if enabled, or 0 if disabled. The final 0 covers all
        // other highway values, so those ways end up at the 10000 cost factor.
        sb.append("assign maxspeed_implicit =\n");
        sb.append("  switch highway=motorway                  ").append(spdReal(roadRank,"motorway")).append("\n");
        // Link roads are written at a fraction of their parent class speed: motorway links at
        // round(110 × 0.65) = 72, trunk links at 45.
        sb.append("  switch highway=motorway_link             ").append((int)Math.round(spdReal(roadRank,"motorway")*0.65)).append("\n");
        sb.append("  switch highway=trunk                     ").append(spdReal(roadRank,"trunk")).append("\n");
        sb.append("  switch highway=trunk_link                ").append((int)Math.round(spdReal(roadRank,"trunk")*0.5)).append("\n");
        sb.append("  switch highway=primary|primary_link      ").append(spdReal(roadRank,"primary")).append("\n");
        sb.append("  switch highway=secondary|secondary_link  ").append(spdReal(roadRank,"secondary")).append("\n");
        sb.append("  switch highway=tertiary|tertiary_link    ").append(spdReal(roadRank,"tertiary")).append("\n");
        sb.append("  switch highway=unclassified              ").append(spdReal(roadRank,"unclassified")).append("\n");
        sb.append("  switch route=ferry                       10\n");
        sb.append("  switch highway=bridleway                 ").append(spdReal(roadRank,"bridleway")).append("\n");
        sb.append("  switch highway=footway                   ").append(spdReal(roadRank,"footway")).append("\n");
        sb.append("  switch highway=cycleway                  ").append(spdReal(roadRank,"cycleway")).append("\n");
        sb.append("  switch highway=path                      ").append(spdReal(roadRank,"path")).append("\n");
        sb.append("  switch highway=pedestrian                ").append(spdReal(roadRank,"pedestrian")).append("\n");
        sb.append("  switch isresidentialorliving             ").append(spdReal(roadRank,"residential")).append("\n");
        sb.append("  switch highway=service                   ").append(spdReal(roadRank,"service")).append("\n");
        sb.append("  switch highway=track|road                ").append(spdReal(roadRank,"track")).append("\n");
        sb.append("  0\n");
        sb.append("\n");

        // The explicit maxspeed rules must be written before the maxspeed minimum below, which
        // reads maxspeed_explicit.
        appendMaxspeedSections(sb);

        // Each penalty is 0 unless its consider flag from the global section is set. scenic_cost
        // below checks only whether each penalty is above 0.
        sb.append("assign traffic_penalty\n");
        sb.append("  switch consider_traffic\n");
        sb.append("     switch estimated_traffic_class=  0 99 0\n");
        sb.append("\n");
        sb.append("assign noise_penalty\n");
        sb.append("  switch consider_noise\n");
        sb.append("    switch estimated_noise_class=  0 99 0\n");
        sb.append("\n");
        sb.append("assign no_river_penalty\n");
        sb.append("  switch consider_river\n");
        sb.append("    switch estimated_river_class=  99 0 0\n");
        sb.append("\n");
        sb.append("assign no_forest_penalty\n");
        sb.append("  switch consider_forest\n");
        sb.append("    switch estimated_forest_class=  99 0 0\n");
        sb.append("\n");
        sb.append("assign town_penalty\n");
        sb.append("  switch consider_town\n");
        sb.append("    switch estimated_town_class=  0 99 0\n");
        sb.append("\n");

        // The final speed is the lowest of every limit above. A single 0 from toll, motorway,
        // ferry, oneway, access, private or a disabled class blocks the way through costfactor.
        sb.append("assign maxspeed =\n");
        sb.append("  min if is_avoided_toll_road then 0 else 999\n");
        sb.append("  min if is_avoided_motorway then 0 else 999\n");
        sb.append("  min if is_avoided_ferry then 0 else 999\n");
        sb.append("  min onewayspeedlimit\n");
        sb.append("  min accessspeedlimit\n");
        sb.append("  min maxspeed_private\n");
        sb.append("  min maxspeed_explicit\n");
        sb.append("  min maxspeed_implicit\n");
        sb.append("  min maxspeed_smoothness\n");
        sb.append("  min maxspeed_ford\n");
        sb.append("  min maxspeed_surface maxspeed_tracktype\n");
        sb.append("\n");

        // The derived surface costs are filled in here in the same order as the speed table. This
        // keeps each surface's cost tied to its speed.
        sb.append("assign surface_cost =\n");
        sb.append("  switch surface=\n");
        // Ways without a surface tag use the track cost on track, path, bridleway and footway, and
        // the road cost on all other highways.
        sb.append("    switch highway=track|path|bridleway|footway ").append(costNoSurfaceTrack).append(" ").append(costNoSurfaceRoad).append("\n");
        sb.append("  switch surface=paved|asphalt|concrete ").append(costPaved).append("\n");
        sb.append("  switch surface=compacted ").append(costCompacted).append("\n");
        sb.append("  switch surface=paving_stones|cobblestone|sett ").append(costPaving).append("\n");
        sb.append("  switch surface=fine_gravel ").append(costFineGravel).append("\n");
        sb.append("  switch surface=gravel ").append(costGravel).append("\n");
        sb.append("  switch surface=pebblestone ").append(costPebble).append("\n");
        sb.append("  switch surface=unpaved|dirt|ground|earth ").append(costUnpaved).append("\n");
        sb.append("  switch surface=grass ").append(costGrass).append("\n");
        sb.append("  switch surface=sand ").append(costSand).append("\n");
        sb.append("  switch surface=mud ").append(costMud).append("\n");
        sb.append("  ").append(costUnspec).append("\n");
        sb.append("\n");

        // This uses roadCostV4 for each class: the position weight plus a penalty from the capped
        // rank. Unlisted highways cost 0 here.
        sb.append("assign road_priority_cost =\n");
        sb.append("  switch highway=motorway|motorway_link    ").append(roadCostV4(roadRank, roadMaxRank, roadWeight, "motorway")).append("\n");
        sb.append("  switch highway=trunk|trunk_link          ").append(roadCostV4(roadRank, roadMaxRank, roadWeight, "trunk")).append("\n");
        sb.append("  switch highway=primary|primary_link      ").append(roadCostV4(roadRank, roadMaxRank, roadWeight, "primary")).append("\n");
        sb.append("  switch highway=secondary|secondary_link  ").append(roadCostV4(roadRank, roadMaxRank, roadWeight, "secondary")).append("\n");
        sb.append("  switch highway=tertiary|tertiary_link    ").append(roadCostV4(roadRank, roadMaxRank, roadWeight, "tertiary")).append("\n");
        sb.append("  switch highway=unclassified              ").append(roadCostV4(roadRank, roadMaxRank, roadWeight, "unclassified")).append("\n");
        sb.append("  switch isresidentialorliving             ").append(roadCostV4(roadRank, roadMaxRank, roadWeight, "residential")).append("\n");
        sb.append("  switch highway=service                   ").append(roadCostV4(roadRank, roadMaxRank, roadWeight, "service")).append("\n");
        sb.append("  switch highway=track|road                ").append(roadCostV4(roadRank, roadMaxRank, roadWeight, "track")).append("\n");
        sb.append("  switch highway=path                      ").append(roadCostV4(roadRank, roadMaxRank, roadWeight, "path")).append("\n");
        sb.append("  switch highway=bridleway                 ").append(roadCostV4(roadRank, roadMaxRank, roadWeight, "bridleway")).append("\n");
        sb.append("  switch highway=footway                   ").append(roadCostV4(roadRank, roadMaxRank, roadWeight, "footway")).append("\n");
        sb.append("  switch highway=cycleway                  ").append(roadCostV4(roadRank, roadMaxRank, roadWeight, "cycleway")).append("\n");
        sb.append("  switch highway=pedestrian                ").append(roadCostV4(roadRank, roadMaxRank, roadWeight, "pedestrian")).append("\n");
        sb.append("  0\n");
        sb.append("\n");

        // minPenMult applies to motorway, trunk and primary roads, and curvyMult to tertiary,
        // unclassified and off-road classes. Secondary roads get 0. All of these are 0 unless a
        // curvy level changed them.
        sb.append("assign curvy_road_cost =\n");
        sb.append("  switch highway=motorway|motorway_link|trunk|trunk_link  ").append(minPenMult).append("\n");
        sb.append("  switch highway=primary|primary_link                     ").append(minPenMult).append("\n");
        sb.append("  switch highway=secondary|secondary_link                 0\n");
        sb.append("  switch highway=tertiary|tertiary_link                   ").append(curvyMult).append("\n");
        sb.append("  switch highway=unclassified                             ").append(curvyMult).append("\n");
        sb.append("  switch highway=track|road|path|bridleway                ").append(curvyMult).append("\n");
        sb.append("  0\n");
        sb.append("\n");

        sb.append("assign track_grade_cost =\n");
        sb.append("  switch highway=track|road\n");
        sb.append("    switch tracktype=grade1 ").append(gradePenV4(gradeRank, "grade1")).append("\n");
        sb.append("    switch tracktype=grade2 ").append(gradePenV4(gradeRank, "grade2")).append("\n");
        sb.append("    switch tracktype=grade3 ").append(gradePenV4(gradeRank, "grade3")).append("\n");
        sb.append("    switch tracktype=grade4 ").append(gradePenV4(gradeRank, "grade4")).append("\n");
        sb.append("    switch tracktype=grade5 ").append(gradePenV4(gradeRank, "grade5")).append("\n");
        sb.append("    0\n");
        sb.append("  0\n");
        sb.append("\n");

        sb.append("assign smoothness_cost =\n");
        sb.append("  switch smoothness= 0\n");
        sb.append("  switch smoothness=excellent ").append(smoothPenV4(smoothRank, "excellent")).append("\n");
        sb.append("  switch smoothness=good ").append(smoothPenV4(smoothRank, "good")).append("\n");
        sb.append("  switch smoothness=intermediate ").append(smoothPenV4(smoothRank, "intermediate")).append("\n");
        sb.append("  switch smoothness=bad ").append(smoothPenV4(smoothRank, "bad")).append("\n");
        sb.append("  switch smoothness=very_bad ").append(smoothPenV4(smoothRank, "very_bad")).append("\n");
        sb.append("  switch smoothness=horrible ").append(smoothPenV4(smoothRank, "horrible")).append("\n");
        sb.append("  switch smoothness=very_horrible ").append(smoothPenV4(smoothRank, "horrible")).append("\n");
        sb.append("  ").append(smoothPenV4(smoothRank, "impassable")).append("\n");
        sb.append("\n");

        // Nested max takes the largest active cap among town, forest and river. With the default
        // divisor, an active town penalty gives 8 and forest gives 5.
        sb.append("assign scenic_cost =\n");
        sb.append("  max if greater town_penalty 0 then ").append(scTownCap).append(" else 0\n");
        sb.append("  max if greater no_forest_penalty 0 then ").append(scForCap).append(" else 0\n");
        sb.append("  max if greater no_river_penalty 0 then ").append(scRivCap).append(" else 0\n");
        sb.append("  max if greater noise_penalty 0 then ").append(scNoiseCap).append(" else 0\n");
        sb.append("      if greater traffic_penalty 0 then ").append(scTraffCap).append(" else 0\n");
        sb.append("\n");

        // A way with speed 0 gets a flat 10000. Otherwise the five cost terms and the scenic cost
        // are added together.
        sb.append("assign costfactor =\n");
        sb.append("  if equal maxspeed 0 then 10000\n");
        sb.append("  else add curvy_road_cost\n");
        sb.append("       add surface_cost\n");
        sb.append("       add road_priority_cost\n");
        sb.append("       add track_grade_cost\n");
        sb.append("       add smoothness_cost\n");
        sb.append("           scenic_cost\n");
        sb.append("\n");

        // A minimum speed is set only on motorways, motorway links and trunk roads, and only when
        // motorways are not avoided.
        sb.append("assign minspeed =\n");
        sb.append("    if is_avoided_motorway then 0 else switch highway=motorway|motorway_link|trunk ")
          .append(minSpdVal).append(" 0\n");
        sb.append("\n");

        sb.append("assign priorityclassifier =\n");
        sb.append("  ").append("if").append("      ").append("( highway=motorway                  ) then  30\n");
        sb.append("  ").append("else if").append(" ").append("( highway=motorway_link             ) then  29\n");
        sb.append("  ").append("else if").append(" ").append("( highway=trunk                     ) then  28\n");
        sb.append("  ").append("else if").append(" ").append("( highway=trunk_link                ) then  27\n");
        sb.append("  ").append("else if").append(" ").append("( highway=primary                   ) then  26\n");
        sb.append("  ").append("else if").append(" ").append("( highway=primary_link              ) then  25\n");
        sb.append("  ").append("else if").append(" ").append("( highway=secondary                 ) then  24\n");
        sb.append("  ").append("else if").append(" ").append("( highway=secondary_link            ) then  23\n");
        sb.append("  ").append("else if").append(" ").append("( highway=tertiary                  ) then  22\n");
        sb.append("  ").append("else if").append(" ").append("( highway=tertiary_link             ) then  21\n");
        sb.append("  ").append("else if").append(" ").append("( highway=unclassified              ) then  20\n");
        sb.append("  ").append("else if").append(" ").append("( isresidentialorliving             ) then  6\n");
        sb.append("  ").append("else if").append(" ").append("( highway=service                   ) then  6\n");
        // Grade 1–3 tracks get classifier 35, above motorways at 30. Other tracks get 15.
        sb.append("  ").append("else if").append(" ").append("( highway=track                     ) then if tracktype=grade1|grade2|grade3 then 35 else 15\n");
        sb.append("  ").append("else if").append(" ").append("( highway=bridleway|road            ) then  2\n");
        sb.append("  ").append("else").append(" ").append("0\n");
        sb.append("\n");
        sb.append("assign isgoodoneway = if reversedirection=yes then oneway=-1\n");
        sb.append("                      else if or junction=roundabout junction=circular then not oneway=-1 else if oneway= then false else oneway=yes|true|1\n");
        sb.append("assign isroundabout = or junction=roundabout junction=circular\n");
        // Anything above classifier 6 counts as good for cars, which includes grade 1–3 tracks at
        // 35.
        sb.append("assign isgoodforcars = if greater priorityclassifier 6 then true\n");
        sb.append("                  else if or isresidentialorliving highway=service then true\n");
        sb.append("                  else if ( and highway=track tracktype=grade1|grade2|grade3 ) then true\n");
        sb.append("                  else false\n");
        sb.append("\n");
        // Each condition sets a distinct bit from 1 to 64. The last bit comes from
        // destination-only access, chosen by the motorcycle switch.
        sb.append("assign classifiermask add          isbadoneway\n");
        sb.append("                      add multiply isgoodoneway   2\n");
        sb.append("                      add multiply isroundabout   4\n");
        sb.append("                      add multiply islinktype     8\n");
        sb.append("                      add multiply isgoodforcars 16\n");
        sb.append("                      add multiply isresidentialorliving 32\n");
        sb.append("                          multiply ( switch validForMotorcycles motorcycleaccess_destination caraccess_destination ) 64\n");
        sb.append("\n");
        // The node section repeats the access tree without the highway table. Nodes only test
        // barriers and access tags.
        sb.append("---context:node\n");
        sb.append("\n");
        sb.append("assign motorvehicleaccess\n");
        sb.append("              switch or motor_vehicle= motor_vehicle=unknown\n");
        sb.append("                     switch or vehicle= vehicle=unknown\n");
        sb.append("                            switch or access= access=unknown\n");
        // When ignore_barrier is set, gates, bollards and similar barriers do not block access.
        // Otherwise a node with such a barrier and no access tags is treated as inaccessible.
        sb.append("                                   or ignore_barrier not barrier=gate|bollard|lift_gate|cycle_barrier\n");
        sb.append("                                   access=yes|permissive|designated|destination|permit\n");
        sb.append("                            vehicle=yes|permissive|designated|destination\n");
        sb.append("                     motor_vehicle=yes|permissive|designated|destination|permit\n");
        sb.append("\n");
        sb.append("assign caraccess\n");
        sb.append("       switch motorcar=\n");
        sb.append("              motorvehicleaccess\n");
        sb.append("              motorcar=yes|permissive|designated|destination\n");
        sb.append("\n");
        sb.append("assign motorcycleaccess\n");
        sb.append("       switch motorcycle=\n");
        sb.append("              motorvehicleaccess\n");
        sb.append("              motorcycle=yes|permissive|designated|destination\n");
        sb.append("\n");
        sb.append("assign initialcost =\n");
        // A toll booth costs 1000000 when tolls are avoided. A node that neither cars nor
        // motorcycles may pass costs 60000 instead of blocking outright.
        sb.append("       switch and avoid_toll barrier=toll_booth 1000000\n");
        sb.append("       switch or caraccess ( and validForMotorcycles motorcycleaccess )\n");
        sb.append("              0\n");
        sb.append("              60000\n");
        sb.append("\n");
        // Traffic signals cap the speed at 5, 3 or 1 depending on the way's priority classifier,
        // for example 5 above 24 (motorways and trunks). Lower classes get 0. Level crossings also
        // get 0.
        sb.append("assign maxspeed =\n");
        sb.append("       if or crossing=traffic_signals highway=traffic_signals\n");
        sb.append("       then\n");
        sb.append("         switch greater way:priorityclassifier 24 5\n");
        sb.append("         switch greater way:priorityclassifier 22 3\n");
        sb.append("         switch greater way:priorityclassifier 20 1\n");
        sb.append("         0\n");
        sb.append("       else if railway=level_crossing then 0\n");
        sb.append("       else 999\n");

        return sb.toString();
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private static int spdReal(Map<String,Integer> roadRank, String key) {
        // Returns the nominal speed of an enabled class. A disabled class or one missing from the
        // JSON returns 0.
        return (roadRank.containsKey(key) && roadRank.get(key) > 0) ? roadReal(key) : 0;
    }

    /**
     * The result is the position weight plus speedPenalty of min(rank, maxRank) against the
     * class's nominal speed. For example, a track at position 5 of 6 at pavedPref 50 has rank 10
     * capped to 5: 3000 + round(7.56 − 0.84) = 3007.
     */
    private static int roadCostV4(Map<String,Integer> roadRank, Map<String,Integer> roadMaxRank,
                                    Map<String,Integer> roadWeight, String key) {
        if (!roadRank.containsKey(key) || roadRank.get(key) <= 0) return 0;
        int rank   = roadRank.get(key);
        int maxRank = roadMaxRank.getOrDefault(key, 999);
        int base   = roadWeight.containsKey(key) ? roadWeight.get(key) : 0;
        return base + speedPenalty(Math.min(rank, maxRank), roadReal(key));
    }

    /**
     * Returns the grade's nominal speed when its rank is above 0. A disabled or absent grade
     * returns 0.
     */
    private static int gradeSpdV4(Map<String,Integer> gradeRank, String key) {
        int r = gradeRank.containsKey(key) ? gradeRank.get(key) : 0;
        return r > 0 ? gradeReal(key) : 0;
    }

    /**
     * Grade 1 at rank 100 against 55 gives a negative value, which is held at 0. Grade 5 at rank 5
     * against 18 gives round(7.56 − 2.1) = 5.
     */
    private static int gradePenV4(Map<String,Integer> gradeRank, String key) {
        int r = gradeRank.containsKey(key) ? gradeRank.get(key) : 0;
        return r > 0 ? speedPenalty(r, gradeReal(key)) : 0;
    }

    private static int smoothSpdV4(Map<String,Integer> smoothRank, String key) {
        int r = smoothRank.containsKey(key) ? smoothRank.get(key) : 0;
        return r > 0 ? smoothReal(key) : 0;
    }

    /**
     * Excellent at rank 999 against 999 gives 0. Impassable at rank 5 against 10 gives round(7.56
     * − 3.78) = 4. Disabled values give 0 here but a speed of 0 in the speed table.
     */
    private static int smoothPenV4(Map<String,Integer> smoothRank, String key) {
        int r = smoothRank.containsKey(key) ? smoothRank.get(key) : 0;
        return r > 0 ? speedPenalty(r, smoothReal(key)) : 0;
    }

    /**
     * Absent keys and false values both count as disabled.
     */
    private static boolean isEnabled(Map<String,Boolean> map, String key) {
        return map.containsKey(key) && Boolean.TRUE.equals(map.get(key));
    }

    private static int countOf(Map<String,Integer> map, String key) {
        return map.containsKey(key) ? map.get(key) : 0;
    }

    /**
     * The penalty is the difference in per-unit time between the rank and the nominal speed, held
     * at 0 or above. A rank of 0 or less gives 0. A nominal speed of 0, for an unknown key, makes
     * the second term infinite, and the result is also 0.
     */
    private static int speedPenalty(double roadRank, double realSpeed) {
        if (roadRank <= 0) return 0;
        return (int) Math.max(0, Math.round(37.8 / roadRank - 37.8 / realSpeed));
    }

    /**
     * These are nominal speeds per road class, used both as the implicit speed limit and as the
     * reference in cost penalties. Unknown keys give 0.
     */
    private static int roadReal(String key) {
        switch (key) {
            case "motorway":     return 110;
            case "trunk":        return 90;
            case "primary":      return 90;
            case "secondary":    return 80;
            case "tertiary":     return 70;
            case "unclassified": return 60;
            case "residential":  return 40;
            case "service":      return 30;
            case "track":        return 45;
            case "path":         return 30;
            case "cycleway":
            case "bridleway":    return 25;
            case "footway":      return 15;
            case "pedestrian":   return 15;
            default:             return 0;
        }
    }

    /**
     * These are nominal speeds per track grade, falling from 55 for grade1 to 18 for grade5.
     */
    private static int gradeReal(String key) {
        switch (key) {
            case "grade1": return 55;
            case "grade2": return 45;
            case "grade3": return 35;
            case "grade4": return 25;
            case "grade5": return 18;
            default:       return 0;
        }
    }

    /**
     * excellent and good share 999, so they add no smoothness penalty at their top rank. Unknown
     * keys give 0.
     */
    private static int smoothReal(String key) {
        switch (key) {
            case "excellent":
            case "good":          return 999;
            case "intermediate":  return 60;
            case "bad":           return 40;
            case "very_bad":      return 25;
            case "horrible":      return 15;
            case "impassable":    return 10;
            default:              return 0;
        }
    }

    /**
     * Writes direction-specific tables for each listed numeric speed plus urban (50) and rural
     * (100). Unmatched values fall back to 999. The listing order does not matter, because each
     * switch matches one exact tag value.
     */
    private static void appendMaxspeedSections(StringBuilder sb) {
        String[] speeds = {"50","30","10","20","40","60","70","80","90","100","110","120","130"};
        String[] dir2 = {"forward","backward"};
        for (String dir : dir2) {
            sb.append("assign maxspeed_").append(dir).append(" =\n");
            for (String sv : speeds)
                sb.append("  switch maxspeed:").append(dir).append("=").append(sv).append(" ").append(sv).append("\n");
            sb.append("  switch maxspeed:").append(dir).append("=urban 50\n");
            sb.append("  switch maxspeed:").append(dir).append("=rural 100\n");
            sb.append("  999\n\n");
        }
        sb.append("assign maxspeed_explicit =\n");
        for (String sv : speeds)
            sb.append("  switch maxspeed=").append(sv).append(" ").append(sv).append("\n");
        sb.append("  switch maxspeed=urban 50\n");
        sb.append("  switch maxspeed=rural 100\n");
        // A way without a matching plain maxspeed tag falls back to the forward or backward table,
        // depending on the travel direction.
        sb.append("  if reversedirection=yes then maxspeed_backward else maxspeed_forward\n\n");
    }

    private static String bool(boolean v) { return v ? "true" : "false"; }
    /**
     * Whole numbers are cast to long to drop the ".0", so 2.0 is written as "2" and 1.5 stays
     * "1.5".
     */
    private static String num(double v) { return (v == Math.rint(v)) ? String.valueOf((long) v) : String.valueOf(v); }

    /**
     * The profiles folder sits in the app's external files folder. getExternalFilesDir(null) may
     * return null when external storage is unavailable.
     */
    private static File getProfilesDir(Context context) {
        return new File(context.getExternalFilesDir(null), "profiles");
    }

    /**
     * This exposes the same folder so other code can find the profiles that generate writes there.
     */
    public static File getProfilesDirectory(Context context) { return getProfilesDir(context); }

    private static String md5(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bytes = md.digest(input.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Each byte becomes two lowercase hex digits, giving a 32-character digest, of which
            // generate keeps the first 12.
            for (byte b : bytes) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            // If MD5 or UTF-8 is unavailable, the digest is replaced by the decimal
            // String.hashCode of the input.
            return String.valueOf(input.hashCode());
        }
    }

}
