// Small working replacement for PhotoView (the registry serves only the old uk.co.senab package): an ImageView that zooms in to maximumScale on double tap, pans while zoomed, and still reports single taps as clicks.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Offers no pinch zoom or fling, unlike PhotoView; a double tap toggles between fit and
 * maximumScale with no medium step, and panning is not held to the image edges.
 */
public class PhotoView extends ImageView {
    private float maximumScale = 3f;
    private final Matrix zoom = new Matrix();
    private boolean zoomed;
    private final GestureDetector detector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return performClick();
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Drawable d = getDrawable();
            if (zoomed || d == null) {
                zoomed = false;
                setScaleType(ScaleType.FIT_CENTER);
                return true;
            }
            zoom.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()), new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
            zoom.postScale(maximumScale, maximumScale, e.getX(), e.getY());
            zoomed = true;
            setScaleType(ScaleType.MATRIX);
            setImageMatrix(zoom);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
            if (!zoomed) return false;
            zoom.postTranslate(-dx, -dy);
            setImageMatrix(zoom);
            return true;
        }
    });

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getMaximumScale() {
        return maximumScale;
    }

    /**
     * Accepts any value, where PhotoView throws unless the maximum is above the medium scale.
     */
    public void setMaximumScale(float scale) {
        maximumScale = scale;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
