/*
 * Loading, expanding and saving each have in-progress, done and error values, loading and
 * expanding also a cancelled one, plus STALE, NOT_FOUND and UNKNOWN.
 */
package com.galrivio.saudshuraim;

/**
 * What a playlist manager is doing or last did. Its name() is kept in the manager's preferences
 * and sent in the manager's broadcasts.
 */
public enum PlaylistStatus {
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
