/*
 * Holds no state, because the constructor discards its Post argument. An instance is just a
 * listener object that can be passed where OnInitializationCompleteListener is required.
 */
package app.ui;

import com.garsalia.deirvlonnews.Post;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Callback for MobileAds.initialize. onInitializationComplete ignores the status.
 */
public class PostAdListener implements OnInitializationCompleteListener {
    public PostAdListener(Post w) {
    }

    @Override
    public void onInitializationComplete(InitializationStatus status) {
    }
}
