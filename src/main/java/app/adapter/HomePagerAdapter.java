package app.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.feed.ForYouFragment;
import app.feed.NewsFragment;
import app.feed.NewsListFragment;
import app.feed.OfflineFragment;

public class HomePagerAdapter extends FragmentPagerAdapter {

    public String title;

    public HomePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    // One page per tab, in the order of MainActivity's tab icons: for you, discover, saved,
    // history.
    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new ForYouFragment();
            case 1:
                return new NewsFragment();
            case 2:
                return new OfflineFragment();
            default:
                return new NewsListFragment();
        }
    }

    // Number of pages.
    @Override
    public int getCount() {
        // Pages are numbered 0 to 3; changing this changes how many are offered.
        return 4;
    }

    // Pages have no titles.
    @Override
    public CharSequence getPageTitle(int position) {
        return null;
    }
}
