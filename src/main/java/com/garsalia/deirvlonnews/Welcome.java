/*
 * Runs the first-start screen: a timed title, logo and language reveal, plus a three-page intro
 * slider. onCreate starts a chain of handler runnables that show the title at once, the logo two
 * seconds later and the language picker two seconds after that. Picking a language saves a short
 * code under "lng" in the "GarsaliaNews" preferences. The slider's adapter, page listener and dot
 * row all read slideLayouts, which must be set before updateDots first runs. If slider setup
 * throws, the activity moves on to LanguageList and closes itself.
 */
package com.garsalia.deirvlonnews;

import androidx.appcompat.app.AppCompatActivity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.ui.WelcomeNextListener;
import app.ui.WelcomeSkipListener;

public class Welcome extends AppCompatActivity
        implements AdapterView.OnItemSelectedListener {
    //variables related to the language list
    public LinearLayout languageLayout;
    public Button startButton,nextButton;
    public TextView titleView;
    public ImageView logoView;
    /**
     * One handler on the main looper posts every step of the reveal chain.
     */
    public Handler handler = new Handler();
    //the vars and functions for the slider welcome introduction
    public ViewPager viewPager;
    public LinearLayout dotsLayout;
    public TextView[] dotViews;
    /**
     * Layout ids of the slides. Its length sets the page count and the number of dots, and marks
     * the last page.
     */
    public int[] slideLayouts;
    // starting page index
    public static final int START_PAGE = 0;
    public Button skipButton;
    public WelcomePagerAdapter pagerAdapter;

    /**
     * Reveals the slider container that sits in the same layout.
     */
    public void finishWelcome(View view){
        View slidesLayout = findViewById(R.id.rlWelcomeSlider);
        slidesLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        // On Lollipop and later the content is laid out behind the status bar, and the slider
        // setup below makes that bar transparent.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            // Draw the layout behind the status bar.
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }
        //variables related to the language list
            titleView = (TextView) findViewById(R.id.tvWelcome);
            TextView dnewsText = (TextView) findViewById(R.id.tvDnews);
            startButton = (Button) findViewById(R.id.btnStart);
            languageLayout = (LinearLayout) findViewById(R.id.llLanguage);
            logoView = (ImageView) findViewById(R.id.ivDnews);
        // A zero delay still runs after onCreate returns, which starts the timed chain.
        handler.postDelayed(showTitleTask, 0);
        try {
            viewPager = (ViewPager) findViewById(R.id.view_pager);
            dotsLayout = (LinearLayout) findViewById(R.id.layoutDots);
            skipButton = (Button) findViewById(R.id.btn_skip);
            nextButton = (Button) findViewById(R.id.btn_next);
            // layouts of all 3 welcome sliders
            slideLayouts = new int[]{R.layout.slide_screen1, R.layout.slide_screen2,R.layout.slide_screen3};

            // adding bottom dots
            updateDots(0);

            //making notification bar transparent
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Only inside the try, so a failure before this point also leaves the status bar
                // unchanged.
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.TRANSPARENT);
            }

            // Both button listeners get this activity, and the next listener also gets the pager.
            pagerAdapter = new WelcomePagerAdapter();
            viewPager.setAdapter(pagerAdapter);
            viewPager.addOnPageChangeListener(pageChangeListener);
            WelcomeSkipListener welcomeSkipListener = new WelcomeSkipListener(this);
            skipButton.setOnClickListener(welcomeSkipListener);
            WelcomeNextListener welcomeNextListener = new WelcomeNextListener(this, viewPager);
            nextButton.setOnClickListener(welcomeNextListener);
        }catch(Exception y){
            // Any exception during slider setup skips the welcome and opens the language list.
            openLanguageList();
        }
    }
    //Language Spinner and a Button in the begin for slides
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // An item was selected.
        Object item = parent.getItemAtPosition(pos);
        // Matches the spinner's display names exactly. A name that matches none saves nothing, but
        // the start button is still shown.
        String selectedLng = item.toString();
        if(selectedLng.equals("Azərbaycanca")) {
            saveLanguage("lng", "az");
        }
        else if(selectedLng.equals("Türkçe")) {
            saveLanguage("lng", "tr");
        }
        else if(selectedLng.equals("English")) {
            saveLanguage("lng", "en");
        }
        else if(selectedLng.equals("Русский")) {
            saveLanguage("lng", "ru");
        }
        else if( selectedLng.equals("বাংলা")) {
            saveLanguage("lng", "bn");
        }
        else if(selectedLng.equals("हिंदी")) {
            saveLanguage("lng", "hi");
        }
        else if(selectedLng.equals("తెలుగు")) {
            saveLanguage("lng", "te");
        }
        // Shows the start button after each selection, including the one the spinner reports when
        // the listener is first set.
        startButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Another interface callback
    }

    /**
     * First step of the reveal. Each step schedules the next one two seconds later, so the buttons
     * appear at about four seconds.
     */
    public Runnable showTitleTask = new Runnable() {
        @Override
        public void run() {
            titleView.setVisibility(View.VISIBLE);
            handler.postDelayed(showLogoTask, 2000);
        }
    };

    public Runnable showLogoTask = new Runnable() {
        @Override
        public void run() {
            logoView.setVisibility(View.VISIBLE);
            handler.postDelayed(showButtonsTask, 2000);
        }
    };

    public Runnable showButtonsTask = new Runnable() {
        @Override
        public void run() {
            languageLayout.setVisibility(View.VISIBLE);
            startButton.setVisibility(View.VISIBLE);
            // Registered only now: the spinner reports its first selection at its first layout,
            // which would show the start button before its turn.
            ((Spinner) findViewById(R.id.spLanguage)).setOnItemSelectedListener(Welcome.this);
        }
    };

    /**
     * Rebuilds every dot on each call rather than recolouring the existing ones.
     */
    public final void updateDots(int currentPage) {
        dotViews = new TextView[slideLayouts.length];

        // Both colour arrays are indexed by the page number, so each needs at least one entry per
        // slide. All dots take the current page's inactive colour.
        int[] colorsActive = getResources().getIntArray(R.array.array_dot_active);
        int[] colorsInactive = getResources().getIntArray(R.array.array_dot_inactive);

        dotsLayout.removeAllViews();
        for (int i = 0; i < dotViews.length; i++) {
            dotViews[i] = new TextView(this);
            dotViews[i].setText(Html.fromHtml("&#8226;"));
            dotViews[i].setTextSize(35);
            dotViews[i].setTextColor(colorsInactive[currentPage]);
            dotsLayout.addView(dotViews[i]);
        }

        // Then only the dot for currentPage gets the active colour.
        if (dotViews.length > 0)
            dotViews[currentPage].setTextColor(colorsActive[currentPage]);
    }

    /**
     * Finishes this activity, so Back from the language list doesn't return here.
     */
    public void openLanguageList(){
        Intent languageList = new Intent (this,LanguageList.class);
        startActivity(languageList);
        finish();
    }

    public void saveLanguage(String key, String value){
        SharedPreferences settings = getApplicationContext().getSharedPreferences("GarsaliaNews", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key,value);
        // apply writes to disk in the background, and later reads of the same preferences already
        // see the value.
        editor.apply();
    }

    //	View pager listener for slide changes listener
    public ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int i) {

        }

        @Override
        public void onPageSelected(int i) {
            // Page i goes from 0 to slideLayouts.length - 1, so with three slides page 2 is
            // treated as the last one.
            updateDots(i);
            // changing the next button text between start and next
            if (i == slideLayouts.length - 1) {
                // last page, show the start text
                nextButton.setText(getString(R.string.start));
                // Skip is hidden on the last page, where next already ends the intro.
                skipButton.setVisibility(View.GONE);
            } else {
                // still pages are left
                nextButton.setText(getString(R.string.next));
                skipButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }
    };

    public class WelcomePagerAdapter extends PagerAdapter {

        public LayoutInflater inflater;

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The inflater is fetched on each call and kept in the field.
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The view is inflated without attaching and then added by hand. The returned view is
            // the key that isViewFromObject compares.
            View view = inflater.inflate(slideLayouts[position], container, false);
            // The pager doesn't add pages itself, so instantiateItem must attach the view to the
            // container.
            container.addView(view);

            return view;
        }

        @Override
        public int getCount() {
            // Three pages with the current slide list.
            return slideLayouts.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // A page matches only the exact view instance returned by instantiateItem.
            return view == obj;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same view instance that instantiateItem added and returned.
            View view = (View) object;
            container.removeView(view);
        }

    }
}
