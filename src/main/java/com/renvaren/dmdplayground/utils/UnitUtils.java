package com.renvaren.dmdplayground.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;

import com.renvaren.dmdplayground.profile.ProfileManager;

import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * UnitUtils - Singleton for global unit conversion settings
 * 
 * Provides a single source of truth for metric/imperial preferences
 * throughout the entire app. Settings are persisted to SharedPreferences.
 * 
 * Can follow system locale OR allow user override.
 * 
 * Usage:
 *   UnitUtils.getInstance().formatDistance(5.2);  // "5.20 km" or "3.23 mi"
 *   UnitUtils distance = UnitUtils.getInstance();
 *   distance.setUseMetric(true);  // Switch to metric
 */
public class UnitUtils {

    // ── Internationalisation ─────────────────────────────────────────────────
    //
    // Unit-system defaults by ISO 3166-1 alpha-2 country code of the system
    // locale, used when the user has not picked units explicitly.
    private static final String[] IMPERIAL_COUNTRIES = {
            "US", "LR", "MM"
    };
    private static final String[] FAHRENHEIT_METRIC_COUNTRIES = {
            "BS", "BZ", "KY", "PW"
    };

    // ── Conversion constants ─────────────────────────────────────────────────
    private static final double KM_TO_MILES = 0.621371;
    /**
     * Not the exact reciprocal of KM_TO_MILES: 0.621371 × 1.60934 ≈ 0.9999972, so a km → mi → km
     * round trip drifts by about 0.0003 percent.
     */
    private static final double MILES_TO_KM = 1.60934;
    /**
     * These keep 3 ft per yard: 3 × 1093.6133 ≈ 3280.84.
     */
    private static final double KM_TO_YARDS = 1093.6133;
    private static final double KM_TO_FEET = 3280.84;
    private static final double METERS_TO_FEET = 3.28084;      // altitude
    private static final double FEET_TO_METERS = 0.3048;       // altitude
    private static final double BAR_TO_KPA = 100.0;            // 1 bar = 100 kPa
    private static final double KPA_TO_BAR = 0.01;             // 1 kPa = 0.01 bar
    private static final double KPA_TO_PSI = 0.145038;         // 1 kPa = 0.145 PSI
    private static final double PSI_TO_KPA = 6.89476;          // 1 PSI = 6.89 kPa

    // Threshold in miles below which we show sub-mile units
    private static final double MILE_SUBUNIT_THRESHOLD = 0.1;

    // Countries that use yards for short imperial distances. Any other
    // country shows feet for sub-threshold distances.
    private static final String[] YARDS_COUNTRIES = {
            "GB"
    };

    // Countries where driving is on the LEFT side of the road. ISO 3166-1
    // alpha-2 codes, kept sorted.
    private static final String[] LEFT_DRIVING_COUNTRIES = {
            "AG", // Antigua and Barbuda
            "AU", // Australia
            "BB", // Barbados
            "BD", // Bangladesh
            "BN", // Brunei
            "BS", // Bahamas
            "BT", // Bhutan
            "BW", // Botswana
            "CY", // Cyprus
            "DM", // Dominica
            "FJ", // Fiji
            "GB", // United Kingdom
            "GD", // Grenada
            "GY", // Guyana
            "HK", // Hong Kong
            "ID", // Indonesia
            "IE", // Ireland
            "IN", // India
            "JM", // Jamaica
            "JP", // Japan
            "KE", // Kenya
            "KI", // Kiribati
            "KN", // Saint Kitts and Nevis
            "LC", // Saint Lucia
            "LK", // Sri Lanka
            "LS", // Lesotho
            "MO", // Macau
            "MT", // Malta
            "MU", // Mauritius
            "MV", // Maldives
            "MW", // Malawi
            "MY", // Malaysia
            "MZ", // Mozambique
            "NA", // Namibia
            "NP", // Nepal
            "NZ", // New Zealand
            "PG", // Papua New Guinea
            "PK", // Pakistan
            "SB", // Solomon Islands
            "SC", // Seychelles
            "SG", // Singapore
            "SR", // Suriname
            "SZ", // Eswatini
            "TH", // Thailand
            "TL", // Timor-Leste
            "TO", // Tonga
            "TT", // Trinidad and Tobago
            "TV", // Tuvalu
            "TZ", // Tanzania
            "UG", // Uganda
            "VC", // Saint Vincent and the Grenadines
            "WS", // Samoa
            "ZA", // South Africa
            "ZM", // Zambia
            "ZW", // Zimbabwe
    };

