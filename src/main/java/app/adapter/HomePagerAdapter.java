package app.adapter;

import a.k.a.h;
import a.k.a.o;

public class HomePagerAdapter extends o {

    public String title;

    public HomePagerAdapter(h fm) {
        super(fm);
        this.title = this.title;
    }

    // Number of pages.
    @Override
    public int c() {
        // Pages are numbered 0 to 3; changing this changes how many are offered.
        return 4;
    }

    // Pages have no titles.
    @Override
    public CharSequence d(int position) {
        return null;
    }
}
