/*
 * Rebuilds the per-language tag table so that it holds only the tags checked in the manager. It
 * drops and recreates the tags table, saves each selected tag again, closes the database and then
 * refreshes the manager's tags.
 */
package app.ui;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;

import app.db.Tag;
import app.db.TagDb;

import com.garsalia.deirvlonnews.CategoriesManager;

public class ResetTagsClickListener implements DialogInterface.OnClickListener {
    public final CategoriesManager manager;

    public ResetTagsClickListener(CategoriesManager categoriesManager) {
        this.manager = categoriesManager;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        TagDb db = new TagDb(manager, manager.getPreference("lng") + "-manuel");
        SQLiteDatabase database = db.getWritableDatabase();
        database.execSQL("DROP TABLE IF EXISTS tags");
        database.execSQL("CREATE TABLE tags(id INTEGER PRIMARY KEY,name TEXT,count INTEGER)");
        // selectedTags and tags are parallel by index, so flag i decides whether tags.get(i) is
        // kept.
        for (int i = 0; i < manager.selectedTags.length; i++) {
            if (manager.selectedTags[i]) {
                Tag tag = manager.tags.get(i);
                // The old id is cleared because the table was just emptied. This changes the Tag
                // object held in manager.tags as well.
                tag.id = 0;
                db.saveTag(tag);
            }
        }
        db.close();
        manager.refreshTags(false, false);
    }
}