    // ── Preferences ──────────────────────────────────────────────────────────
    private static final String PREFS_NAME = "unit_utils_prefs";
    
    // Once the user makes an explicit pick, we honour their choice and stop
    // auto-detecting from the locale.
    private static final String KEY_USER_OVERRIDE = "user_unit_override";
    private static final String KEY_USE_METRIC = "use_metric_distance";
    private static final String KEY_USE_CELSIUS = "use_celsius";
    private static final String KEY_USE_24H = "use_24h_time";

    // GPS-derived country, cached across restarts. Empty means "not yet known".
    private static final String KEY_GPS_COUNTRY = "gps_country_iso2";

    // Decoupled unit controls. Per-unit prefs stay independent so the
    // user can mix systems (e.g. metric distance with imperial speed).
    private static final String KEY_ALTITUDE_UNIT = "altitude_unit";   // "m" or "ft"
    private static final String KEY_PRESSURE_UNIT = "pressure_unit";   // "bar", "kpa", or "psi"
    private static final String KEY_SPEED_UNIT = "speed_unit";         // "kmh" or "mph"

    public static final String ALTITUDE_METERS = "m";
    public static final String ALTITUDE_FEET = "ft";
    public static final String ALTITUDE_AUTO = "auto";
    public static final String PRESSURE_BAR = "bar";
    public static final String PRESSURE_KPA = "kpa";
    public static final String PRESSURE_PSI = "psi";

    public static final String SPEED_KMH = "kmh";
    public static final String SPEED_MPH = "mph";
    public static final String SPEED_AUTO = "auto";
    
    private static UnitUtils instance;

    /**
     * Application context, retained so the profile subsystem can be consulted
     * on each profile-scoped read and write.
     */
    private final Context context;
    
    private boolean useMetric;
    private boolean useCelsius;
    private boolean use24h;
    private boolean userOverride;
    /** Country the GPS most recently reported. Empty when unknown. */
    private volatile String gpsCountry;
    // Per-unit independent controls, loaded in loadFromCurrentProfile().
    private String altitudeUnit = ALTITUDE_AUTO;
    private String pressureUnit = PRESSURE_BAR;
    private String speedUnit = SPEED_AUTO;

    /**
     * Cached {@link java.text.DecimalFormatSymbols#getDecimalSeparator} result so readout formatters
     * avoid allocating a DecimalFormatSymbols on every call. Refreshed whenever the system locale changes.
     */
    private char cachedDecimalSep;
    /**
     * The locale the cached separator belongs to, compared on every decimal format call.
     */
    private java.util.Locale cachedDecimalSepLocale;

    private final SharedPreferences prefs;

    private UnitUtils(Context context) {
        // The application context is kept so the singleton does not hold on to an Activity.
        this.context = context.getApplicationContext();
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        cachedDecimalSepLocale = java.util.Locale.getDefault();
        cachedDecimalSep = java.text.DecimalFormatSymbols.getInstance(cachedDecimalSepLocale).getDecimalSeparator();
        loadFromCurrentProfile();
    }

    // ── Profile-scoped loading ───────────────────────────────────────────────

    /**
     * (Re)load every unit preference from the active rider profile. Because
     * {@link ProfileManager} is a singleton, the per-read resolution in
     * {@link #readBool}/{@link #readString} already follows whichever rider is
     * active, so this is only needed to pre-warm the in-memory fields and to
     * force a fresh read right after a profile switch.
     */
    private void loadFromCurrentProfile() {
        // One override flag covers distance, temperature and 24h together. When it is set, each of
        // the three is read from its own key, and a key never written falls back to the locale
        // value.
        userOverride = readBool(KEY_USER_OVERRIDE, false);
        if (userOverride) {
            detectUnitsFromLocale();
            useMetric = readBool(KEY_USE_METRIC, useMetric);
            useCelsius = readBool(KEY_USE_CELSIUS, useCelsius);
            use24h = readBool(KEY_USE_24H, use24h);
        } else {
            // Without an override, stored metric/Celsius/24h values are ignored even when present.
            detectUnitsFromLocale();
        }
        // Read with the unscoped key, so the GPS country is shared by every profile and stays
        // unchanged across a profile switch.
        gpsCountry = prefs.getString(KEY_GPS_COUNTRY, "");
        // These three load regardless of the override flag, and AUTO values then follow whichever
        // useMetric was just set. Unknown stored strings are kept as-is; they act as AUTO for
        // altitude and speed and as bar for pressure display.
        altitudeUnit = readString(KEY_ALTITUDE_UNIT, ALTITUDE_AUTO);
        pressureUnit = readString(KEY_PRESSURE_UNIT, PRESSURE_BAR);
        speedUnit = readString(KEY_SPEED_UNIT, SPEED_AUTO);
    }

