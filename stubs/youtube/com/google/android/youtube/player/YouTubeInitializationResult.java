/*
 * Stand-in for the YouTube Android Player API, written for this project: why a player could not
 * start. Here the player service is never available.
 */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SERVICE_MISSING;

    public boolean isUserRecoverableError() {
        return false;
    }
}
