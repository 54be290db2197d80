/*
 * Translates between routing profile names and routing settings. parseProfileString reads a name,
 * either a base profile filename or a name built by toProfileString, into a ProfileConfig.
 * toProfileString rebuilds a name from a config. ProfileConfig.getBaseProfile picks the base
 * profile file, and getParameters produces the string key/value map that goes with it. That map
 * comes from one of the three *Params holders, whose toKeyValues encodes each boolean as "1" or
 * "0". Option tokens such as "--avdpri" are matched with contains anywhere in the name, so their
 * order does not matter when reading.
 */
package com.renvaren.dmdplayground.map.gpx;

import java.util.HashMap;
import java.util.Map;

public class ProfileParameters {

    public enum ProfileType {
        ROAD_FAST,
        ROAD_FUN,
        OFFROAD,
        MATCH_ANY,
        MATCH_TRACK
    }

    public enum OffroadDifficulty {
        EASY,
        MEDIUM,
        HARD
    }

    /**
     * Each constant carries the profile filename that getBaseProfile and getBaseProfileFromType
     * hand out. parseProfileString strips ".brf", so these filenames can be parsed back; for
     * example, "offroad.brf" reads as OFFROAD with MEDIUM difficulty.
     */
    public enum BaseProfile {
        ROAD_FAST("road-fast.brf"),
        ROAD_FUN("road-fun.brf"),
        OFFROAD("offroad.brf"),
        OFFROAD_EASY("offroad-easy.brf"),
        OFFROAD_MEDIUM("offroad-medium.brf"),
        OFFROAD_HARD("offroad-hard.brf"),
        MATCH_ANY("gpx-match-any.brf"),
        MATCH_TRACK("gpx-match-track.brf");

        private final String filename;

        BaseProfile(String filename) {
            this.filename = filename;
        }

        public String getFilename() {
            return filename;
        }
    }

    /**
     * Immutable holder for the three fast-road settings. The catching range comes from
     * createProfileParameters, not from any profile name.
     */
    public static class RoadFastParams {
        public final boolean avoidToll;
        public final boolean avoidMotorways;
        public final int waypointCatchingRange;

        public RoadFastParams(boolean avoidToll, boolean avoidMotorways, int waypointCatchingRange) {
            this.avoidToll = avoidToll;
            this.avoidMotorways = avoidMotorways;
            this.waypointCatchingRange = waypointCatchingRange;
        }

        public Map<String, String> toKeyValues() {
            Map<String, String> params = new HashMap<>();
            params.put("avoid_toll", avoidToll ? "1" : "0");
            params.put("avoid_motorways", avoidMotorways ? "1" : "0");
            // The catching range is written as a plain decimal integer. Fast-road routing uses 10
            // or 30, and ROAD_FUN uses 10.
            params.put("waypointCatchingRange", String.valueOf(waypointCatchingRange));
            return params;
        }
    }

    /**
     * Holds the fun-road settings. toKeyValues emits all twelve keys every time, but the two
     * consider_* flags named in the comment inside it are stored and not used.
     */
    public static class RoadFunParams {
        public final boolean avoidToll;
        public final boolean avoidMotorways;
        public final int waypointCatchingRange;

        public final boolean considerTown;
        public final boolean considerForest;
        public final boolean considerRiver;
        public final boolean considerNoise;
        public final boolean considerTraffic;

        public final boolean avoidPrimary;
        public final boolean avoidSecondary;
        public final boolean avoidTertiary;
        public final boolean avoidUrban;

