/*
 * Reads and deletes NewsItem rows in a feedOffline table kept in its own SQLite file. deleteFeed,
 * existsByNewsId and getFeedByNewsId all match on the id_news column rather than on the integer
 * row id. getAllFeeds and getFeedByNewsId build NewsItem objects by column position, so they
 * depend on the column order set in onCreate.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper for the database file "GarsaliaNewsFeed". Its feedOffline table uses the same
 * sixteen-column layout as feedLocal.
 */
public class FeedOfflineDb extends SQLiteOpenHelper {



    public FeedOfflineDb(Context context) {
        super(context, "GarsaliaNewsFeed", null, 1);
    }

    /**
     * Deletes by id_news, so every saved row of the item's news id goes.
     */
    public void deleteFeed(NewsItem item) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes every row whose id_news equals item.id, so duplicates of one news id all go
        // together. The count of deleted rows is discarded.
        db.delete("feedOffline", "id_news = ?",
                new String[] { String.valueOf(item.id) });
        db.close();
    }

    public List<NewsItem> getAllFeeds() {
        List<NewsItem> items = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        // There is no ORDER BY, so the list order is whatever SQLite returns.
        Cursor cursor = db.rawQuery("SELECT  * FROM feedOffline", null);
        // On an empty table moveToFirst is false and an empty list comes back.
        if (cursor.moveToFirst()) {
            do {
                NewsItem item = new NewsItem();
                // Indexes 0 to 15 follow the column order in onCreate, so reordering those columns
                // shifts every field here. The row id in column 0 is skipped: id takes id_news.
                item.id = cursor.getString(1);
                item.title = cursor.getString(2);
                item.text = cursor.getString(3);
                item.tag = cursor.getString(4);
                item.img = cursor.getString(5);
                item.source = cursor.getString(6);
                item.lng = cursor.getString(7);
                item.views = cursor.getString(8);
                item.saved = cursor.getString(9);
                item.link = cursor.getString(10);
                item.video = cursor.getString(11);
                item.createdAt = cursor.getString(12);
                item.likeStatus = cursor.getString(13);
                item.likes = cursor.getString(14);
                item.dislike = cursor.getString(15);
                items.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return items;
    }

    /**
     * Returns 1 if at least one row has this id_news, and 0 if none does or if the query throws,
     * because the exception is swallowed.
     */
    public int existsByNewsId(String newsid) {
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query("feedOffline", new String[] { "id","id_news","title", "text", "tag","img","source","lng","views","saved","link","video","ceratedAt","like_status","likes","dislike" }, "id_news=?",
                    new String[] {String.valueOf(newsid)}, null, null, null, null);
            if (cursor.moveToFirst()) {
                cursor.close();
                return 1;
            }
            cursor.close();
        } catch (Exception e) {
        }

        return 0;
    }

    public NewsItem getFeedByNewsId(String newsid) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("feedOffline", new String[] {"id","id_news","title", "text", "tag","img","source","lng","views","saved","link","video","ceratedAt","like_status","likes","dislike" }, "id_news=?",
                new String[]{String.valueOf(newsid)}, null, null, null, null);
        // query does not return null here, so the check never skips. With no matching row,
        // moveToFirst fails and the getString calls below throw. Test with existsByNewsId first.
        if (cursor != null)
            cursor.moveToFirst();
        // Only the first matching row is read. Column 0, the row id, is parsed to an int.
        NewsItem item = new NewsItem(Integer.parseInt(cursor.getString(0)), cursor.getString(1), cursor.getString(2), cursor.getString(3),cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getString(8), cursor.getString(9), cursor.getString(10), cursor.getString(11), cursor.getString(12), cursor.getString(13), cursor.getString(14), cursor.getString(15));
        cursor.close();
        return item;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // The date column is named ceratedAt and maps to createdAt. Every query in this class uses
        // that spelling.
        sqLiteDatabase.execSQL("CREATE TABLE feedOffline(id INTEGER PRIMARY KEY,id_news TEXT,title TEXT" +
                ",text TEXT,tag TEXT,img TEXT,source TEXT,lng TEXT,views TEXT,saved TEXT,link TEXT" +
                ",video TEXT,ceratedAt TEXT,like_status TEXT,likes TEXT,dislike TEXT)");
    }

    /**
     * The constructor keeps the version at 1, so this never runs.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }
}
