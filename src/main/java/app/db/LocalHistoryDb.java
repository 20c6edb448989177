/*
 * Appends NewsItem rows to a feedLocal table in its own database file. NewsListFragment reads that
 * table back by column position, so the column order in onCreate has to stay in step with it.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Helper for the database file "GarsaliaNewsFeedLocalHistory", which holds one table, feedLocal,
 * with the same sixteen columns as the other feed helpers.
 */
public class LocalHistoryDb extends SQLiteOpenHelper {



    public LocalHistoryDb(Context context) {
        super(context, "GarsaliaNewsFeedLocalHistory", null, 1);
    }

    /**
     * Each call inserts a new row and leaves id out, so SQLite assigns the next row id. Saving the
     * same item twice gives two rows with the same id_news.
     */
    public void saveFeed(NewsItem dataModel){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("id_news",dataModel.id);
        cv.put("title", dataModel.title);
        cv.put("text", dataModel.text);
        cv.put("tag", dataModel.tag);
        cv.put("img", dataModel.img);
        cv.put("source", dataModel.source);
        cv.put("lng", dataModel.lng);
        cv.put("views", dataModel.views);
        cv.put("saved", dataModel.saved);
        cv.put("link", dataModel.link);
        cv.put("video", dataModel.video);
        cv.put("ceratedAt", dataModel.createdAt);
        cv.put("like_status", dataModel.likeStatus);
        cv.put("likes", dataModel.likes);
        cv.put("dislike", dataModel.dislike);
        // insert returns -1 on failure, and that result is ignored.
        db.insert("feedLocal", null ,cv);
        db.close();
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE TABLE feedLocal(id INTEGER PRIMARY KEY,id_news TEXT,title TEXT" +
                ",text TEXT,tag TEXT,img TEXT,source TEXT,lng TEXT,views TEXT,saved TEXT,link TEXT" +
                ",video TEXT,ceratedAt TEXT,like_status TEXT,likes TEXT,dislike TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }
}
