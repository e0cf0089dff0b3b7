/*
 * Stand-in for the YouTube Android Player API, written for this project: the player and its
 * callbacks. No player is ever made here; initialization always fails.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {

    enum PlayerStyle { DEFAULT, MINIMAL, CHROMELESS }

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    void cueVideo(String videoId);

    void release();

    void addFullscreenControlFlag(int flag);

    void setShowFullscreenButton(boolean show);

    void setPlayerStyle(PlayerStyle style);
}
