package com.brarodor.acc;

/**
 * State of a playlist manager's last job. name() is stored in the manager's preferences and
 * broadcast, and read back with valueOf: never rename a constant.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
