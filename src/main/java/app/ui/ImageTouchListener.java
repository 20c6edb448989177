package app.ui;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.garsalia.deirvlonnews.TouchImageView;

public class ImageTouchListener implements View.OnTouchListener {
    public final TouchImageView view;

    public ImageTouchListener(TouchImageView touchImageView) {
        this.view = touchImageView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Both detectors see every event before the drag logic runs.
        view.scaleDetector.onTouchEvent(event);
        view.gestureDetector.onTouchEvent(event);

        PointF curr = new PointF(event.getX(), event.getY());

        switch (event.getAction()) {
            // It records the start point and enters drag mode 1.
            case MotionEvent.ACTION_DOWN:
                view.last.set(curr);
                view.start.set(view.last);
                view.mode = 1;
                break;
            // A move under 3 px on both axes counts as a click. Example: down at
            // (10,10), up at (12,11) is a click.
            case MotionEvent.ACTION_UP:
                view.mode = 0;
                int xDist = (int) Math.abs(curr.x - view.start.x);
                int yDist = (int) Math.abs(curr.y - view.start.y);
                if (xDist < 3 && yDist < 3) {
                    view.performClick();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (view.mode == 1) {
                    float dx = curr.x - view.last.x;
                    float dy = curr.y - view.last.y;
                    // Only pan along an axis when the scaled image is larger than the view
                    float fixTransX = view.origWidth * view.saveScale <= view.viewWidth ? 0.0F : dx;
                    float fixTransY = view.origHeight * view.saveScale <= view.viewHeight ? 0.0F : dy;
                    view.matrix.postTranslate(fixTransX, fixTransY);
                    view.fixTranslation();
                    // Updating last makes each move pan only by its own delta.
                    view.last.set(curr.x, curr.y);
                }
                break;
            // Drag mode ends.
            case MotionEvent.ACTION_POINTER_UP:
                view.mode = 0;
        }

        view.setImageMatrix(view.matrix);
        view.invalidate();
        return true;
    }
}