        public RoadFunParams(boolean avoidToll, boolean avoidMotorways, int waypointCatchingRange,
                             boolean considerTown, boolean considerForest,
                             boolean considerRiver, boolean considerNoise, boolean considerTraffic,
                             boolean avoidPrimary, boolean avoidSecondary, boolean avoidTertiary, boolean avoidUrban) {
            this.avoidToll = avoidToll;
            this.avoidMotorways = avoidMotorways;
            this.waypointCatchingRange = waypointCatchingRange;
            this.considerTown = considerTown;
            this.considerForest = considerForest;
            this.considerRiver = considerRiver;
            this.considerNoise = considerNoise;
            this.considerTraffic = considerTraffic;
            this.avoidPrimary = avoidPrimary;
            this.avoidSecondary = avoidSecondary;
            this.avoidTertiary = avoidTertiary;
            this.avoidUrban = avoidUrban;
        }

        public Map<String, String> toKeyValues() {
            Map<String, String> params = new HashMap<>();
            params.put("avoid_toll", avoidToll ? "1" : "0");
            params.put("avoid_motorways", avoidMotorways ? "1" : "0");
            params.put("waypointCatchingRange", String.valueOf(waypointCatchingRange));
            
            params.put("consider_town", considerTown ? "1" : "0");
            params.put("consider_forest", considerForest ? "1" : "0");
            params.put("consider_river", considerRiver ? "1" : "0");
            // Noise and traffic are always sent as disabled
            params.put("consider_noise", "0");
            params.put("consider_traffic", "0");
            
            params.put("avoid_primary", avoidPrimary ? "1" : "0");
            params.put("avoid_secondary", avoidSecondary ? "1" : "0");
            params.put("avoid_tertiary", avoidTertiary ? "1" : "0");
            params.put("avoid_urban", avoidUrban ? "1" : "0");
            
            return params;
        }
    }

    /**
     * Offroad settings. The four avoid_* road-class flags are shared with the fun-road keys, and
     * six offroad-only flags follow them.
     */
    public static class OffroadParams {
        public final boolean avoidPrimary;
        public final boolean avoidSecondary;
        public final boolean avoidTertiary;
        public final boolean avoidUrban;
        
        public final boolean avoidGates;
        public final boolean avoidFords;
        public final boolean fwdPriority;
        public final boolean routeOnPrivate;
        public final boolean avoidPermit;
        public final boolean routeFootBike;

        /**
         * Leaves all six offroad-only flags false. This is the form createProfileParameters uses,
         * so that path never turns on gates, fords, 4wd, private, permit or foot/bike options.
         */
        public OffroadParams(boolean avoidPrimary, boolean avoidSecondary, boolean avoidTertiary, boolean avoidUrban) {
            this(avoidPrimary, avoidSecondary, avoidTertiary, avoidUrban, false, false, false, false, false, false);
        }

        public OffroadParams(boolean avoidPrimary, boolean avoidSecondary, boolean avoidTertiary, boolean avoidUrban,
                             boolean avoidGates, boolean avoidFords, boolean fwdPriority, boolean routeOnPrivate, boolean avoidPermit, boolean routeFootBike) {
            this.avoidPrimary = avoidPrimary;
            this.avoidSecondary = avoidSecondary;
            this.avoidTertiary = avoidTertiary;
            this.avoidUrban = avoidUrban;
            this.avoidGates = avoidGates;
            this.avoidFords = avoidFords;
            this.fwdPriority = fwdPriority;
            this.routeOnPrivate = routeOnPrivate;
            this.avoidPermit = avoidPermit;
            this.routeFootBike = routeFootBike;
        }

        public Map<String, String> toKeyValues() {
            Map<String, String> params = new HashMap<>();
            params.put("avoid_primary", avoidPrimary ? "1" : "0");
            params.put("avoid_secondary", avoidSecondary ? "1" : "0");
            params.put("avoid_tertiary", avoidTertiary ? "1" : "0");
            params.put("avoid_urban", avoidUrban ? "1" : "0");
            params.put("avoid_gates", avoidGates ? "1" : "0");
            params.put("avoid_fords", avoidFords ? "1" : "0");
            params.put("fwd_priority", fwdPriority ? "1" : "0");
            // The key names differ from the field names here: routeOnPrivate becomes
            // "allow_private_road" and routeFootBike becomes "allow_footbike".
            params.put("allow_private_road", routeOnPrivate ? "1" : "0");
            params.put("avoid_permit", avoidPermit ? "1" : "0");
            params.put("allow_footbike", routeFootBike ? "1" : "0");
            return params;
        }
    }

