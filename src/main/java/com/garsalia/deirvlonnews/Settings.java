/*
 * Settings screen that binds three switches to boolean keys and offers history clearing, language
 * choice, rating and the website. Each switch is read once in onCreate and written back on every
 * change through readBooleanPref and writeBooleanPref. Leaving by either back path opens
 * MainActivity rather than returning to the previous screen.
 */
package com.garsalia.deirvlonnews;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.news.ui.dialog.RateDialogListener;
import app.ui.ClearHistoryClickListener;

/**
 * Screen for the dark mode, notification and browser switches, each stored as a boolean in the
 * "GarsaliaNews" preferences.
 */
public class Settings extends AppCompatActivity {

    public Switch darkModeSwitch,notificationsSwitch,browserSwitch;
    public TextView versionText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // The dark flag decides which layout is finally shown, so both layouts must share the view
        // ids looked up below.
        if(readBooleanPref("dark"))
            setContentView(R.layout.activity_settings_dk);
        else
            setContentView(R.layout.activity_settings);
        darkModeSwitch = (Switch)findViewById(R.id.switchDarkmode);
        notificationsSwitch = (Switch)findViewById(R.id.switchNotifications);
        browserSwitch = (Switch)findViewById(R.id.switchBrowser);
        versionText = (TextView)findViewById(R.id.tvAppVersion);
        TextView creatorText = (TextView)findViewById(R.id.tvCreator);
        darkModeSwitch.setChecked(readBooleanPref("dark"));
        // "notification" stores true to mean notifications are off. The switch shows the opposite,
        // and turning it off writes true.
        notificationsSwitch.setChecked(!readBooleanPref("notification"));
        browserSwitch.setChecked(readBooleanPref("browser"));
        versionText.setText("App ver 2.0.0.1");
        // The new value is saved at once, but this screen's layout is only chosen again the next
        // time it is created.
        darkModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                writeBooleanPref("dark",isChecked);
            }
        });
        notificationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                writeBooleanPref("notification",!isChecked);
            }
        });
        browserSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                writeBooleanPref("browser",isChecked);
            }
        });
    }
    public void back(View v){
        finish();
        startActivity(new Intent(Settings.this,MainActivity.class));

    }
    @Override
    public void onBackPressed (){
        finish();
        startActivity(new Intent(Settings.this,MainActivity.class));
    }

    /**
     * A key that was never written reads as false.
     */
    public boolean readBooleanPref(String key){
        SharedPreferences shareSettings = getApplicationContext().getSharedPreferences("GarsaliaNews", MODE_PRIVATE);
        return shareSettings.getBoolean(key,false);
    }

    public void writeBooleanPref(String key, boolean value){
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("GarsaliaNews", MODE_PRIVATE).edit();
        editor.putBoolean(key,value);
        // apply() writes in the background without waiting.
        editor.apply();
    }

    /**
     * Offers yes and no as list items; ClearHistoryClickListener acts on the choice.
     */
    public void onClickDeleteHistory(View v){
        final String[] items = {""+getResources().getString(R.string.yes),""+getResources().getString(R.string.no)};
        AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
        String message = getResources().getString(R.string.do_you_want_to_delete_history);
        builder.setTitle(message);
        ClearHistoryClickListener listener = new ClearHistoryClickListener(Settings.this);
        builder.setItems(items, listener);
        builder.show();
    }

    public void onClickLanguage(View v){
        finish();
        startActivity(new Intent(Settings.this,LanguageList.class));
    }

    public void onClickRate(View v){
        // The rating dialog gets an editor for its own "apprater" preferences.
        RateDialogListener.showRateDialog(Settings.this,Settings.this.getSharedPreferences("apprater",MODE_PRIVATE).edit());
    }

    /**
     * Opens the site in a browser; a missing handler is ignored.
     */
    public void onClickWebsite(View v){
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.newsapp.example")));
        }
        catch (Exception e){}
    }

}
