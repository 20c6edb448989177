package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates a feedLocal table with the same schema as LocalHistoryDb, but in the separate database
 * file "GarsaliaNewsFeedLocal".
 */
public class FeedLocalDb extends SQLiteOpenHelper {



    public FeedLocalDb(Context context) {
        super(context, "GarsaliaNewsFeedLocal", null, 1);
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
