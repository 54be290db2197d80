package com.renvaren.dmdplayground.recording;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvaren.dmdplayground.map.gpx.WaypointCatalog;

import java.util.ArrayList;
import java.util.List;

/**
 * MRU storage for the waypoint sheet's Quick Pick row.
 *
 * <p>Keeps the last {@value #MAX} symbols the user actually chose and
 * blends them with a fixed default order so the row stays useful
 * before any history has accumulated. Backed by SharedPreferences.</p>
 *
 * Symbol labels are looked up live from {@link WaypointCatalog}
 * rather than stored.
 */
public final class RecentWaypointSymbols {

    private static final String PREFS_NAME = "DMDPlayground_waypoint_recents";
    private static final String KEY_RECENTS = "recent_syms";
    /**
     * Entries are joined with this separator. readRecents splits on the escaped "\\|" because
     * split takes a regular expression.
     */
    private static final String SEP = "|";
    public  static final int    MAX = 6;

    /**
     * Default seed, in preferred display order.
     *
     * <p>If a default symbol name isn't found in the catalogue,
     * <code>getQuickPicks()</code> skips it and the row fills from
     * the rest of the catalogue.</p>
     */
    private static final String[] DEFAULT_ORDER = {
        "danger", "Water Crossing", "gas station",
        "campground", "scenic area", "Slow Down"
    };

    private final SharedPreferences prefs;

    public RecentWaypointSymbols(Context ctx) {
        this.prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns up to {@value #MAX} symbol names, most-recent first,
     * then defaults to fill any gap. Never returns duplicates.
     */
    public List<String> getQuickPicks() {
        // addIfNew enforces the MAX cap, case-insensitive de-duplication and catalogue membership.
        // The three passes below only decide the order of candidates.
        List<String> out = new ArrayList<>(MAX);
        for (String s : readRecents()) addIfNew(out, s);
        for (String s : DEFAULT_ORDER) addIfNew(out, s);
        // Back-fill from the rest of the catalogue so the row stays full.
        for (String[][] section : WaypointCatalog.SECTION_SYMBOLS) {
            for (String[] entry : section) {
                addIfNew(out, entry[1]);
            }
            if (out.size() >= MAX) break;
        }
        return out;
    }

    /**
     * Records that the user just picked this symbol.
     * No-op if the symbol isn't part of the catalogue.
     */
    public void remember(String symbol) {
        if (symbol == null || symbol.trim().isEmpty()) return;
        // Unknown symbols are never stored, so the saved list holds only catalogue names.
        if (!isKnown(symbol)) return;
        List<String> recents = readRecents();
        // Move to front if already present, otherwise prepend.
        for (int i = recents.size() - 1; i >= 0; i--) {
            if (recents.get(i).equalsIgnoreCase(symbol)) recents.remove(i);
        }
        recents.add(0, symbol);
        while (recents.size() > MAX) recents.remove(recents.size() - 1);
        prefs.edit().putString(KEY_RECENTS, String.join(SEP, recents)).apply();
    }

    private List<String> readRecents() {
        String raw = prefs.getString(KEY_RECENTS, "");
        List<String> out = new ArrayList<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String s : raw.split("\\|")) {
            s = s.trim();
            // Entries that have left the catalogue are dropped on read, but storage is not
            // rewritten.
            if (!s.isEmpty() && isKnown(s)) out.add(s);
        }
        return out;
    }

    private static void addIfNew(List<String> list, String name) {
        if (list.size() >= MAX || name == null) return;
        for (String existing : list) {
            if (existing.equalsIgnoreCase(name)) return;
        }
        if (isKnown(name)) list.add(name);
    }

    public static boolean isKnown(String symbol) {
        if (symbol == null) return false;
        for (String[][] section : WaypointCatalog.SECTION_SYMBOLS) {
            for (String[] entry : section) {
                // Column 1 of an entry is the symbol name, and column 0 is the label that labelFor
                // returns.
                if (entry[1].equalsIgnoreCase(symbol)) return true;
            }
        }
        return false;
    }

    /**
     * Returns the human-readable label that pairs with the given
     * symbol name from the catalogue, or the raw name if no match.
     */
    public static String labelFor(String symbol) {
        if (symbol == null) return "";
        for (String[][] section : WaypointCatalog.SECTION_SYMBOLS) {
            for (String[] entry : section) {
                if (entry[1].equalsIgnoreCase(symbol)) return entry[0];
            }
        }
        return symbol;
    }
}
