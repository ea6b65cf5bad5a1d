package com.MinoVik.SongsAppMusics;

/**
 * The state of a playlist manager's last request, kept in its preferences and sent in its
 * broadcasts by name.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
