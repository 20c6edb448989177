/*
 * Adds nothing to StackView; the two constructors only let it be created in code or inflated from
 * a layout with attributes.
 */
package com.garsalia.deirvlonnews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.StackView;

/**
 * Post's media list: a StackView of the post's photos and videos.
 */
public class CustomStackView extends StackView {

    public CustomStackView(Context context) {
        super(context);
    }

    public CustomStackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
