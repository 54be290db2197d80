package com.renvaren.dmdplayground.utils;

/**
 * Implemented by components that cache themed state and need to re-read
 * {@link AppTheme} tokens when the theme mode changes.
 */
public interface Themeable {

    /**
     * Re-read {@link AppTheme} state and re-paint any view fields the
     * implementer cached at construction time.
     */
    void applyTheme();
}
