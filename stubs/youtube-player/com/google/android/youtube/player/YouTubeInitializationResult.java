// Plain stand-in for the YouTube Android Player API, which no registry serves. It records the
// video instead of playing it.
package com.google.android.youtube.player;

/**
 * Why a player could not be initialized. The stand-in never fails, so this is only passed by
 * callers and tests.
 */
public enum YouTubeInitializationResult {
    /**
     * The real API has more result values, such as SERVICE_MISSING.
     */
    SUCCESS,
    INTERNAL_ERROR
}
