/*
 * Keeps one Matrix as the image matrix. fitImage resets it to a centred fit whenever the image or
 * the view size changes, the scale detector multiplies it during a pinch, and one-finger moves
 * translate it. mnScale tracks zoom relative to that fit, so a new image or a resize drops the
 * current zoom and pan.
 */
package my.gov.fenrovik.www.ePenilaianLawatPeriksa.model;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that zooms with two fingers and is dragged with one, through its image matrix.
 * Each image opens fitted whole and centred in the view; zoom goes from 1x to 5x of that fit.
 */
public class TouchImageView extends ImageView {

    private static final float MIN_SCALE = 1f, MAX_SCALE = 5f;
    private Matrix mMatrix = new Matrix();
    private float mnScale = 1f;
    private PointF mLast = new PointF();
    private ScaleGestureDetector mScaleDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(mMatrix);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps each step so mnScale stays between 1 and 5: at mnScale 4, a gesture
                // factor of 1.5 is cut to 5 / 4 = 1.25, landing exactly on 5.
                float lnFactor = Math.max(MIN_SCALE / mnScale, Math.min(detector.getScaleFactor(), MAX_SCALE / mnScale));
                mnScale *= lnFactor;
                // Scaling about the focus point keeps the spot between the fingers in place.
                mMatrix.postScale(lnFactor, lnFactor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(mMatrix);
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    private void fitImage() {
        Drawable drawable = getDrawable();
        // Before layout the view has no size; onSizeChanged calls this again once it has one.
        if (drawable == null || getWidth() == 0 || getHeight() == 0)
            return;
        mMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        mnScale = 1f;
        setImageMatrix(mMatrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLast.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a single finger outside a pinch pans. mLast is still refreshed on every
                // move, so each pan step is measured from the latest event.
                if (event.getPointerCount() == 1 && !mScaleDetector.isInProgress()) {
                    mMatrix.postTranslate(event.getX() - mLast.x, event.getY() - mLast.y);
                    setImageMatrix(mMatrix);
                }
                mLast.set(event.getX(), event.getY());
                break;
        }
        // Claiming every event, ACTION_DOWN included, keeps the rest of the gesture coming to this
        // view.
        return true;
    }
}
