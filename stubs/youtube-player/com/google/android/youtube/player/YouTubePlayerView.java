// Plain stand-in for the YouTube Android Player API, which no registry serves. It records the
// video instead of playing it.
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A view that hands a recording player to its listener. Nothing is played: the player keeps the
 * last video id it was asked to load and whether it was made fullscreen and started, in public
 * fields a test can read.
 */
public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    /**
     * The player most recently handed out by any view, or null before the first initialize.
     */
    public static RecordingPlayer lastPlayer;

    /**
     * This view's player, or null until initialize succeeds.
     */
    public RecordingPlayer player;

    public YouTubePlayerView(Context context) {
        // Any context is accepted here, whereas the real view throws IllegalStateException unless
        // it is a YouTubeBaseActivity.
        super(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Rejects a null or empty key; otherwise reports success at once with a new recording player.
     */
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        if (developerKey == null || developerKey.isEmpty()) {
            throw new IllegalArgumentException("Developer key cannot be null or empty");
        }
        player = new RecordingPlayer();
        lastPlayer = player;
        // Success comes at once, on the calling thread, whereas the real view reports later, after
        // reaching the YouTube service.
        listener.onInitializationSuccess(this, player, false);
    }

    /**
     * Records what it is asked to do instead of playing anything.
     */
    public static class RecordingPlayer implements YouTubePlayer {
        /** The last video id passed to loadVideo, or null. */
        public String videoId;
        public boolean fullscreen;
        public boolean playing;

        @Override
        public void loadVideo(String videoId) {
            this.videoId = videoId;
        }

        @Override
        public void setFullscreen(boolean fullscreen) {
            this.fullscreen = fullscreen;
        }

        @Override
        public void play() {
            playing = true;
        }
    }
}
