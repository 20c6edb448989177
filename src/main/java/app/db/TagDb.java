/*
 * Stores tag names and counts, keeping a separate database file for each language value. saveTag
 * adds rows without an id, and getAllTags and getTagByName return Tags that carry their row id.
 * updateTag needs that id to find its row. getTagByName needs a matching row to exist, which
 * existsByName can check first.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one database file per language, with a name built from "GarsaliaNewsTags" and
 * tableLanguage, so each language has its own tags table.
 */
public class TagDb extends SQLiteOpenHelper {

    /**
     * The language is appended to the file name, so "en" opens "GarsaliaNewsTagsen".
     */
    public TagDb(Context context,String tableLanguage) {
        super(context, "GarsaliaNewsTags" + tableLanguage, null, 1);
    }

    /**
     * Always inserts. name has no UNIQUE constraint, so saving an existing name adds a second row.
     * dataModel.id is not written.
     */
    public void saveTag(Tag dataModel){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("name", dataModel.name);
        cv.put("count", dataModel.count);
        db.insert("tags", null ,cv);
        db.close();
    }

    public List<Tag> getAllTags() {
        List<Tag> tags = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT  * FROM tags", null);
        if (cursor.moveToFirst()) {
            do {
                Tag tag = new Tag();
                // Positions follow onCreate: 0 is id, 1 is name, 2 is count. A null count would
                // make parseInt throw, but saveTag always writes an int.
                tag.id = Integer.parseInt(cursor.getString(0));
                tag.name = cursor.getString(1);
                tag.count = Integer.parseInt(cursor.getString(2));
                tags.add(tag);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return tags;
    }

    /**
     * Returns 1 if any row has this name, and 0 if none does or if the query throws.
     */
    public int existsByName(String name) {
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query("tags", new String[] { "id", "name", "count" }, "name=?",
                    new String[] {String.valueOf(name)}, null, null, null, null);
            if (cursor.moveToFirst()) {
                cursor.close();
                return 1;
            }
            cursor.close();
        } catch(Exception e) {}
        return 0;
    }

    public Tag getTagByName(String name) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("tags", new String[] { "id", "name", "count"}, "name=?",
                new String[] {String.valueOf(name)}, null, null, null, null);
        // The cursor is not null here. With no match, moveToFirst fails and getString throws.
        if (cursor != null)
            cursor.moveToFirst();
        Tag tag = new Tag(Integer.parseInt(cursor.getString(0)), cursor.getString(1), Integer.parseInt(cursor.getString(2)));
        cursor.close();
        return tag;
    }

    /**
     * Matches on id, not name, and returns the number of rows changed, which is 0 when no row has
     * tag.id.
     */
    public int updateTag(Tag tag) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", tag.name);
        values.put("count", tag.count);
        return db.update("tags", values, "id = ?",
                new String[] { String.valueOf(tag.id) });
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE TABLE tags(id INTEGER PRIMARY KEY,name TEXT" +
                ",count INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }
}
