/*
 * Dialog handler that empties the tags table in the per-language tag database and then asks the
 * manager to refresh its tags. The button that was pressed is ignored, so any button resets the
 * table.
 */
package app.ui;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;

import app.db.TagDb;

import com.garsalia.deirvlonnews.CategoriesManager;

public class ResetDatabaseClickListener implements DialogInterface.OnClickListener {
    public final CategoriesManager manager;

    public ResetDatabaseClickListener(CategoriesManager manager) {
        this.manager = manager;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The database name is the "lng" preference plus "-manuel". Example: if the preference is
        // "en", the name is "en-manuel".
        TagDb db = new TagDb(manager, manager.getPreference("lng") + "-manuel");
        SQLiteDatabase database = db.getWritableDatabase();
        database.execSQL("DROP TABLE IF EXISTS tags");
        database.execSQL("CREATE TABLE tags(id INTEGER PRIMARY KEY,name TEXT,count INTEGER)");
        db.close();
        manager.refreshTags(false, false);
    }
}
