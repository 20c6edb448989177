/*
 * Handles a three-item store prompt. showRateDialog builds an AlertDialog whose item clicks reach
 * onClick, which opens the store page, does nothing, or sets a stop flag through the preferences
 * editor it was handed. The same class serves another prompt by keeping the default
 * dontShowAgainKey; showRateDialog swaps in the rating key before the dialog appears.
 */
package app.news.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.garsalia.deirvlonnews.R;

/**
 * Click listener of the update and rate prompts. Item 0 opens the app's store page, 1 (remind
 * later) leaves the prompt to come again, 2 (no thanks) sets dontShowAgainKey to true. The editor
 * is committed after each click.
 */
public class RateDialogListener implements DialogInterface.OnClickListener {
    public final Context context;
    public final SharedPreferences.Editor editor;
    // The key that stops the prompt: the update prompt's by default, "dontshowagain" for rating.
    public String dontShowAgainKey = "dontshowagain_update_update";

    public RateDialogListener(Context context, SharedPreferences.Editor editor) {
        this.context = context;
        this.editor = editor;
    }

    /**
     * Shows the rate prompt. editor is of the "apprater" preferences.
     */
    public static void showRateDialog(Context context, SharedPreferences.Editor editor) {
        String[] items = {
                "" + context.getResources().getString(R.string.rate),
                "" + context.getResources().getString(R.string.rate_remind),
                "" + context.getResources().getString(R.string.rate_thanks)
        };
        RateDialogListener listener = new RateDialogListener(context, editor);
        // Set before the dialog is shown, so a "no thanks" click writes the rating key and not the
        // default one.
        listener.dontShowAgainKey = "dontshowagain";
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.rate_title));
        builder.setItems(items, listener);
        builder.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the clicked item's position in items, 0 to 2; item 1 takes neither branch and
        // only commits and dismisses.
        if (which == 0) {
            try {
                // A missing store app throws, and the exception is dropped.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
            }
            catch (Exception e){}
        } else if (which == 2) {
            editor.putBoolean(dontShowAgainKey, true);
        }
        // Runs on every click, so any change already pending on this shared editor is also
        // written, synchronously, here.
        editor.commit();
        dialog.dismiss();
    }
}
