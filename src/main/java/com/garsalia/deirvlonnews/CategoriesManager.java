/*
 * Lets the user switch the "for you" feed between automatic and manual interests and edit the
 * manual list. onCreate loads the "auto-interest" preference into the switch and writes every
 * toggle back. refreshTags rebuilds tags, the matching selectedTags flags and the comma-joined
 * manual list from two TagDb tables named by the current "lng", then opens the choice or reset
 * dialog. The choice dialog writes into selectedTags, so both buttons reload through refreshTags
 * right before their dialog opens.
 */
package com.garsalia.deirvlonnews;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.db.Tag;
import app.db.TagDb;
import app.ui.CategoryChoiceListener;
import app.ui.DismissClickListener;
import app.ui.ResetDatabaseClickListener;
import app.ui.ResetTagsClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen for the interests of the "for you" feed: the "auto-interest" switch, and the manual list
 * kept in TagDb(lng + "-manuel"), chosen from the tags read so far in TagDb(lng).
 */
public class CategoriesManager extends AppCompatActivity {

    public Switch autoInterestSwitch;
    public TextView manualTagsText;
    // The tags read so far, and whether each one is in the manual list, index for index.
    public List<Tag> tags = new ArrayList<>();
    public boolean[] selectedTags = new boolean[0];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_categories_manager);
        autoInterestSwitch = (Switch)findViewById(R.id.switchAutoInterest);
        manualTagsText = (TextView)findViewById(R.id.tvManualTags);
        // ForYouFragment reads "" (never set) as automatic too.
        String autoInterest = getPreference("auto-interest");
        // Any other stored value, such as "false", leaves the switch off.
        autoInterestSwitch.setChecked(autoInterest.equals("") || autoInterest.equals("true"));
        autoInterestSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stored as the string "true" or "false", the same form onCreate reads back
                // through getPreference.
                SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("GarsaliaNews", MODE_PRIVATE).edit();
                editor.putString("auto-interest", isChecked ? "true" : "false");
                editor.apply();
            }
        });
        refreshTags(false, false);
    }

    /**
     * Reloads tags, selectedTags and the manual list text, then shows the choice dialog when
     * showChoice is true and the reset question when showReset is true.
     */
    public void refreshTags(boolean showChoice, boolean showReset) {
        String lng = getPreference("lng");
        // Both tables are named by the current language, so a different "lng" shows a different
        // set of read tags and manual choices.
        TagDb tagDb = new TagDb(this, lng);
        tags = tagDb.getAllTags();
        tagDb.close();

        TagDb manualDb = new TagDb(this, lng + "-manuel");
        // names and selectedTags share indexes with tags, so position i in the dialog stands for
        // tags.get(i).
        String[] names = new String[tags.size()];
        selectedTags = new boolean[tags.size()];
        for (int i = 0; i < tags.size(); i++) {
            names[i] = tags.get(i).name;
            // Only a return of exactly 1 marks the tag as chosen.
            selectedTags[i] = manualDb.existsByName(names[i]) == 1;
        }
        // Builds "a, b, c" by putting the separator before every name but the first: an empty
        // manual table gives "", and tech then sport gives "tech, sport".
        String manualTags = "";
        List<Tag> manualList = manualDb.getAllTags();
        for (int i = 0; i < manualList.size(); i++) {
            if (i > 0)
                manualTags += ", ";
            manualTags += manualList.get(i).name;
        }
        // manualDb stays open until both the per-tag checks and the full listing are done.
        manualDb.close();
        manualTagsText.setText(manualTags);

        if (showChoice) {
            AlertDialog.Builder builder = new AlertDialog.Builder(CategoriesManager.this);
            builder.setTitle(R.string.choose_interests);
            // The dialog writes each check into selectedTags itself, which ResetTagsClickListener
            // then reads.
            builder.setMultiChoiceItems(names, selectedTags, new CategoryChoiceListener(CategoriesManager.this, new ArrayList()));
            builder.setPositiveButton(R.string.save, new ResetTagsClickListener(CategoriesManager.this));
            builder.setNegativeButton(R.string.cancel, new DismissClickListener(CategoriesManager.this));
            builder.show();
        }
        if (showReset) {
            AlertDialog.Builder builder = new AlertDialog.Builder(CategoriesManager.this);
            builder.setTitle(R.string.reset_interests_question);
            builder.setPositiveButton(R.string.yes, new ResetDatabaseClickListener(CategoriesManager.this));
            builder.setNegativeButton(R.string.no, new DismissClickListener(CategoriesManager.this));
            builder.show();
        }
    }

    /**
     * Each button reloads first, so its dialog reflects the tables as they are at that moment.
     */
    public void onClickChooseInterests(View v) {
        refreshTags(true, false);
    }

    public void onClickResetInterests(View v) {
        refreshTags(false, true);
    }

    /**
     * Returns by starting MainActivity anew, as Settings does.
     */
    public void back(View v) {
        finish();
        startActivity(new Intent(CategoriesManager.this, MainActivity.class));
    }

    @Override
    public void onBackPressed() {
        // System back takes the same path as the back button instead of the default behaviour.
        finish();
        startActivity(new Intent(CategoriesManager.this, MainActivity.class));
    }

    /**
     * Returns "" when the key was never saved.
     */
    public String getPreference(String name) {
        // The same preferences file the switch listener writes to.
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("GarsaliaNews", MODE_PRIVATE);
        return prefs.getString(name, "");
    }
}