    /**
     * Re-read all unit settings for the now-active rider profile so the whole
     * UI picks up the new rider's units (°C vs °F, 24h, km vs mi, …) on the next read.
     */
    public void reloadForActiveProfile() {
        loadFromCurrentProfile();
    }

    /** Resolve a profile-scoped key for the currently active rider. */
    private String profileKey(String base) {
        return ProfileManager.getInstance(context).activeKey(base);
    }

    /** True when the active profile slot is 0, the only slot that falls back to the un-suffixed legacy keys. */
    private boolean isSlotZero() {
        return ProfileManager.getInstance(context).getActiveSlotId() == 0;
    }

    /**
     * Boolean read following the profile fallback chain:
     * profile-scoped key → (slot 0 only) the un-suffixed legacy key → default.
     */
    private boolean readBool(String baseKey, boolean def) {
        String scoped = profileKey(baseKey);
        // Writes always go to the scoped key, so once a setter has run, its scoped value shadows
        // any legacy key.
        if (prefs.contains(scoped)) return prefs.getBoolean(scoped, def);
        // Legacy un-suffixed keys are consulted only in slot 0; other slots go straight to the
        // default.
        if (isSlotZero() && prefs.contains(baseKey)) return prefs.getBoolean(baseKey, def);
        return def;
    }

    /** String read following the same profile fallback chain as {@link #readBool}. */
    private String readString(String baseKey, String def) {
        String scoped = profileKey(baseKey);
        if (prefs.contains(scoped)) return prefs.getString(scoped, def);
        if (isSlotZero() && prefs.contains(baseKey)) return prefs.getString(baseKey, def);
        return def;
    }

    /**
     * Initialize the singleton
     */
    public static void init(Context context) {
        // Not synchronized. The first call wins, and later calls keep the existing instance even
        // when given a different Context.
        if (instance == null) {
            instance = new UnitUtils(context);
        }
    }
    
    /**
     * Get the singleton instance
     */
    public static UnitUtils getInstance() {
        if (instance == null) {
            // Every static helper below goes through here, so they all throw until init() has run.
            throw new IllegalStateException("UnitUtils not initialized. Call init() first.");
        }
        return instance;
    }
    
    /**
     * Check if initialized
     */
    public static boolean isInitialized() {
        return instance != null;
    }
    
    /**
     * Detect unit preferences from the system locale.
     *
     * Only the countries in IMPERIAL_COUNTRIES get imperial distance and
     * Fahrenheit; FAHRENHEIT_METRIC_COUNTRIES keep metric distance with
     * Fahrenheit. Everyone else gets metric and Celsius.
     */
    private void detectUnitsFromLocale() {
        Locale locale = Locale.getDefault();
        // A locale with no region yields an empty country, which matches no list and so gets
        // metric and Celsius.
        String country = locale.getCountry();

        useMetric = true;
        useCelsius = true;
        // 24h follows the device setting.
        use24h = DateFormat.is24HourFormat(context);

        for (String code : IMPERIAL_COUNTRIES) {
            if (code.equals(country)) {
                useMetric = false;
                useCelsius = false;
                return;  // done — skip the FAHRENHEIT_METRIC check
            }
        }
        for (String code : FAHRENHEIT_METRIC_COUNTRIES) {
            if (code.equals(country)) {
                useMetric = true;
                useCelsius = false;
                return;
            }
        }
    }
    
    /**
     * Check if using metric system
     */
    public boolean isMetric() {
        return useMetric;
    }
    
    /**
     * Convert value from kilometers to user's preferred unit
     */
    public double convertDistance(double km) {
        return useMetric ? km : km * KM_TO_MILES;
    }
    
    /**
     * Convert distance to kilometers from user's preferred unit.
     * Use this when parsing user input that might be in their preferred unit.
     */
    public double convertDistanceToKm(double distance) {
        return useMetric ? distance : distance * MILES_TO_KM;
    }
    
    /** Locale decimal separator; the cache is refreshed when the default locale changes. */
    private char decimalSeparator() {
        // Keep the cached decimal separator in sync with the current locale even if it changes
        // mid-run (e.g. system language switch).
        java.util.Locale cur = java.util.Locale.getDefault();
        // Locale.equals compares language, country and variant, so any change of the default
        // locale rebuilds the separator.
        if (!cur.equals(cachedDecimalSepLocale)) {
            cachedDecimalSepLocale = cur;
            cachedDecimalSep = java.text.DecimalFormatSymbols.getInstance(cur).getDecimalSeparator();
        }
        return cachedDecimalSep;
    }

