package com.tormeren.blackpink_kpop_piano;

/**
 * The stage a playlist manager is in, or how its last request ended.
 */
public enum PlaylistStatus
{
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
