/*
 * Hosts the app's four tabbed pages and runs start-up housekeeping. onCreate applies the stored
 * language before inflating, starts backgroundNotif, picks the dark or light layout and hides the
 * loading overlay after two seconds. It then attaches HomePagerAdapter to the tabs. It also
 * updates launch counters in two preference files, which decide when the rating dialog and the
 * update dialog appear; both dialogs use RateDialogListener. The language code comes from the
 * "GarsaliaNews" file that LanguageList writes, and onResume applies it again.
 */
package com.garsalia.deirvlonnews;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import app.adapter.HomePagerAdapter;

import app.news.ui.dialog.RateDialogListener;

import com.google.android.material.tabs.TabLayout;

import java.util.Locale;

public class MainActivity extends AppCompatActivity {
    public TabLayout tabLayout;
    public RelativeLayout loadingView;
    public Handler handler = new Handler();
    /**
     * Posted through handler, so it runs on the main thread, where the overlay view can be
     * changed.
     */
    public Runnable hideLoadingTask = new Runnable() {
        @Override
        public void run() {
            loadingView.setVisibility(View.GONE);
        }
    };

    public void clickMenu(View v) {
        startActivity(new Intent(this, Settings.class));
    }

    public void onClickCategories(View v) {
        startActivity(new Intent(this, CategoriesManager.class));
        MainActivity.this.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applied before setContentView so that strings inflated into the layout use the stored
        // language.
        applyLocale(getPreference("lng"));

        startService(new Intent(this, backgroundNotif.class));

        setContentView(R.layout.activity_main);

        if (getApplication().getSharedPreferences("GarsaliaNews", MODE_PRIVATE).getBoolean("dark", false)) {
            setContentView(R.layout.activity_main_dk);
        }
        else {
            setContentView(R.layout.activity_main);
        }

        loadingView = findViewById(R.id.rlLoading);
        handler.postDelayed(hideLoadingTask, 2000);

        if (getPreference("lng") == "") {
            startActivity(new Intent(this, Welcome.class));
            MainActivity.this.finish();
        }

        try {
            Intent i = new Intent(this, backgroundNotif.class);
            if(startService(i) == null)
                startService(i);
        } catch(Exception ignored) { }

        try {
            // Get ViewPager
            ViewPager viewPager =  findViewById(R.id.viewpager);
            // Custom adapter that holds the fragments
            HomePagerAdapter homePagerAdapter = new HomePagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(homePagerAdapter);
            // "Attach" ViewPager to the TabLayout
            tabLayout =  findViewById(R.id.sliding_tabs);
            tabLayout.setupWithViewPager(viewPager);
            // Set the tab icons and select the first tab
            tabLayout.getTabAt(0).setIcon(R.drawable.ic_for_you);
            tabLayout.getTabAt(1).setIcon(R.drawable.ic_discover);
            tabLayout.getTabAt(2).setIcon(R.drawable.ic_save);
            tabLayout.getTabAt(3).setIcon(R.drawable.ic_history);
            tabLayout.getTabAt(0).select();
        } catch (Exception e) {
            startActivity(new Intent(this, MainActivity.class));
            MainActivity.this.finish();
        }

        SharedPreferences prefs = getSharedPreferences("apprater", MODE_PRIVATE);
        if (!prefs.getBoolean("dontshowagain", false)) {
            SharedPreferences.Editor editor = prefs.edit();
            // Increment launch counter.
            long launch_count = prefs.getLong("launch_count", 0) + 1;
            editor.putLong("launch_count", launch_count);
            // Get date of first launch.
            Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
            if (date_firstLaunch == 0) {
                date_firstLaunch = System.currentTimeMillis();
                editor.putLong("date_firstlaunch", date_firstLaunch);
            }

            // Show the dialog after at least 3 launches and 5 seconds since the first launch.
            if (launch_count >= 3) {
                if (System.currentTimeMillis() >= date_firstLaunch + 5000) {
                    RateDialogListener.showRateDialog(this, editor);
                    editor.putLong("launch_count", 0);
                }
            }
            // commit writes synchronously, so the count and first-launch time are on disk before
            // onCreate continues.
            editor.commit();
        }

        SharedPreferences dontshowagain_update = getSharedPreferences("update", MODE_PRIVATE);
        if (!dontshowagain_update.getBoolean("dontshowagain_update_update", false)) {
            // "app_version" defaults to 0 when it has never been written, which keeps the update
            // dialog hidden.
            int version = dontshowagain_update.getInt("app_version", 0);

            SharedPreferences.Editor editor = dontshowagain_update.edit();

            long launch_count = dontshowagain_update.getLong("update_launch_count", 0) + 1;
            editor.putLong("update_launch_count", launch_count);

            Log.d("XXX: ", "" + version);

            // Example: with a stored version of 34, the sixth launch since the last reset shows
            // the dialog and resets the count to 0. A stored version of 33 or less never shows it.
            if (version > 33) {
                if (version != 0) {
                    if (launch_count > 5) {
                        String[] options = {
                                "" + getResources().getString(R.string.update),
                                "" + getResources().getString(R.string.rate_remind),
                                "" + getResources().getString(R.string.rate_thanks)
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(getResources().getString(R.string.update_title));
                        // RateDialogListener handles the three options and receives the editor for
                        // the "update" preference file.
                        builder.setItems(options, new RateDialogListener(this, editor));

                        // Show the alert dialog
                        builder.show();

                        editor.putLong("update_launch_count", 0);
                    }
                }
            }
            editor.commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sets the stored language again each time the activity returns to the foreground.
        applyLocale(getPreference("lng"));
    }

    public String getPreference(String name) {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("GarsaliaNews", MODE_PRIVATE);
        // Returns "" when the key has never been saved.
        return prefs.getString(name, "");
    }

    public final void applyLocale(String language) {
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();

        // Configuration.setLocale exists from API 17; older versions set the public locale field
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            configuration.setLocale(new Locale(language.toLowerCase()));
        else
            configuration.locale = new Locale(language.toLowerCase());

        // Pushes the changed configuration into this context's Resources, so later string lookups
        // use the new language.
        resources.updateConfiguration(configuration, displayMetrics);
    }
}
