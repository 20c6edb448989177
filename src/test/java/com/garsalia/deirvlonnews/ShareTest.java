package com.garsalia.deirvlonnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /** The share button sends the title and a link that Post and PostWeb open the post with again. */
    @Test
    public void sendsTitleAndLinkThatOpensThePost() throws Exception {
        TestSupport.startServer();
        TestSupport.tasksInStep();
        Share share = Robolectric.buildActivity(Share.class,
                new Intent().putExtra("extraData", "on·101")).setup().get();
        TestSupport.idle();
        share.findViewById(R.id.ibShare).performClick();

        Intent chooser = shadowOf(share).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Harbour reopens after winter storms\n\n http://portal.example/dnews?n="));

        Uri link = Uri.parse(text.substring(text.indexOf("http")).trim());
        Post post = Robolectric.buildActivity(Post.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
        TestSupport.idle();
        assertEquals("Harbour reopens after winter storms", post.titleView.getText().toString());

        PostWeb web = Robolectric.buildActivity(PostWeb.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
        TestSupport.idle();
        assertEquals("http://www.dailyglobe.example/world/harbour-reopens",
                shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
