package app.pager;

import a.h.i.k;
import a.h.i.o;
import a.h.i.x;

import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import androidx.viewpager.widget.ViewPager;

/**
 * Gives every pager child the same insets and returns only what all children left unconsumed.
 */
public class PagerInsetsListener implements k {
    public final ViewPager pager;
    public final Rect systemInsets;

    public PagerInsetsListener(ViewPager pager) {
        this.pager = pager;
        systemInsets = new Rect();
    }

    @Override
    public x a(View view, x insets) {
        x unconsumedInsets = o.q(view, insets);
        // When e() is true, no child is visited and the result of o.q is returned as is.
        if (unconsumedInsets.e()) {
            return unconsumedInsets;
        }
        Rect systemInsets = this.systemInsets;
        systemInsets.left = unconsumedInsets.b();
        systemInsets.top = unconsumedInsets.d();
        systemInsets.right = unconsumedInsets.c();
        systemInsets.bottom = unconsumedInsets.a();
        int count = pager.getChildCount();
        // Dispatch the same insets to every child and keep the smallest remaining value per side
        for (int i = 0; i < count; i++) {
            View child = pager.getChildAt(i);
            x childInsetsCompat;
            // Before API 21 nothing is dispatched, so each child counts as leaving the insets
            // unchanged.
            if (Build.VERSION.SDK_INT >= 21) {
                WindowInsets lastInsets = (WindowInsets) x.g(unconsumedInsets);
                WindowInsets childInsets = child.dispatchApplyWindowInsets(lastInsets);
                if (!childInsets.equals(lastInsets)) {
                    lastInsets = new WindowInsets(childInsets);
                }
                childInsetsCompat = x.h(lastInsets);
            } else {
                childInsetsCompat = unconsumedInsets;
            }
            // Example: start left 48, children return 48 and 0, so left becomes 0. One child
            // consuming a side clears it for the pager.
            systemInsets.left = Math.min(childInsetsCompat.b(), systemInsets.left);
            systemInsets.top = Math.min(childInsetsCompat.d(), systemInsets.top);
            systemInsets.right = Math.min(childInsetsCompat.c(), systemInsets.right);
            systemInsets.bottom = Math.min(childInsetsCompat.a(), systemInsets.bottom);
        }
        // Holds the per-side minimum over all children. With no children it equals the values
        // first read.
        return unconsumedInsets.f(systemInsets.left, systemInsets.top, systemInsets.right, systemInsets.bottom);
    }
}
