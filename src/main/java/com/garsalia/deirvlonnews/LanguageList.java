/*
 * Shows the selectable languages and stores the chosen one. The list comes from LanguageAdapter. A
 * tap saves the language name under "country" and its code under "lng" in the "GarsaliaNews"
 * preferences, then starts MainActivity so it reads the new code.
 */
package com.garsalia.deirvlonnews;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.adapter.LanguageAdapter;

public class LanguageList extends Activity {
    public LanguageAdapter adapter;

    /**
     * Writes to the "GarsaliaNews" file that MainActivity.getPreference reads.
     */
    public void savePreference(String name, String data) {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("GarsaliaNews", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(name, data);
        editor.apply();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language_list);

        final SharedPreferences prefs = getApplicationContext().getSharedPreferences("GarsaliaNews", MODE_PRIVATE);

        // The "dark" flag selects the dark layout; this second setContentView replaces the layout
        // set above.
        if (prefs.getBoolean("dark", false)) {
            setContentView(R.layout.activity_language_list_dk);
        }
        else {
            setContentView(R.layout.activity_language_list);
        }

        adapter = new LanguageAdapter(LanguageList.this);

        ListView listView = findViewById(R.id.lvLanguages);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The same position indexes both languages and languageCodes, so the two lists
                // must keep the same order and length.
                savePreference("country", adapter.languages.get(position));
                savePreference("lng", adapter.languageCodes.get(position));

                startActivity(new Intent(LanguageList.this, MainActivity.class));
                // Finishing drops this screen from the back stack, so Back does not return to the
                // picker.
                finish();
            }
        });
    }
}