    /**
     * The parsed form of a profile name, produced by parseProfileString and read by getParameters,
     * getBaseProfile and toProfileString. All fields are public; only the offroad-only flags and
     * matchAnyParams can be changed after construction.
     */
    public static class ProfileConfig {
        public final ProfileType profileType;
        public final boolean avoidTolls;
        public final boolean avoidMotorways;
        public final OffroadDifficulty difficulty;

        public final boolean considerTown;
        public final boolean considerForest;
        public final boolean considerRiver;
        public final boolean considerNoise;
        public final boolean considerTraffic;

        public final boolean avoidPrimary;
        public final boolean avoidSecondary;
        public final boolean avoidTertiary;
        public final boolean avoidUrban;

        /**
         * These six flags are not constructor arguments. They start false, and parseProfileString
         * assigns them after it builds the config.
         */
        public boolean avoidGates;
        public boolean avoidFords;
        public boolean fwdPriority;
        public boolean routeOnPrivate;
        public boolean avoidPermit;
        public boolean routeFootBike;

        /**
         * Used only for MATCH_ANY. It stays null unless parseProfileString fills it from the "--"
         * options in a match-any name.
         */
        public Map<String, String> matchAnyParams;

        /**
         * Uses the same defaults as the short createProfileParameters: town and forest on; river,
         * noise and traffic off; primary and secondary not avoided; tertiary and urban avoided.
         */
        public ProfileConfig(ProfileType profileType, boolean avoidTolls,
                           boolean avoidMotorways, OffroadDifficulty difficulty) {
            this(profileType, avoidTolls, avoidMotorways, difficulty, true, true, false, false, false, false, false, true, true);
        }

        public ProfileConfig(ProfileType profileType, boolean avoidTolls,
                           boolean avoidMotorways, OffroadDifficulty difficulty,
                           boolean considerTown, boolean considerForest,
                           boolean considerRiver, boolean considerNoise, boolean considerTraffic,
                           boolean avoidPrimary, boolean avoidSecondary, boolean avoidTertiary, boolean avoidUrban) {
            this.profileType = profileType;
            this.avoidTolls = avoidTolls;
            this.avoidMotorways = avoidMotorways;
            this.difficulty = difficulty;
            this.considerTown = considerTown;
            this.considerForest = considerForest;
            this.considerRiver = considerRiver;
            this.considerNoise = considerNoise;
            this.considerTraffic = considerTraffic;
            this.avoidPrimary = avoidPrimary;
            this.avoidSecondary = avoidSecondary;
            this.avoidTertiary = avoidTertiary;
            this.avoidUrban = avoidUrban;
        }

        /**
         * Picks the map source by profile type. OFFROAD builds its map straight from this config,
         * including the six offroad-only flags. The MEDIUM/HARD forcing of the avoid flags is
         * therefore taken from what parseProfileString already stored, not from
         * createProfileParameters. MATCH_ANY returns the stored map as is, which may be null.
         * Every other type goes through createProfileParameters, which returns null for
         * MATCH_TRACK.
         */
        public Map<String, String> getParameters() {
            if (profileType == ProfileType.OFFROAD) {
                return new OffroadParams(avoidPrimary, avoidSecondary, avoidTertiary, avoidUrban, 
                        avoidGates, avoidFords, fwdPriority, routeOnPrivate, avoidPermit, routeFootBike).toKeyValues();
            }
            if (profileType == ProfileType.MATCH_ANY) {
                return matchAnyParams;
            }
            return ProfileParameters.createProfileParameters(profileType, avoidTolls,
                    avoidMotorways, difficulty, considerTown, considerForest,
                    considerRiver, considerNoise, considerTraffic, avoidPrimary, avoidSecondary, avoidTertiary, avoidUrban);
        }