    /** Whole number, rounded half away from zero. */
    private static String fmtWhole(double v) {
        return Long.toString(roundHalfUp(v));
    }
    /**
     * Format {@code v} to {@code digits} (1 or 2; anything else means 1) fraction places with the
     * locale decimal separator, rounding half away from zero at the chosen precision.
     */
    private String fmtDecimal(double v, int digits) {
        long p = (digits == 2) ? 100L : 10L;
        // Scales to an integer count of tenths or hundredths, rounding half away from zero. The
        // cast truncates toward zero, so the sign is split off first. NaN fails v >= 0 and ends as
        // 0, printing "0.0" or "0.00".
        long q = (v >= 0) ? (long) (v * p + 0.5) : -(long) (-v * p + 0.5);
        long whole = q / p;
        long frac  = Math.abs(q % p);
        StringBuilder sb = new StringBuilder(12);
        // Integer division drops the sign for magnitudes below one unit. For -0.06 at one digit, q
        // = -1, whole = 0 and frac = 1, so without this line it would print "0.1" instead of
        // "-0.1".
        if (q < 0 && whole == 0) sb.append('-');          // keep the sign when the whole part is zero
        sb.append(whole);
        sb.append(decimalSeparator());
        // For 3.04 at two digits, q = 304, whole 3 and frac 4, so the pad yields "3.04". One-digit
        // fractions need no pad.
        if (digits == 2 && frac < 10) sb.append('0');     // pad so two-digit fractions stay 2-wide (".04" not ".4")
        sb.append(frac);
        return sb.toString();
    }

    /**
     * Format a distance value from KM to preferred unit with its unit suffix.
     */
    public String formatDistance(double km) {
        double value = convertDistance(km);
        String unit = useMetric ? "km" : "mi";
        
        // The band is picked from the converted value before rounding, so 9.996 shows as "10.00"
        // and 99.96 as "100.0". Negative values always take the two-digit branch.
        if (value < 10) {
            return fmtDecimal(value, 2) + " " + unit;
        } else if (value < 100) {
            return fmtDecimal(value, 1) + " " + unit;
        } else {
            return fmtWhole(value) + " " + unit;
        }
    }
    
    /**
     * Format a distance value from KM to preferred unit as value only.
     */
    public String formatDistanceValue(double km) {
        double value = convertDistance(km);

        if (value < 10) {
            return fmtDecimal(value, 2);
        } else if (value < 100) {
            return fmtDecimal(value, 1);
        } else {
            return fmtWhole(value);
        }
    }

    /**
     * Get the distance-specific unit string only (e.g., "km" or "mi").
     * Does NOT include speed, temperature, or other units.
     * For speed units, use {@link #getSpeedUnit()}.
     * For temperature units, use {@link #getTemperatureUnit()}.
     */
    public String getDistanceUnit() {
        return useMetric ? "km" : "mi";
    }
    
    /**
     * Altitude unit string (independent of distance). Returns "m" or
     * "ft" based on ALTITUDE_UNIT preference; AUTO follows the global
     * metric/imperial flag.
     */
    public String getAltitudeUnit() {
        if (ALTITUDE_METERS.equals(altitudeUnit)) return "m";
        if (ALTITUDE_FEET.equals(altitudeUnit)) return "ft";
        // Anything other than "m" or "ft", including "auto", follows the distance setting.
        return useMetric ? "m" : "ft";  // AUTO
    }

    /** true if altitude should be displayed in metres, false for feet. */
    public boolean isAltitudeMetric() {
        if (ALTITUDE_METERS.equals(altitudeUnit)) return true;
        if (ALTITUDE_FEET.equals(altitudeUnit)) return false;
        return useMetric;
    }

    /**
     * True when short distances (below the unit threshold) should be shown in
     * yards rather than feet: only when imperial distance is active AND the
     * device's locale country is one of the YARDS_COUNTRIES (currently GB only).
     */
    public boolean usesYards() {
        if (useMetric) return false;           // yards are an imperial concept
        // Uses the locale country, not the GPS country used by drivesOnLeft(), so riding abroad
        // does not switch between yards and feet.
        String country = Locale.getDefault().getCountry();
        for (String code : YARDS_COUNTRIES) {
            if (code.equals(country)) return true;
        }
        return false;
    }

