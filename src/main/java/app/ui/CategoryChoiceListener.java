/*
 * Keeps a list of checked item indices in step with a multi-choice dialog. Checking an item
 * appends its index, and unchecking it removes one matching entry.
 */
package app.ui;

import android.content.DialogInterface;

import com.garsalia.deirvlonnews.CategoriesManager;

import java.util.List;

public class CategoryChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    public final List selection;

    public CategoryChoiceListener(CategoriesManager activity, List selected) {
        selection = selected;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean checked) {
        if (checked) {
            selection.add(which);
        } else {
            // Boxing makes this call remove(Object), so it drops the value which rather than the
            // element at position which.
            selection.remove(Integer.valueOf(which));
        }
    }
}
