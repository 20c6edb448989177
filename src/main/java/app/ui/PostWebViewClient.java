/*
 * Links WebView page events to the PostWeb progress bar, showing it when a page starts and hiding
 * it when the page finishes. Link clicks are loaded in the same WebView.
 */
package app.ui;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garsalia.deirvlonnews.PostWeb;

public class PostWebViewClient extends WebViewClient {
    public final PostWeb web;

    public PostWebViewClient(PostWeb postWeb) {
        this.web = postWeb;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // The bar shows while a page loads.
        web.progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        web.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true after loading here stops the default handling, so the page opens in this
        // WebView and is not passed to another app.
        view.loadUrl(url);
        return true;
    }
}
