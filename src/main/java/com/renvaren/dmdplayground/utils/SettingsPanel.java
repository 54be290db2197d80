package com.renvaren.dmdplayground.utils;

/**
 * Implemented by settings panels whose shown values come from preferences, so an open panel can
 * be found by its id and refreshed after the stored values changed (e.g. a profile switch).
 */
public interface SettingsPanel {

    /** Stable id of the panel, e.g. "app_settings_display". */
    String getPanelId();

    /** Re-read the stored values and update the shown state in place. */
    void reloadFromPrefs();
}