    /** The sub-mile unit string: "yd" or "ft". */
    public String getSubMileUnit() {
        return usesYards() ? "yd" : "ft";
    }

    /**
     * True when the country the rider is in drives on the left. Uses the GPS-reported country
     * (see {@link #setGpsCountry}); when none is known yet it falls back to the {@link java.util.Locale} country.
     */
    public boolean drivesOnLeft() {
        // The volatile field is read once, so the null/empty check and the lookup see the same
        // value.
        String gps = gpsCountry;
        String country = (gps != null && !gps.isEmpty()) ? gps : java.util.Locale.getDefault().getCountry();
        return isLeftDrivingCountry(country);
    }

    private static boolean isLeftDrivingCountry(String iso2) {
        if (iso2 == null || iso2.isEmpty()) return false;
        for (String code : LEFT_DRIVING_COUNTRIES) {
            if (code.equals(iso2)) return true;
        }
        return false;
    }

    /**
     * Store the GPS-reported country code (trimmed and upper-cased). An empty string reverts
     * {@link #drivesOnLeft()} to the locale country; null is ignored. No-op if the value matches the cached one.
     *
     * Returns {@code true} when drivesOnLeft() changed because of this update.
     */
    public boolean setGpsCountry(String iso2) {
        if (iso2 == null) return false;
        // Upper-casing with Locale.ROOT avoids locale-specific case rules such as the Turkish
        // dotted i, so "gb" always matches "GB".
        String normalised = iso2.trim().toUpperCase(java.util.Locale.ROOT);
        // A repeated report writes nothing and reports no change.
        if (normalised.equals(gpsCountry)) return false;
        // Taken before the field is replaced, so the return value compares the old and new sides
        // of the road.
        boolean wasLeft = drivesOnLeft();
        gpsCountry = normalised;
        // An empty string is stored too, so the "unknown" state persists across restarts. apply()
        // writes asynchronously.
        prefs.edit().putString(KEY_GPS_COUNTRY, normalised).apply();
        // True only when the side changes: going from "FR" to "DE" returns false, from "FR" to
        // "GB" returns true.
        return drivesOnLeft() != wasLeft;
    }

    /** The last GPS-reported country code, or empty when unknown. */
    public String getGpsCountry() {
        String c = gpsCountry;
        return c == null ? "" : c;
    }
    
    // ── Speed ────────────────────────────────────────────────────────────────

    public boolean isSpeedMetric() {
        if (SPEED_KMH.equals(speedUnit)) return true;
        if (SPEED_MPH.equals(speedUnit)) return false;
        return useMetric;
    }

    public double convertSpeed(double kmh) {
        // For example, 100 km/h → 62.1371 → "62 mph" after fmtWhole.
        return isSpeedMetric() ? kmh : kmh * KM_TO_MILES;
    }

    public String formatSpeed(double kmh) {
        double v = convertSpeed(kmh);
        String unit = getSpeedUnit();
        return fmtWhole(v) + " " + unit;
    }

    public String formatSpeedValue(double kmh) {
        return fmtWhole(convertSpeed(kmh));
    }

    public String getSpeedUnit() {
        return isSpeedMetric() ? "km/h" : "mph";
    }

    // ── Altitude ─────────────────────────────────────────────────────────────

    public double convertAltitude(double meters) {
        return isAltitudeMetric() ? meters : meters * METERS_TO_FEET;
    }

    public String formatAltitude(double meters) {
        double v = convertAltitude(meters);
        String unit = getAltitudeUnit();
        return fmtWhole(v) + " " + unit;
    }

    public String formatAltitudeValue(double meters) {
        return fmtWhole(convertAltitude(meters));
    }
    
    // ── Temperature ──────────────────────────────────────────────────────────
    
    /**
     * Check if using Celsius
     */
    public boolean isCelsius() {
        return useCelsius;
    }
    
    /**
     * Convert temperature from Celsius to user's preferred unit
     */
    public double convertTemperature(double celsius) {
        // For example, 20 °C → 68 °F. The formatters below round to whole degrees, so 21.5 °C
        // shows "22°C".
        return useCelsius ? celsius : celsiusToFahrenheit(celsius);
    }
    
    /**
     * Format temperature in preferred unit
     */
    public String formatTemperature(double celsius) {
        double value = convertTemperature(celsius);
        String unit = useCelsius ? "C" : "F";
        return fmtWhole(value) + "°" + unit;
    }
    