        /**
         * An OFFROAD config with a difficulty gets the matching difficulty file; for example, HARD
         * gives "offroad-hard.brf". With a null difficulty it falls back to the generic
         * "offroad.brf" through getBaseProfileFromType.
         */
        public BaseProfile getBaseProfile() {
            if (profileType == ProfileType.OFFROAD && difficulty != null) {
                switch (difficulty) {
                    case EASY:
                        return BaseProfile.OFFROAD_EASY;
                    case MEDIUM:
                        return BaseProfile.OFFROAD_MEDIUM;
                    case HARD:
                        return BaseProfile.OFFROAD_HARD;
                }
            }
            return getBaseProfileFromType(profileType);
        }
    }

    /**
     * Short form with the same defaults as the four-argument ProfileConfig constructor.
     */
    public static Map<String, String> createProfileParameters(ProfileType profileType,
                                                               boolean avoidTolls, 
                                                               boolean avoidMotorways, 
                                                               OffroadDifficulty difficulty) {
        return createProfileParameters(profileType, avoidTolls, avoidMotorways, difficulty, true, true, false, false, false, false, false, true, true);
    }

    public static Map<String, String> createProfileParameters(ProfileType profileType,
                                                               boolean avoidTolls, 
                                                               boolean avoidMotorways, 
                                                               OffroadDifficulty difficulty,
                                                               boolean considerTown,
                                                               boolean considerForest,
                                                               boolean considerRiver,
                                                               boolean considerNoise,
                                                               boolean considerTraffic,
                                                               boolean avoidPrimary,
                                                               boolean avoidSecondary,
                                                               boolean avoidTertiary,
                                                               boolean avoidUrban) {
        switch (profileType) {
            case ROAD_FAST: {
                // Avoiding motorways narrows the catching range. For example, avoidMotorways true
                // gives waypointCatchingRange "10", and false gives "30".
                int catchRange = avoidMotorways ? 10 : 30;
                return new RoadFastParams(avoidTolls, avoidMotorways, catchRange).toKeyValues();
            }

            case ROAD_FUN: {
                return new RoadFunParams(avoidTolls, avoidMotorways, 10, 
                        considerTown, considerForest, considerRiver, considerNoise, considerTraffic,
                        avoidPrimary, avoidSecondary, avoidTertiary, avoidUrban).toKeyValues();
            }

            case OFFROAD: {
                // A missing difficulty is treated as MEDIUM. The reassignment only changes the
                // local parameter.
                if (difficulty == null) {
                    difficulty = OffroadDifficulty.MEDIUM;
                }
                switch (difficulty) {
                    case EASY:
                        // Only EASY keeps the caller's road-class choices.
                        return new OffroadParams(avoidPrimary, avoidSecondary, avoidTertiary, avoidUrban).toKeyValues();

                    case MEDIUM:
                        // MEDIUM and HARD ignore the caller's four avoid flags and avoid every
                        // road class. Because they use the short constructor, the offroad-only
                        // flags stay "0".
                        return new OffroadParams(true, true, true, true).toKeyValues();

                    case HARD:
                        return new OffroadParams(true, true, true, true).toKeyValues();
                }
            }

            // Match profiles have no parameter map on this path. ProfileConfig.getParameters
            // serves MATCH_ANY from matchAnyParams before it ever reaches here.
            case MATCH_ANY:
            case MATCH_TRACK:
                return null;
        }

        return null;
    }

    /**
     * Maps each type to its generic file with no difficulty taken into account. The final return
     * gives ROAD_FAST when no case matches.
     */
    public static BaseProfile getBaseProfileFromType(ProfileType profileType) {
        switch (profileType) {
            case ROAD_FAST: return BaseProfile.ROAD_FAST;
            case ROAD_FUN: return BaseProfile.ROAD_FUN;
            case OFFROAD: return BaseProfile.OFFROAD;
            case MATCH_ANY: return BaseProfile.MATCH_ANY;
            case MATCH_TRACK: return BaseProfile.MATCH_TRACK;
        }
        return BaseProfile.ROAD_FAST;
    }

