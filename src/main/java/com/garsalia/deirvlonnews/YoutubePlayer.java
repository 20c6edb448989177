package com.garsalia.deirvlonnews;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Base64;
import android.view.View;

import b.c.b.c.a.b_2;
import b.c.b.c.a.c;
import b.c.b.c.a.d;
import b.c.b.c.a.g.j;
import b.c.b.c.a.g.l;

import com.google.android.youtube.player.YouTubePlayerView;

/**
 * Plays the first video link from the "url" extra in a YouTubePlayerView.
 */
public class YoutubePlayer extends b_2 {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_player);
        Intent intent = getIntent();
        final String url = intent.getStringExtra("url");
        YouTubePlayerView player = (YouTubePlayerView) findViewById(R.id.player);
        player.setVisibility(View.VISIBLE);

        d.a_2 listener = new d.a_2() {
            @Override
            public void b(d.b_2 provider, d player, boolean wasRestored) {
                String link = url;
                // Only the first of several comma-separated links is used.
                if (link.indexOf(",") != -1) {
                    link = link.split(",")[0].toString();
                }
                String id = link.replace("https://www.youtube.com/embed/", "");
                l youTubePlayer = (l) player;

                try {

                    youTubePlayer.b_4.c4(id, 0);
                } catch (RemoteException e) {
                    // A RemoteException from any of the three calls is rethrown wrapped in j, so
                    // later calls do not run.
                    throw new j(e);
                }

                try {
                    youTubePlayer.b_4.b3(true);
                } catch (RemoteException e) {
                    throw new j(e);
                }

                try {
                    youTubePlayer.b_4.i();

                } catch (RemoteException e) {
                    throw new j(e);
                }

            }

            @Override
            public void a(d.b_2 provider, c result) {

            }
        };
        // The key is Base64-decoded twice, because the first decode yields another Base64 string.
        String key = new String(Base64.decode("UVVsNllWTjVSRWd4UTNWVGQwZHRZbVZ0VFVvM1ZVcGxTMEYzUTNWa1dVNHpTSGxGVVdsMw==", Base64.DEFAULT));
        String developerKey = new String(Base64.decode(key, Base64.DEFAULT));
        // The result must not be null or empty before it is passed on.
        b.c.b.b.a_2.b(developerKey, "Developer key cannot be null or empty");
        player.d.b(player, developerKey, listener);

    }

    @Override
    public void onBackPressed() {
        finish();
    }

}
