/*
 * Feeds a list widget with seven language choices, each shown as a flag and the language's own
 * name. Two parallel lists built in the constructor hold a region value and a language code at
 * each index. getView picks the row's flag and label from the code, while getItem returns the
 * region value.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsalia.deirvlonnews.R;

import java.util.ArrayList;
import java.util.List;

public class LanguageAdapter extends BaseAdapter {

    public Activity activity;

    /**
     * These line up index for index with languageCodes. The three Indian entries all hold "in", so
     * only languageCodes tells positions 4, 5 and 6 apart.
     */
    public List<String> languages;
    public List<String> languageCodes;

    /**
     * Every getView call overwrites these, so they refer only to the most recently built row.
     */
    public ImageView flagImage;
    public TextView languageText;

    public LanguageAdapter(Activity activity) {
        this.activity = activity;

        this.languages = new ArrayList<>();
        this.languageCodes = new ArrayList<>();

        this.languages.add("az");
        this.languageCodes.add("az");

        this.languages.add("en");
        this.languageCodes.add("en");

        this.languages.add("ru");
        this.languageCodes.add("ru");

        this.languages.add("tr");
        this.languageCodes.add("tr");

        this.languages.add("in");
        this.languageCodes.add("hi");

        this.languages.add("in");
        this.languageCodes.add("te");

        this.languages.add("in");
        this.languageCodes.add("bn");
    }

    @Override
    public int getCount() {
        return this.languages.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the region value, not the code: position 5 gives "in" while its code is "te".
        return this.languages.toArray()[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View listView;
        // The theme is read from preferences on each call. A new row is inflated every time
        // because convertView is never reused, so a theme change shows on the next redraw.
        boolean isDarkMode = this.activity.getSharedPreferences("GarsaliaNews", Context.MODE_PRIVATE).getBoolean("dark", false);

        if(isDarkMode){
            listView = activity.getLayoutInflater().inflate(R.layout.language_item_dk, null);
        }
        else{
            listView = activity.getLayoutInflater().inflate(R.layout.language_item, null);
        }

        languageText = (TextView) listView.findViewById(R.id.tvLanguage);
        flagImage = (ImageView) listView.findViewById(R.id.ivLanguage);

        // Matching goes by code, and hi and te share the flag_in image. A code not listed here
        // leaves the inflated layout's defaults in place.
        if(languageCodes.get(position).equals("az")){
            flagImage.setImageResource(R.drawable.flag_az);
            languageText.setText("Azərbaycanca");
        }
        else if(languageCodes.get(position).equals("en")){
            flagImage.setImageResource(R.drawable.flag_en);
            languageText.setText("English");
        }
        else if(languageCodes.get(position).equals("ru")){
            flagImage.setImageResource(R.drawable.flag_ru);
            languageText.setText("Русский");
        }
        else if(languageCodes.get(position).equals("tr")){
            flagImage.setImageResource(R.drawable.flag_tr);
            languageText.setText("Türkçe");
        }
        else if(languageCodes.get(position).equals("hi")){
            flagImage.setImageResource(R.drawable.flag_in);
            languageText.setText("हिंदी");
        }
        else if(languageCodes.get(position).equals("te")){
            flagImage.setImageResource(R.drawable.flag_in);
            languageText.setText("తెలుగు");
        }
        else if(languageCodes.get(position).equals("bn")){
            flagImage.setImageResource(R.drawable.flag_bn);
            languageText.setText("বাংলা");
        }

        return listView;
    }
}
