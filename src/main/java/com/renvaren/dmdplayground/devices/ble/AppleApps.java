package com.renvaren.dmdplayground.devices.ble;

import java.util.HashMap;
import java.util.Map;

/**
 * Friendly names for the iPhone app a notification came from, resolved from the bundle
 * identifier ANCS supplies as the attribute-0 "app id".
 *
 * Unlisted ids fall back to the last dot-separated segment, lightly capitalized, which is
 * usually close enough (e.g. "com.whatsapp.SomeNewApp" → "SomeNewApp").
 */
public final class AppleApps {

    /**
     * Lookups are exact and case-sensitive against the untrimmed id.
     */
    private static final Map<String, String> NAMES = new HashMap<>();

    static {
        // Built-in iOS apps
        NAMES.put("com.apple.mobilephone", "Phone");
        NAMES.put("com.apple.MobileSMS", "Messages");
        NAMES.put("com.apple.mobilemail", "Mail");
        NAMES.put("com.apple.mobilecal", "Calendar");
        NAMES.put("com.apple.reminders", "Reminders");
        NAMES.put("com.apple.mobilenotes", "Notes");
        NAMES.put("com.apple.mobileslideshow", "Photos");
        NAMES.put("com.apple.MobileStore", "App Store");
        NAMES.put("com.apple.Maps", "Maps");
        NAMES.put("com.apple.facetime", "FaceTime");
        NAMES.put("com.apple.Music", "Music");
        NAMES.put("com.apple.podcasts", "Podcasts");
        NAMES.put("com.apple.tv", "TV");
        NAMES.put("com.apple.weather", "Weather");
        NAMES.put("com.apple.Health", "Health");
        NAMES.put("com.apple.Passbook", "Wallet");
        NAMES.put("com.apple.findmy", "Find My");

        // Messaging / social
        NAMES.put("net.whatsapp.WhatsApp", "WhatsApp");
        NAMES.put("com.burbn.instagram", "Instagram");
        NAMES.put("com.facebook.Facebook", "Facebook");
        NAMES.put("com.facebook.Messenger", "Messenger");
        NAMES.put("com.atebits.Tweetie2", "X");
        NAMES.put("com.toyopagroup.picaboo", "Snapchat");

        // Google
        NAMES.put("com.google.Gmail", "Gmail");
        NAMES.put("com.google.ios.youtube", "YouTube");
        NAMES.put("com.google.hangouts", "Google Chat");

        // Work / productivity / media
        NAMES.put("com.spotify.client", "Spotify");
        NAMES.put("com.tinyspeck.chatlyio", "Slack");
        NAMES.put("com.hammerandchisel.discord", "Discord");
        NAMES.put("ph.telegra.Telegraph", "Telegram");
        NAMES.put("com.microsoft.Office.Outlook", "Outlook");
        NAMES.put("com.microsoft.skype.teams", "Teams");
        NAMES.put("com.skype.skype", "Skype");
        NAMES.put("com.amazon.Amazon", "Amazon");
        NAMES.put("com.ubercab.UberClient", "Uber");
        NAMES.put("com.netflix.Netflix", "Netflix");
    }

    private AppleApps() {
    }

    /**
     * @param bundleId raw attribute-0 app id, may be null/empty if iOS never sent one
     * @return a short, readable app name — never empty, never null
     */
    public static String displayName(String bundleId) {
        // A blank or whitespace-only id is treated as missing.
        if (bundleId == null || bundleId.trim().isEmpty()) {
            return "iPhone";
        }
        String known = NAMES.get(bundleId);
        if (known != null) {
            return known;
        }
        // fall back to the last segment ("Foo.Bar.SomeApp" -> "SomeApp") and capitalize its first letter
        int dot = bundleId.lastIndexOf('.');
        // With no dot, or with a trailing dot, the whole id is used. "myapp" gives "Myapp", and
        // "com.example." stays "Com.example.".
        String tail = (dot >= 0 && dot < bundleId.length() - 1) ? bundleId.substring(dot + 1) : bundleId;
        if (tail.isEmpty()) {
            tail = bundleId;
        }
        // Only the first character is upper-cased and the rest is kept as is. "com.foo.bar" gives
        // "Bar".
        return Character.toUpperCase(tail.charAt(0)) + tail.substring(1);
    }
}
