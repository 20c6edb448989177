/*
 * Shows one image that can be pinch-zoomed, panned and tapped away. onMeasure fits the drawable
 * into the view at scale 1 and records that fitted size. The scale listener multiplies the shared
 * matrix and saveScale, and fixTranslation clamps the offset against the fitted size times
 * saveScale. setImageDrawable resets saveScale so the next measure fits the new image, and touches
 * go to the ImageTouchListener set in the constructor.
 */
package com.garsalia.deirvlonnews;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import app.ui.ImageTouchListener;

/**
 * Post's zoom overlay image. Pinching zooms between 1x and 3x, dragging pans (ImageTouchListener),
 * and a tap closes the overlay that holds it.
 */
public class TouchImageView extends ImageView {

    public Matrix matrix = new Matrix();
    // 0 none, 1 drag, 2 zoom.
    public int mode = 0;
    public PointF last = new PointF();
    public PointF start = new PointF();
    /**
     * The shown image size is origWidth and origHeight times saveScale, which is what
     * fixTranslation clamps against.
     */
    public float saveScale = 1f;
    public int viewWidth, viewHeight;
    // The size of the image fitted at scale 1.
    public float origWidth, origHeight;
    public ScaleGestureDetector scaleDetector;
    public GestureDetector gestureDetector;
    public View parentView;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                mode = 2;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                float origScale = saveScale;
                saveScale *= factor;
                // Kept between 1x and 3x: the factor is cut to what reaches the limit.
                if (saveScale > 3f) {
                    saveScale = 3f;
                    // At 2.5x, a factor of 1.5 would give 3.75, so saveScale is held at 3 and the
                    // factor becomes 3 / 2.5 = 1.2, leaving the matrix exactly at 3x.
                    factor = 3f / origScale;
                } else if (saveScale < 1f) {
                    saveScale = 1f;
                    factor = 1f / origScale;
                }
                // While the image is smaller than the view it scales about the centre, so it
                // stays centred. Otherwise it scales about the fingers.
                if (origWidth * saveScale <= viewWidth || origHeight * saveScale <= viewHeight)
                    matrix.postScale(factor, factor, viewWidth / 2f, viewHeight / 2f);
                else
                    matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                // Runs after every scale step, so zooming out near an edge pulls the image back
                // instead of leaving a gap.
                fixTranslation();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener());
        // With MATRIX, the view places the drawable by the matrix passed to setImageMatrix.
        setScaleType(ScaleType.MATRIX);
        setOnTouchListener(new ImageTouchListener(this));
    }

    /**
     * The view hidden when the image is tapped.
     */
    public void setParentView(View view) {
        parentView = view;
    }

    /**
     * ImageTouchListener calls this on a tap: the overlay closes.
     */
    @Override
    public boolean performClick() {
        // super.performClick runs any click listener first; the overlay is then hidden whatever
        // that returned.
        boolean handled = super.performClick();
        if (parentView != null)
            parentView.setVisibility(View.GONE);
        return handled;
    }

    /**
     * A new image starts unzoomed, fitted again at the next measure.
     */
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        saveScale = 1f;
        // The new measure refits only because saveScale is back at 1.
        requestLayout();
    }

    /**
     * At scale 1 the drawable is fitted inside the view and centred.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        Drawable drawable = getDrawable();
        // Nothing is refitted while zoomed, before layout gives a size, or for a drawable with no
        // intrinsic size, which also keeps the divisions below away from zero.
        if (saveScale != 1f || viewWidth == 0 || viewHeight == 0 || drawable == null
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0)
            return;
        int imageWidth = drawable.getIntrinsicWidth();
        int imageHeight = drawable.getIntrinsicHeight();
        // The smaller ratio fits the whole image: 2000x1000 in a 1000x1000 view gives min(0.5, 1)
        // = 0.5, so 1000x500, centred at offset (0, 250).
        float scale = Math.min((float) viewWidth / imageWidth, (float) viewHeight / imageHeight);
        origWidth = scale * imageWidth;
        origHeight = scale * imageHeight;
        matrix.setScale(scale, scale);
        matrix.postTranslate((viewWidth - origWidth) / 2f, (viewHeight - origHeight) / 2f);
        setImageMatrix(matrix);
    }

    /**
     * Moves the image back so that it is not dragged past its edges: an image larger than the view
     * keeps covering it, a smaller one stays inside it.
     */
    public void fixTranslation() {
        float[] values = new float[9];
        matrix.getValues(values);
        float fixX = fixTrans(values[Matrix.MTRANS_X], viewWidth, origWidth * saveScale);
        float fixY = fixTrans(values[Matrix.MTRANS_Y], viewHeight, origHeight * saveScale);
        if (fixX != 0 || fixY != 0)
            matrix.postTranslate(fixX, fixY);
    }

    private static float fixTrans(float trans, float viewSize, float contentSize) {
        // For larger content the range is [view - content, 0], so its edges never come inside the
        // view; for smaller content it is [0, view - content], so it stays inside. With view 1000
        // and content 1500, a translation of -600 returns +100, moving it to -500.
        float minTrans = Math.min(0, viewSize - contentSize);
        float maxTrans = Math.max(0, viewSize - contentSize);
        if (trans < minTrans)
            return minTrans - trans;
        if (trans > maxTrans)
            return maxTrans - trans;
        return 0;
    }
}
