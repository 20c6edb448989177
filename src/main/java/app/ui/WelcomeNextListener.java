package app.ui;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.garsalia.deirvlonnews.Welcome;

public class WelcomeNextListener implements View.OnClickListener {
    public final Welcome welcome;
    public final ViewPager pager;

    public WelcomeNextListener(Welcome welcome, ViewPager pager) {
        this.welcome = welcome;
        this.pager = pager;
    }

    @Override
    public void onClick(View view) {
        // Past the last slide, Next opens the language list instead of paging. Example: with 3
        // slides, a tap on index 2 opens it.
        int current = welcome.viewPager.getCurrentItem() + 1;
        if (current < welcome.slideLayouts.length) {
            pager.setCurrentItem(current);
        } else {
            welcome.openLanguageList();
        }
    }
}
