/*
 * Displays a drawable through an image matrix that starts fitted and centred, then changes with
 * pinch, double tap and drag. fit sets that matrix and records fitScale whenever the drawable or
 * the view size changes; zoom and panning post changes onto the same matrix. After each change
 * applyMatrix re-centres or re-anchors the image so no gap shows at an edge while it is larger
 * than the view.
 */
package zxm.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows its image fitted to the view; pinch zooms (up to 4 times the fitted size), double tap
 * toggles between fitted and double size, and a drag pans the zoomed image.
 */
public class ZoomImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;

    private final Matrix matrix = new Matrix();
    /**
     * Reused scratch array for reading the matrix in getScale.
     */
    private final float[] values = new float[9];
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private float fitScale = 1f;

    public ZoomImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Any zoom beyond fitted goes back to fitted; otherwise the image doubles around
                // the tap point.
                float target = isZoomed() ? fitScale : fitScale * 2;
                zoom(target / getScale(), e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX/Y are previous minus current position, so they are negated to move the
                // image with the finger.
                matrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While zoomed, drags pan the image instead of paging the parent.
        getParent().requestDisallowInterceptTouchEvent(isZoomed());
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    private void fit() {
        Drawable d = getDrawable();
        // Before layout the width is 0; onSizeChanged runs fit again once the view has a size.
        if (d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        fitScale = getScale();
        setImageMatrix(matrix);
    }

    private float getScale() {
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private boolean isZoomed() {
        // The 1% margin keeps float error after zooming back to fit from counting as zoomed.
        return getScale() > fitScale * 1.01f;
    }

    private void zoom(float factor, float focusX, float focusY) {
        if (getDrawable() == null) {
            return;
        }
        // fitScale 0.5, scale 1.8 and factor 1.5 ask for 2.7, clamped to 2.0, so the applied
        // factor is 2.0/1.8, about 1.11.
        float scale = Math.max(fitScale, Math.min(getScale() * factor, fitScale * MAX_ZOOM));
        factor = scale / getScale();
        matrix.postScale(factor, factor, focusX, focusY);
        applyMatrix();
    }

    /** Centres the image on an axis where it is smaller than the view, else closes any gap at the edges. */
    private void applyMatrix() {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        // Gives the drawable's current on-screen bounds.
        matrix.mapRect(rect);
        matrix.postTranslate(shift(rect.left, rect.right, getWidth()), shift(rect.top, rect.bottom, getHeight()));
        setImageMatrix(matrix);
    }

    private static float shift(float start, float end, int size) {
        if (end - start <= size) {
            // Centring: start 10, end 110, size 200 gives (200 − 110 − 10) / 2 = 40, moving the
            // span to 50–150.
            return (size - end - start) / 2;
        }
        // When larger than the view, a gap at the start or end is closed; otherwise nothing moves.
        if (start > 0) {
            return -start;
        }
        return end < size ? size - end : 0;
    }
}
