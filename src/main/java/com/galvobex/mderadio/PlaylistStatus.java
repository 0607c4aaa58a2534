/*
 * Names the states of a playlist request. Loading, expanding and saving each have their own
 * in-progress, result, failure and cancel values, with UNKNOWN before any request.
 */
package com.galvobex.mderadio;

/**
 * Where a playlist manager stands with its last request. The managers persist the name in their
 * preferences and send it in their broadcasts.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
