package app.ui;

import android.view.View;

import com.garsalia.deirvlonnews.Welcome;

public class WelcomeSkipListener implements View.OnClickListener {
    public final Welcome welcome;

    public WelcomeSkipListener(Welcome welcome) {
        this.welcome = welcome;
    }

    @Override
    public void onClick(View view) {
        // Ends the welcome flow at once from any slide by opening the language list.
        welcome.openLanguageList();
    }
}