    /**
     * Reads a profile name, with or without ".brf", into a config. profileName must not be null,
     * since replace is called on it at once. Every occurrence of ".brf" is removed, not only a
     * trailing one. The prefix chooses the type. Names matching no known prefix return a plain
     * ROAD_FAST config with defaults. Match names return early, and their options are handled
     * separately.
     */
    public static ProfileConfig parseProfileString(String profileName) {
        String cleanProfile = profileName.replace(".brf", "");
        
        ProfileType type = ProfileType.ROAD_FAST;
        OffroadDifficulty difficulty = null;
        boolean avoidPrimary = false;
        boolean avoidSecondary = false;
        boolean avoidTertiary = false;
        boolean avoidUrban = false;
        
        if (cleanProfile.startsWith("road-fast")) {
            type = ProfileType.ROAD_FAST;
        } else if (cleanProfile.startsWith("road-fun")) {
            type = ProfileType.ROAD_FUN;
            // Fun-road profiles start with tertiary and urban roads avoided. Only the "--useter"
            // and "--useurb" options below can turn these back off, matching what toProfileString
            // writes.
            avoidTertiary = true;
            avoidUrban = true;
        } else if (cleanProfile.startsWith("offroad")) {
            type = ProfileType.OFFROAD;
            // Difficulty comes from a substring anywhere in the name. For example,
            // "offroad-hard--4wd" gives HARD, and "offroad" or "offroad-medium" falls through to
            // MEDIUM.
            if (cleanProfile.contains("easy")) {
                difficulty = OffroadDifficulty.EASY;
            } else if (cleanProfile.contains("hard")) {
                difficulty = OffroadDifficulty.HARD;
            } else {
                difficulty = OffroadDifficulty.MEDIUM;
            }
        } else if (cleanProfile.equals("gpx-match-track") || cleanProfile.equals("match-track")) {
            return new ProfileConfig(ProfileType.MATCH_TRACK, false, false, null);
        } else if (cleanProfile.startsWith("gpx-match-any") || cleanProfile.startsWith("match-any")) {
            ProfileConfig cfg = new ProfileConfig(ProfileType.MATCH_ANY, false, false, null);
            Map<String, String> params = new HashMap<>();
            // Each match-any key defaults to "1", and the listed option sets it to "0". For
            // example, "gpx-match-any--nogates" gives ignore_barriers "0", while allow_no_motor,
            // allow_permit and allow_private stay "1".
            params.put("allow_no_motor", cleanProfile.contains("--legalmv") ? "0" : "1");
            params.put("ignore_barriers", cleanProfile.contains("--nogates") ? "0" : "1");
            params.put("allow_permit", cleanProfile.contains("--nopermit") ? "0" : "1");
            params.put("allow_private", cleanProfile.contains("--nopriv") ? "0" : "1");
            cfg.matchAnyParams = params;
            return cfg;
        } else {
            return new ProfileConfig(ProfileType.ROAD_FAST, false, false, null);
        }
        
        // Both checks run on the whole name. "road-fast-avoid--tolls--motorways" sets both flags,
        // and "road-fun-avoid--motorways" sets only avoidMotorways, because "avoid--tolls" is not
        // in it.
        boolean avoidTolls = cleanProfile.contains("avoid--tolls");
        boolean avoidMotorways = cleanProfile.contains("--motorways");

        // Only the text after the matched base pattern is searched for extended options. A name
        // that matches no pattern, such as a bare "offroad", gives "". That leaves every default
        // below in place, along with the type defaults set above.
        String optionsStr = extractExtendedOptions(cleanProfile);
        // Same consider defaults as the short ProfileConfig constructor. They are replaced only
        // when an option string is present.
        boolean considerTown = true, considerForest = true, considerRiver = false, considerNoise = false, considerTraffic = false;
        
        if (optionsStr != null && !optionsStr.isEmpty()) {
            // Worked example: "road-fun-all--avdpri--useter" gives options "--avdpri--useter".
            // That yields avoidPrimary true and avoidTertiary false, while avoidUrban stays true
            // and town and forest stay on.
            considerTown = !optionsStr.contains("--notown");
            considerForest = !optionsStr.contains("--noforest");
            considerRiver = optionsStr.contains("--river");
            considerNoise = optionsStr.contains("--noise");
            considerTraffic = optionsStr.contains("--traffic");
            avoidPrimary = optionsStr.contains("--avdpri");
            avoidSecondary = optionsStr.contains("--avdsec");
            
            // The tertiary and urban tokens depend on the type. Fun roads use
            // "--useter"/"--useurb" to stop avoiding them, and offroad uses "--avdter"/"--avdurb"
            // to start avoiding them.
            if (type == ProfileType.ROAD_FUN) {
                if (optionsStr.contains("--useter")) avoidTertiary = false;
                if (optionsStr.contains("--useurb")) avoidUrban = false;
            } else if (type == ProfileType.OFFROAD) {
                if (optionsStr.contains("--avdter")) avoidTertiary = true;
                if (optionsStr.contains("--avdurb")) avoidUrban = true;
            }
        }

        boolean avoidGates = false, avoidFords = false, fwdPriority = false, routeOnPrivate = false, avoidPermit = false, routeFootBike = false;
        // The offroad-only flags are read only for OFFROAD names. For every other type they stay
        // false.
        if (type == ProfileType.OFFROAD && optionsStr != null) {
            avoidGates = optionsStr.contains("--avdgates");
            avoidFords = optionsStr.contains("--avdford");
            fwdPriority = optionsStr.contains("--4wd");
            routeOnPrivate = optionsStr.contains("--onpriv");
            avoidPermit = optionsStr.contains("--nopermit");
            routeFootBike = optionsStr.contains("--fbpaths");
        }

        // MEDIUM and HARD offroad force all four road-class avoid flags, whatever the options say.
        // This mirrors the fixed maps in createProfileParameters and the isStrict tokens in
        // toProfileString.
        if (type == ProfileType.OFFROAD && (difficulty == OffroadDifficulty.MEDIUM || difficulty == OffroadDifficulty.HARD)) {
            avoidPrimary = true;
            avoidSecondary = true;
            avoidTertiary = true;
            avoidUrban = true;
        }

        // The full constructor takes the common flags, and the offroad-only flags must be assigned
        // separately because the constructor does not accept them.
        ProfileConfig cfg = new ProfileConfig(type, avoidTolls, avoidMotorways, difficulty, considerTown, considerForest, considerRiver, considerNoise, considerTraffic, avoidPrimary, avoidSecondary, avoidTertiary, avoidUrban);
        cfg.avoidGates = avoidGates;
        cfg.avoidFords = avoidFords;
        cfg.fwdPriority = fwdPriority;
        cfg.routeOnPrivate = routeOnPrivate;
        cfg.avoidPermit = avoidPermit;
        cfg.routeFootBike = routeFootBike;

        return cfg;
    }

