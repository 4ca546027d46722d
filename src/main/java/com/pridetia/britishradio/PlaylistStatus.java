package com.pridetia.britishradio;

/**
 * Status of a playlist manager's last step (load, expand, save); stored by name in the manager's
 * preferences and sent by name in its broadcasts.
 */
public enum PlaylistStatus {
    /**
     * The names are stored and sent, so renaming a constant breaks stored values.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
