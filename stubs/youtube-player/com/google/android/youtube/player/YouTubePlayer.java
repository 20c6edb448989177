// Plain stand-in for the YouTube Android Player API, which no registry serves. It records the
// video instead of playing it.
package com.google.android.youtube.player;

/**
 * The player handed to OnInitializedListener once a YouTubePlayerView is initialized.
 */
public interface YouTubePlayer {

    /**
     * The real interface also has cueVideo, pause and more.
     */
    void loadVideo(String videoId);

    void setFullscreen(boolean fullscreen);

    void play();

    /**
     * What initialized the player (the YouTubePlayerView).
     */
    interface Provider {
    }

    interface OnInitializedListener {

        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }
}
