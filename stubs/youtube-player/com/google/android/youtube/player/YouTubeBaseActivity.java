// Plain stand-in for the YouTube Android Player API, which no registry serves. It records the
// video instead of playing it.
package com.google.android.youtube.player;

import android.app.Activity;

/**
 * Base activity for screens that hold a YouTubePlayerView.
 */
public class YouTubeBaseActivity extends Activity {
}
