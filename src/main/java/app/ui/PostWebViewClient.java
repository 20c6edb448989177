package app.ui;

import android.graphics.Bitmap;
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
        // 8 is View.GONE and 0 is View.VISIBLE. The bar shows while a page loads.
        web.progressBar.setVisibility(8);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        web.progressBar.setVisibility(0);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true keeps every followed link inside this WebView.
        view.loadUrl(url);
        return true;
    }
}