    /**
     * Format temperature - value with degree symbol
     */
    public String formatTemperatureValue(double celsius) {
        double value = convertTemperature(celsius);
        return fmtWhole(value) + "°";
    }
    
    /**
     * Format temperature - numeric only
     */
    public String formatTemperatureNumeric(double celsius) {
        double value = convertTemperature(celsius);
        return fmtWhole(value);
    }
    
    /**
     * Get temperature unit string
     */
    public String getTemperatureUnit() {
        return useCelsius ? "C" : "F";
    }
    
    /**
     * Get temperature unit with degree symbol
     */
    public String getTemperatureUnitWithDegree() {
        return "°" + (useCelsius ? "C" : "F");
    }
    
    // ── Pressure ─────────────────────────────────────────────────────────────

    /**
     * Get the current pressure unit string
     */
    public String getPressureUnit() {
        // Returns the stored key ("bar", "kpa" or "psi"), not a display label; see
        // getPressureUnitLabel().
        return pressureUnit;
    }

    /**
     * Get a display-friendly pressure unit label: "PSI", "kPa", or "bar"
     */
    public String getPressureUnitLabel() {
        if (PRESSURE_PSI.equals(pressureUnit)) return "PSI";
        if (PRESSURE_KPA.equals(pressureUnit)) return "kPa";
        return "bar";
    }

    /**
     * Format a BAR pressure value to the user's preferred unit (bar/kPa/PSI).
     * Input barValue is in BAR (e.g., 2.5 for 250 kPa).
     * Output is converted from BAR to display unit.
     */
    public String formatPressureFromBar(double barValue) {
        double kPa = barValue * BAR_TO_KPA;
        return formatPressureFromKPa(kPa);
    }

    /**
     * Assumes input is in kPa and converts to user's preferred unit.
     */
    public String formatPressureFromKPa(double kPaValue) {
        // Bar keeps one decimal, while kPa and PSI are whole. For example, 2.5 bar → 250 kPa →
        // "2.5 bar", "250 kPa" or "36 PSI" (250 × 0.145038 = 36.26).
        if (PRESSURE_PSI.equals(pressureUnit)) {
            double psi = kPaValue * KPA_TO_PSI;
            return fmtWhole(psi) + " PSI";
        } else if (PRESSURE_KPA.equals(pressureUnit)) {
            return fmtWhole(kPaValue) + " kPa";
        } else {
            // BAR
            double bar = kPaValue * KPA_TO_BAR;
            return fmtDecimal(bar, 1) + " bar";
        }
    }

    /**
     * Format a BAR pressure value as value only (no unit suffix).
     */
    public String formatPressureValueFromBar(double barValue) {
        double kPa = barValue * BAR_TO_KPA;
        return formatPressureValueFromKPa(kPa);
    }

    /**
     * Format a kPa pressure value as value only (no unit suffix).
     */
    public String formatPressureValueFromKPa(double kPaValue) {
        if (PRESSURE_PSI.equals(pressureUnit)) {
            double psi = kPaValue * KPA_TO_PSI;
            return fmtWhole(psi);
        } else if (PRESSURE_KPA.equals(pressureUnit)) {
            return fmtWhole(kPaValue);
        } else {
            // BAR
            double bar = kPaValue * KPA_TO_BAR;
            return fmtDecimal(bar, 1);
        }
    }

    /**
     * Convert kPa value to user's preferred pressure unit.
     */
    public double convertPressureFromKPa(double kPaValue) {
        if (PRESSURE_PSI.equals(pressureUnit)) return kPaValue * KPA_TO_PSI;
        if (PRESSURE_KPA.equals(pressureUnit)) return kPaValue;
        // BAR
        return kPaValue * KPA_TO_BAR;
    }

    /**
     * Convert BAR pressure value to user's preferred pressure unit.
     * Input barValue is in BAR; output is in display unit (bar, kPa, or PSI).
     */
    public double convertPressureFromBar(double barValue) {
        double kPa = barValue * BAR_TO_KPA;
        return convertPressureFromKPa(kPa);
    }

    /**
     * Convert a pressure value from user's display unit to BAR (internal base unit).
     * Use this when parsing user input.
     */
    public double convertPressureToBar(double displayValue) {
        // An entry of 36 PSI becomes 36 × 6.89476 × 0.01 ≈ 2.482 bar. PSI is shown whole, so
        // reading a value and entering it back can shift it by up to half a PSI (about 0.034 bar).
        if (PRESSURE_PSI.equals(pressureUnit)) {
            // PSI → kPa → bar
            return displayValue * PSI_TO_KPA * KPA_TO_BAR;
        } else if (PRESSURE_KPA.equals(pressureUnit)) {
            // kPa → bar
            return displayValue * KPA_TO_BAR;
        }
        // Already BAR
        return displayValue;
    }
    