    /**
     * Returns the part of the name after the first base pattern it starts with, or "" when none
     * matches. Patterns are listed longest first within each family. For example,
     * "road-fast-avoid--tolls--motorways--x" must match the full tolls-and-motorways pattern, not
     * "road-fast-avoid--tolls", which would leave "--motorways--x" as options.
     */
    private static String extractExtendedOptions(String profile) {
        String[] basePatterns = {
                "road-fast-avoid--tolls--motorways",
                "road-fast-avoid--motorways",
                "road-fast-avoid--tolls",
                "road-fast-all",
                "road-fun-avoid--tolls--motorways",
                "road-fun-avoid--motorways",
                "road-fun-avoid--tolls",
                "road-fun-all",
                "offroad-easy",
                "offroad-medium",
                "offroad-hard"
        };
        
        for (String base : basePatterns) {
            if (profile.startsWith(base)) {
                return profile.substring(base.length());
            }
        }
        return "";
    }

    /**
     * Builds a name that parseProfileString reads back into the same settings for the flags it
     * writes. A null type gives "". Match types return just their base name; matchAnyParams is not
     * encoded.
     */
    public static String toProfileString(ProfileConfig cfg) {
        StringBuilder sb = new StringBuilder();
        if (cfg.profileType == null) {
            return "";
        }
        
        switch (cfg.profileType) {
            case ROAD_FAST:
                // Both flags together pick the combined name. Each flag alone picks its own name,
                // and neither gives the "-all" variant, which parseProfileString reads as no tolls
                // or motorways avoided.
                if (cfg.avoidTolls && cfg.avoidMotorways) {
                    sb.append("road-fast-avoid--tolls--motorways");
                } else if (cfg.avoidTolls) {
                    sb.append("road-fast-avoid--tolls");
                } else if (cfg.avoidMotorways) {
                    sb.append("road-fast-avoid--motorways");
                } else {
                    sb.append("road-fast-all");
                }
                break;
            
            case ROAD_FUN:
                if (cfg.avoidTolls && cfg.avoidMotorways) {
                    sb.append("road-fun-avoid--tolls--motorways");
                } else if (cfg.avoidTolls) {
                    sb.append("road-fun-avoid--tolls");
                } else if (cfg.avoidMotorways) {
                    sb.append("road-fun-avoid--motorways");
                } else {
                    sb.append("road-fun-all");
                }
                // Only settings that differ from the parse defaults are written. For example, a
                // fun-road config with default flags becomes just "road-fun-all". Noise and
                // traffic are never written, so they come back from parsing as off.
                if (cfg.avoidPrimary) sb.append("--avdpri");
                if (cfg.avoidSecondary) sb.append("--avdsec");
                if (!cfg.considerForest) sb.append("--noforest");
                if (!cfg.considerTown) sb.append("--notown");
                if (cfg.considerRiver) sb.append("--river");
                if (!cfg.avoidTertiary) sb.append("--useter");
                if (!cfg.avoidUrban) sb.append("--useurb");
                break;
            
            case OFFROAD:
                // A null difficulty is written as "offroad-medium", which parses back as MEDIUM
                // rather than null.
                if (cfg.difficulty == null) {
                    sb.append("offroad-medium");
                } else {
                    switch (cfg.difficulty) {
                        case EASY:
                            sb.append("offroad-easy");
                            break;
                        case MEDIUM:
                            sb.append("offroad-medium");
                            break;
                        case HARD:
                            sb.append("offroad-hard");
                            break;
                    }
                }
                if (cfg.fwdPriority) sb.append("--4wd");
                if (cfg.avoidFords) sb.append("--avdford");
                if (cfg.avoidGates) sb.append("--avdgates");

                // For MEDIUM and HARD all four avoid tokens are written. parseProfileString forces
                // those flags true for these difficulties anyway, so the name stays consistent
                // with the parsed config.
                boolean isStrict = (cfg.difficulty == OffroadDifficulty.MEDIUM || cfg.difficulty == OffroadDifficulty.HARD);
                if (isStrict || cfg.avoidPrimary) sb.append("--avdpri");
                if (isStrict || cfg.avoidSecondary) sb.append("--avdsec");
                if (isStrict || cfg.avoidTertiary) sb.append("--avdter");
                if (isStrict || cfg.avoidUrban) sb.append("--avdurb");
                if (cfg.routeFootBike) sb.append("--fbpaths");
                if (cfg.avoidPermit) sb.append("--nopermit");
                if (cfg.routeOnPrivate) sb.append("--onpriv");
                break;
                
            case MATCH_TRACK:
                return "gpx-match-track";
            case MATCH_ANY:
                return "gpx-match-any";
        }
        
        return sb.toString();
    }
}
