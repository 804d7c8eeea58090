/*
 * Lists the states a playlist manager passes through while loading, expanding and saving, each
 * with its cancelled or error outcome.
 */
package com.mivorio.dev455241.app414934;

/** Status of a playlist manager, kept under "STATUS" in its preferences and sent with its broadcasts. */
enum PlaylistStatus
{
    UNKNOWN,
    LOADING, CANCELLED_LOADING, ERROR_LOADING, STALE, FRESH, NOT_FOUND,
    EXPANDING, CANCELLED_EXPANDING, EXPANDED, ERROR_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
