/*
 * Dialog button handler. For which 0 it empties the local history, shows a toast and dismisses the
 * dialog. For which 1 it only dismisses, and any other value does nothing.
 */
package app.ui;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import app.db.LocalHistoryDb;

import com.garsalia.deirvlonnews.R;
import com.garsalia.deirvlonnews.Settings;

public class ClearHistoryClickListener implements DialogInterface.OnClickListener {
    public final Settings settings;

    public ClearHistoryClickListener(Settings settings) {
        this.settings = settings;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
            Settings activity = this.settings;
            SQLiteDatabase db = (new LocalHistoryDb(activity)).getWritableDatabase();
            // Dropping and recreating leaves an empty feedLocal table with the same columns. The
            // CREATE depends on the DROP, because it would fail if the table were still there.
            db.execSQL("DROP TABLE IF EXISTS feedLocal");
            db.execSQL("CREATE TABLE feedLocal(id INTEGER PRIMARY KEY,id_news TEXT,title TEXT,text TEXT,tag TEXT,img TEXT,source TEXT,lng TEXT,views TEXT,saved TEXT,link TEXT,video TEXT,ceratedAt TEXT,like_status TEXT,likes TEXT,dislike TEXT)");
            db.close();
            // The toast uses the activity as its context, so it only shows while that activity can
            // show toasts.
            Toast.makeText(activity, activity.getResources().getString(R.string.history_clear), Toast.LENGTH_LONG).show();
            dialog.dismiss();
            return;
        }

        if (which == 1) {
            dialog.dismiss();
        }
    }
}
