/*
 * Shows a wallpaper preview whose transform is drawMatrix, which is baseMatrix followed by
 * suppMatrix. baseMatrix is rebuilt whenever the drawable or the size changes, and a new drawable
 * also resets suppMatrix, so each new image starts unzoomed. Touches feed a ScaleGestureDetector
 * for pinch and a GestureDetector for taps and drags, and both end in applyMatrix, which clamps
 * the pan and sets the image matrix. animateZoomToCenter posts a ZoomRunnable that steps the zoom
 * on the UI thread over ZOOM_DURATION ms, and setCancel stops it. uri and isLoading are only
 * stored here for callers.
 */
package com.pridelin.wallpaper.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.ImageView;

import com.pridelin.wallpaper.WallPaperFragment;

/**
 * The zoomable wallpaper preview. A single wallpaper is shown centre-cropped and does not zoom.
 * Otherwise the view drives its own matrix: at scale 1 the whole image fits the view, a pinch
 * zooms it up to MAX_SCALE and a drag pans it while zoomed. A single tap and every scale change
 * are reported to the ScaleListener.
 */
public class MyImageView2 extends ImageView {

    /**
     * Pinch zoom is clamped to the range 1 to MAX_SCALE; animateZoomToCenter does not clamp its
     * target.
     */
    private static final float MAX_SCALE = 3f;
    private static final long ZOOM_DURATION = 200L;

    /**
     * When true, updateBaseMatrix and applyMatrix return early and touches reach only the tap
     * detector, so pinch and drag are ignored.
     */
    private boolean isSingle;
    private WallPaperFragment.ScaleListener scaleListener;
    private String uri;
    private boolean isLoading;
    /**
     * Checked by ZoomRunnable on every step; while it is true, posted steps return without
     * zooming.
     */
    private boolean cancel;

    /** Fits the drawable into the view. */
    private Matrix baseMatrix;
    /** The user's zoom and pan on top of the base matrix. */
    private Matrix suppMatrix;
    /**
     * Rebuilt by applyMatrix; getDisplayRect maps through it, so it must be current before the
     * rect is read.
     */
    private Matrix drawMatrix;
    /**
     * Scratch array reused by getScale so that no array is allocated on each call.
     */
    private final float[] matrixValues = new float[9];
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private ZoomRunnable zoomRunnable;

    public MyImageView2(Context context) {
        super(context);
        init(context);
    }