    // ── Time Format ──────────────────────────────────────────────────────────
    
    /**
     * Check if using 24-hour time format
     */
    public boolean is24h() {
        return use24h;
    }
    
    /**
     * Get time format pattern (HH:mm or h:mm a)
     */
    public String getTimePattern() {
        return use24h ? "HH:mm" : "h:mm a";
    }

    /**
     * Format a wall-clock instant with the 12/24h preference, in the default
     * locale and time zone.
     */
    public static String formatTimeOfDay(long epochMillis) {
        // A new SimpleDateFormat is made per call because instances are not safe to share across
        // threads. This static call also throws if init() has not run.
        SimpleDateFormat format = new SimpleDateFormat(getInstance().getTimePattern(), Locale.getDefault());
        return format.format(new Date(epochMillis));
    }
    
    // ── Setters ──────────────────────────────────────────────────────────────

    /**
     * Set distance unit preference (marks as user-override)
     */
    public void setUseMetric(boolean metric) {
        // The field is updated first, so readers see the new value at once. The prefs write is
        // asynchronous via apply().
        this.useMetric = metric;
        this.userOverride = true;

        // Setting any one of the three marks the override. On the next load the other two are then
        // read from their own keys, falling back to the locale when never written.
        prefs.edit()
                .putBoolean(profileKey(KEY_USE_METRIC), metric)
                .putBoolean(profileKey(KEY_USER_OVERRIDE), true)
                .apply();
    }

    /**
     * Set temperature unit preference (marks as user-override)
     */
    public void setUseCelsius(boolean celsius) {
        this.useCelsius = celsius;
        this.userOverride = true;

        prefs.edit()
                .putBoolean(profileKey(KEY_USE_CELSIUS), celsius)
                .putBoolean(profileKey(KEY_USER_OVERRIDE), true)
                .apply();
    }

    /** Set altitude unit (independent of distance unit). */
    public void setAltitudeUnit(boolean metric) {
        // Altitude, speed and pressure are not tied to the override flag. Once stored, AUTO no
        // longer applies for that unit.
        altitudeUnit = metric ? ALTITUDE_METERS : ALTITUDE_FEET;
        prefs.edit().putString(profileKey(KEY_ALTITUDE_UNIT), altitudeUnit).apply();
    }

    /** Set speed unit (independent of all other units). */
    public void setSpeedUnit(boolean metric) {
        speedUnit = metric ? SPEED_KMH : SPEED_MPH;
        prefs.edit().putString(profileKey(KEY_SPEED_UNIT), speedUnit).apply();
    }

    /** Set pressure unit (independent of temperature unit). */
    public void setPressureUnit(String unit) {
        // Only accept the three known short keys; anything else falls back to BAR.
        if (PRESSURE_PSI.equals(unit) || PRESSURE_KPA.equals(unit) || PRESSURE_BAR.equals(unit)) {
            // Validated only here; values read back from prefs are not re-checked.
            pressureUnit = unit;
        } else {
            pressureUnit = PRESSURE_BAR;
        }
        prefs.edit().putString(profileKey(KEY_PRESSURE_UNIT), pressureUnit).apply();
    }
    
    /**
     * Set time format preference (marks as user-override)
     */
    public void setUse24h(boolean use24h) {
        this.use24h = use24h;
        this.userOverride = true;

        prefs.edit()
                .putBoolean(profileKey(KEY_USE_24H), use24h)
                .putBoolean(profileKey(KEY_USER_OVERRIDE), true)
                .apply();
    }
    
    /**
     * Clear user override and revert to locale-based auto-detection
     */
    public void resetToAutoDetect() {
        // Stored metric/Celsius/24h values stay in prefs but are ignored while the flag is false.
        // Altitude, speed and pressure choices are untouched.
        userOverride = false;
        prefs.edit()
                .putBoolean(profileKey(KEY_USER_OVERRIDE), false)
                .apply();

        // Runs after the flag is cleared, so the fields match the locale immediately without a
        // profile reload.
        detectUnitsFromLocale();
    }
    
    /**
     * Check if user has set an override
     */
    public boolean isUserOverride() {
        return userOverride;
    }

    
    // ── Convenience static methods ───────────────────────────────────────────
    
    public static String distance(double km) {
        return getInstance().formatDistance(km);
    }

