/*
 * Keeps no state and discards its PostWeb argument, so it only serves as a value of the
 * OnInitializationCompleteListener type wherever one is required.
 */
package app.ui;

import com.garsalia.deirvlonnews.PostWeb;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Callback for MobileAds.initialize. onInitializationComplete ignores the status.
 */
public class PostWebAdListener implements OnInitializationCompleteListener {
    public PostWebAdListener(PostWeb w) {
    }

    @Override
    public void onInitializationComplete(InitializationStatus status) {
    }
}