    public MyImageView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MyImageView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        baseMatrix = new Matrix();
        suppMatrix = new Matrix();
        drawMatrix = new Matrix();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                // Example: at scale 2.5 a factor of 1.4 gives 3.5, which is clamped to 3; a
                // shrinking factor at scale 1 stays at 1.
                float target = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                zoomTo(target, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down is what lets GestureDetector go on to report scrolls and
                // taps for this gesture.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (scaleListener != null) {
                    scaleListener.onSingleTap();
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Returning false while unzoomed or mid-pinch leaves the image still and does not
                // change parent interception here.
                if (isSingle || getScale() <= 1f || scaleDetector.isInProgress()) {
                    return false;
                }
                // Scroll distances are the previous position minus the current one, so they are
                // negated to move the image with the finger.
                suppMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                // At the edge the drag is handed back to the pager, so it can change page.
                RectF rect = getDisplayRect();
                // The 0.5 px tolerance absorbs float rounding after applyMatrix has clamped the
                // edge to exactly 0 or the view width.
                boolean atLeft = rect.left >= -0.5f;
                boolean atRight = rect.right <= getWidth() + 0.5f;
                ViewParent parent = getParent();
                if (parent != null) {
                    // Example: dragging right (distanceX < 0) with the left edge already showing
                    // lets the pager intercept; any other drag keeps the touch here.
                    parent.requestDisallowInterceptTouchEvent(
                            !((distanceX < 0 && atLeft) || (distanceX > 0 && atRight)));
                }
                return true;
            }
        });
    }

    public void setIsSingle(boolean single) {
        this.isSingle = single;
        // Resetting before rebuilding means a mode switch always drops any current zoom and pan.
        suppMatrix.reset();
        updateBaseMatrix();
    }

    public void setScaleListener(WallPaperFragment.ScaleListener listener) {
        this.scaleListener = listener;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    public void setIsLoading(boolean loading) {
        this.isLoading = loading;
    }

    public boolean getIsLoading() {
        return isLoading;
    }

    /**
     * Marks the view as released: a running zoom animation stops.
     */
    public void setCancel(boolean cancel) {
        this.cancel = cancel;
        // Only true removes the pending step; setting it back to false does not restart an
        // animation.
        if (cancel && zoomRunnable != null) {
            removeCallbacks(zoomRunnable);
            zoomRunnable = null;
        }
    }

    /**
     * The zoom on top of the fitted image; 1 means unzoomed.
     */
    public float getScale() {
        // Reading MSCALE_X alone is enough because zoomTo always scales both axes by the same
        // factor and translations leave the scale unchanged.
        suppMatrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    /**
     * Animates the zoom to targetScale around the centre of the view.
     */
    public void animateZoomToCenter(float targetScale) {
        // The old runnable is removed and the field replaced, so any stale post of it returns at
        // once because run checks zoomRunnable against itself.
        if (zoomRunnable != null) {
            removeCallbacks(zoomRunnable);
        }
        // The animation starts from the current scale, so a new call made mid-animation carries on
        // from where the previous one had reached.
        zoomRunnable = new ZoomRunnable(getScale(), targetScale);
        // The first step runs on the UI thread; if cancel is still true it returns immediately and
        // nothing animates.
        post(zoomRunnable);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // ImageView's constructor can get here before init() has run.
        if (suppMatrix != null) {
            suppMatrix.reset();
            updateBaseMatrix();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The size is zero before layout, which leaves the base matrix at identity; this rebuilds
        // it once the real size is known.
        updateBaseMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isSingle) {
            gestureDetector.onTouchEvent(event);
            return true;
        }
        // && binds tighter than ||, so the parent is blocked either on a down while zoomed or
        // whenever more than one pointer is down.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getScale() > 1f
                || event.getPointerCount() > 1) {
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // The view always consumes the event so that it keeps receiving the rest of the gesture.
        return true;
    }

    private void zoomTo(float scale, float focusX, float focusY) {
        // Turns the absolute target into a relative factor; going from 2 to 3 posts 1.5 around the
        // focus point.
        float factor = scale / getScale();
        suppMatrix.postScale(factor, factor, focusX, focusY);
        applyMatrix();
        if (scaleListener != null) {
            // The scale is reported after applyMatrix, which only translates, so it equals the
            // requested scale.
            scaleListener.onScaleChanged(this, getScale());
        }
    }

    private void updateBaseMatrix() {
        baseMatrix.reset();
        Drawable drawable = getDrawable();
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        // In any of these cases the base matrix stays at identity and applyMatrix is not called
        // from here.
        if (isSingle || drawable == null || viewWidth == 0 || viewHeight == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        RectF src = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        RectF dst = new RectF(0, 0, viewWidth, viewHeight);
        // CENTER keeps the aspect ratio: a 1440x1280 image in a 720x1280 view is scaled by 0.5 to
        // 720x640 and centred vertically.
        baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        applyMatrix();
    }

    private RectF getDisplayRect() {
        RectF rect = new RectF();
        Drawable drawable = getDrawable();
        if (drawable != null) {
            rect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawMatrix.mapRect(rect);
        }
        return rect;
    }

    /**
     * Keeps the image inside the view (centred along an axis where it is smaller) and sets the
     * combined matrix on the view.
     */
    private void applyMatrix() {
        if (isSingle) {
            return;
        }
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        // The drawable's bounds after the base and supp matrices, used to work out the correction.
        RectF rect = getDisplayRect();
        float dx = 0;
        float dy = 0;
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        // Example: a view 720 wide and an image 600 wide with its left edge at 10 give dx = (720 -
        // 600) / 2 - 10 = 50, which centres it; when the image is wider, only a gap at one side is
        // closed.
        if (rect.width() <= viewWidth) {
            dx = (viewWidth - rect.width()) / 2 - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < viewWidth) {
            dx = viewWidth - rect.right;
        }
        if (rect.height() <= viewHeight) {
            dy = (viewHeight - rect.height()) / 2 - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < viewHeight) {
            dy = viewHeight - rect.bottom;
        }
        // The correction goes into suppMatrix so it carries into the next gesture, and drawMatrix
        // is then rebuilt with it.
        suppMatrix.postTranslate(dx, dy);
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        setImageMatrix(drawMatrix);
    }

    private class ZoomRunnable implements Runnable {
        /**
         * The start time is fixed when the runnable is built, so the animation is timed from the
         * animateZoomToCenter call rather than from its first run.
         */
        private final long startTime = SystemClock.uptimeMillis();
        private final float fromScale;
        private final float toScale;

        ZoomRunnable(float fromScale, float toScale) {
            this.fromScale = fromScale;
            this.toScale = toScale;
        }

        @Override
        public void run() {
            if (cancel || zoomRunnable != this) {
                return;
            }
            // t rises linearly from 0 to 1; 100 ms into a zoom from 1 to 3 gives t = 0.5 and scale
            // 2.
            float t = Math.min(1f, (SystemClock.uptimeMillis() - startTime) / (float) ZOOM_DURATION);
            zoomTo(fromScale + (toScale - fromScale) * t, getWidth() / 2f, getHeight() / 2f);
            if (t < 1f) {
                // Steps repeat about every 16 ms, and the last one lands exactly on toScale
                // because t is capped at 1.
                postDelayed(this, 16);
            } else {
                // Clearing the field lets a later setCancel or animateZoomToCenter see that no
                // animation is running.
                zoomRunnable = null;
            }
        }
    }
}
