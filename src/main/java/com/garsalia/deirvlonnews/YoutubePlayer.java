/*
 * Plays a YouTube video full screen from the "url" extra. onCreate shows the player view and
 * starts its initialisation with a developer key decoded from a constant. Once it is ready, the
 * listener keeps the first comma-separated link, strips the embed prefix to get a video id, then
 * loads and plays it. Back closes the activity.
 */
package com.garsalia.deirvlonnews;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

public class YoutubePlayer extends YouTubeBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_player);
        Intent intent = getIntent();
        final String url = intent.getStringExtra("url");
        YouTubePlayerView player = (YouTubePlayerView) findViewById(R.id.player);
        player.setVisibility(View.VISIBLE);

        YouTubePlayer.OnInitializedListener listener = new YouTubePlayer.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
                String link = url;
                if (link.indexOf(",") != -1) {
                    link = link.split(",")[0];
                }
                // For an embed link followed by a comma and another link, the first part is kept
                // and the prefix is removed, which leaves the id; a link without that prefix is
                // used whole.
                String id = link.replace("https://www.youtube.com/embed/", "");
                player.loadVideo(id);
                player.setFullscreen(true);
                player.play();

            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {

            }
        };
        // The constant is Base64-decoded into text that is itself Base64, then decoded a second
        // time to get the key.
        String key = new String(Base64.decode("UVVsNllWTjVSRWd4UTNWVGQwZHRZbVZ0VFVvM1ZVcGxTMEYzUTNWa1dVNHpTSGxGVVdsMw==", Base64.DEFAULT));
        String developerKey = new String(Base64.decode(key, Base64.DEFAULT));
        // The result must not be null or empty: initialize rejects such a key.
        player.initialize(developerKey, listener);

    }

    @Override
    public void onBackPressed() {
        finish();
    }

}
