/*
 * Click handler that reruns a ForYouFragment's refresh, restarting its feed from the first page.
 */
package app.feed;

import android.view.View;

public class RetryClickListener implements View.OnClickListener {
    public final ForYouFragment feedFragment;

    public RetryClickListener(ForYouFragment feedFragment) {
        this.feedFragment =feedFragment;
    }

    @Override
    public void onClick(View v) {
        feedFragment.refresh();
    }
}
