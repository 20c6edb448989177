/*
 * Spreads window insets from a ViewPager to all of its pages. The pager applies the insets first.
 * If they are not consumed, the remaining insets go to each child in turn, and the result keeps,
 * per side, the smallest system-window inset any child left. The one Rect is reused on every call
 * to hold these running minimums.
 */
package app.pager;

import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager.widget.ViewPager;

public class PagerInsetsListener implements OnApplyWindowInsetsListener {
    public final ViewPager pager;
    /**
     * Scratch rect that is overwritten at the start of each call after the consumed check, so it
     * only holds values from the latest call.
     */
    public final Rect systemInsets;

    public PagerInsetsListener(ViewPager pager) {
        this.pager = pager;
        systemInsets = new Rect();
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        // The pager handles the insets itself first, so the children only see what it leaves.
        WindowInsetsCompat unconsumedInsets = ViewCompat.onApplyWindowInsets(view, insets);
        // When isConsumed() is true, no child is visited and the result of
        // ViewCompat.onApplyWindowInsets is returned as is.
        if (unconsumedInsets.isConsumed()) {
            return unconsumedInsets;
        }
        // Seeds each side with the pager's remaining inset, so with no children the result equals
        // unconsumedInsets.
        Rect systemInsets = this.systemInsets;
        systemInsets.left = unconsumedInsets.getSystemWindowInsetLeft();
        systemInsets.top = unconsumedInsets.getSystemWindowInsetTop();
        systemInsets.right = unconsumedInsets.getSystemWindowInsetRight();
        systemInsets.bottom = unconsumedInsets.getSystemWindowInsetBottom();
        int count = pager.getChildCount();
        // Dispatch the same insets to every child and keep the smallest remaining value per side
        for (int i = 0; i < count; i++) {
            View child = pager.getChildAt(i);
            WindowInsetsCompat childInsetsCompat;
            // Below API 21 no child receives the insets, and the minimum of each side with itself
            // leaves the seed values unchanged.
            if (Build.VERSION.SDK_INT >= 21) {
                WindowInsets lastInsets = unconsumedInsets.toWindowInsets();
                WindowInsets childInsets = child.dispatchApplyWindowInsets(lastInsets);
                // A result that differs from what was sent is wrapped in a new WindowInsets before
                // conversion.
                if (!childInsets.equals(lastInsets)) {
                    lastInsets = new WindowInsets(childInsets);
                }
                childInsetsCompat = WindowInsetsCompat.toWindowInsetsCompat(lastInsets);
            } else {
                childInsetsCompat = unconsumedInsets;
            }
            // Example: the pager leaves top 48, child A returns top 0 and child B returns top 48,
            // so top becomes 0.
            systemInsets.left = Math.min(childInsetsCompat.getSystemWindowInsetLeft(), systemInsets.left);
            systemInsets.top = Math.min(childInsetsCompat.getSystemWindowInsetTop(), systemInsets.top);
            systemInsets.right = Math.min(childInsetsCompat.getSystemWindowInsetRight(), systemInsets.right);
            systemInsets.bottom = Math.min(childInsetsCompat.getSystemWindowInsetBottom(), systemInsets.bottom);
        }
        // Only the system-window values change; the other parts of unconsumedInsets are kept.
        return unconsumedInsets.replaceSystemWindowInsets(systemInsets.left, systemInsets.top, systemInsets.right, systemInsets.bottom);
    }
}
