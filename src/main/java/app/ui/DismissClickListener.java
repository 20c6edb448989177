/*
 * Dialog click handler that dismisses the dialog for any button; the constructor does not keep its
 * argument.
 */
package app.ui;

import android.content.DialogInterface;

import com.garsalia.deirvlonnews.CategoriesManager;

public class DismissClickListener implements DialogInterface.OnClickListener {
    public DismissClickListener(CategoriesManager manager) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
