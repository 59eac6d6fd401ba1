/*
 * Statuses reported while a playlist is loaded, expanded or saved; each group has a running state,
 * its outcomes, an error state and, for load and expand, a cancelled state.
 */
package com.telsafen.babbalrai;

/**
 * What Audio212329_PlaylistManager last did or is doing. The names are kept in shared preferences
 * and in broadcasts, so renaming a constant breaks values stored earlier.
 */
public enum PlaylistManagerStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