    /**
     * Smart-unit distance formatter: takes a distance in KM and returns a
     * display string using the most natural unit for the value:
     *   Metric,   < 1 km  → "XXX m"
     *   Metric,  1–99 km  → "XX.X km"
     *   Metric,  ≥ 100 km → "XXX km"
     *   Imperial, < 0.1 mi → "XXX ft"  or  "XXX yd"  (locale-dependent)
     *   Imperial, 0.1–99  → "XX.X mi"
     *   Imperial, ≥ 100   → "XXX mi"
     *
     * Use this anywhere a distance is shown with a fixed label prefix like
     * "Travelled: " or "Remaining: " instead of the hard-coded km/mi formatters.
     */
    public static String distanceSmart(double km) {
        UnitUtils u = getInstance();
        if (u.isMetric()) {
            if (km < 1.0) {
                // Math.round rounds halves toward positive infinity, unlike fmtWhole. 0.9996 km
                // gives "1000 m", not "1.0 km".
                return (int) Math.round(km * 1000) + " m";
            } else if (km < 100) {
                return u.fmtDecimal(km, 1) + " km";
            } else {
                return fmtWhole(km) + " km";
            }
        } else {
            double mi = km * KM_TO_MILES;
            // The threshold is tested in miles, but the count is computed straight from km. 0.1 mi
            // is about 0.1609 km, so sub-mile readouts top out near 528 ft or 176 yd.
            if (mi < MILE_SUBUNIT_THRESHOLD) {
                if (u.usesYards()) {
                    return (int) Math.round(km * KM_TO_YARDS) + " yd";
                } else {
                    return (int) Math.round(km * KM_TO_FEET) + " ft";
                }
            } else if (mi < 100) {
                return u.fmtDecimal(mi, 1) + " mi";
            } else {
                return fmtWhole(mi) + " mi";
            }
        }
    }

    /**
     * Same logic as distanceSmart(double) but returns [valueStr, unitStr]
     * as a two-element array so callers can style them independently.
     * Example: 0.950 km → ["950", "m"]  or  1.5 km → ["1.5", "km"]
     *          US: 0.03 km → ["98", "ft"]  or  0.05 km → ["164", "ft"]
     */
    public static String[] distanceSmartSplit(double km) {
        UnitUtils u = getInstance();
        if (u.isMetric()) {
            if (km < 1.0) {
                // Mirrors distanceSmart band for band. Keep the two in step when changing a
                // threshold or rounding rule.
                return new String[]{String.valueOf((int) Math.round(km * 1000)), "m"};
            } else {
                String v = km < 100 ? u.fmtDecimal(km, 1) : fmtWhole(km);
                return new String[]{v, "km"};
            }
        } else {
            double mi = km * KM_TO_MILES;
            if (mi < MILE_SUBUNIT_THRESHOLD) {
                if (u.usesYards()) {
                    return new String[]{String.valueOf((int) Math.round(km * KM_TO_YARDS)), "yd"};
                } else {
                    return new String[]{String.valueOf((int) Math.round(km * KM_TO_FEET)), "ft"};
                }
            } else {
                String v = mi < 100 ? u.fmtDecimal(mi, 1) : fmtWhole(mi);
                return new String[]{v, "mi"};
            }
        }
    }

    public static String speed(double kmh) {
        return getInstance().formatSpeed(kmh);
    }
    
    public static String temperature(double celsius) {
        return getInstance().formatTemperature(celsius);
    }
    
    public static String altitude(double meters) {
        return getInstance().formatAltitude(meters);
    }

    public static String pressureFromBar(double barValue) {
        return getInstance().formatPressureFromBar(barValue);
    }

    public static String pressureFromKPa(double kPaValue) {
        return getInstance().formatPressureFromKPa(kPaValue);
    }
    
    // ── Private helpers ──────────────────────────────────────────────────────
    
    private double celsiusToFahrenheit(double c) { return (c * 9.0 / 5.0) + 32.0; }
    private double fahrenheitToCelsius(double f) { return (f - 32.0) * 5.0 / 9.0; }

    /**
     * Round to the nearest integer with ties away from zero
     * (0.5 rounds to 1, -0.5 rounds to -1).
     */
    private static long roundHalfUp(double v) {
        // Casting to long truncates toward zero, so 0.5 is added to the magnitude: 2.5 → 3, -2.5 →
        // -3, 2.4 → 2. NaN becomes 0, and values beyond the long range clamp at ±Long.MAX_VALUE.
        return v >= 0 ? (long) (v + 0.5) : -(long) (-v + 0.5);
    }

}
