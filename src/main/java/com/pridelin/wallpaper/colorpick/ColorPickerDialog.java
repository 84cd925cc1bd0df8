/*
 * Builds a dialog whose content is a vertical layout holding a PickerView drawn in code, a colour
 * swatch and an OK button. The picker keeps the colour as HSV plus a separate alpha. Touches on
 * the square, the hue bar or the alpha bar change those values, redraw the view and repaint the
 * swatch through colorChanged. OK reads getColor, passes it to the listener if one is set and
 * dismisses the dialog. Turning alpha on or off changes the picker's measured height, so it also
 * triggers a new layout.
 */
package com.pridelin.wallpaper.colorpick;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.pridelin.wtwallpaper.R;

/**
 * A colour picker drawn in code: a saturation/value square, a hue bar beside it and, when
 * enabled, an alpha bar below. A swatch shows the current colour and OK hands it to the listener.
 */
public class ColorPickerDialog extends Dialog {

    public interface OnColorPickListener {
        void onColorPicked(int color);
    }

    /**
     * The picker repaints preview on every change, so preview is assigned right after the picker
     * is created; the picker's constructor never calls colorChanged.
     */
    private final PickerView pickerView;
    private final View preview;
    private OnColorPickListener listener;

    public ColorPickerDialog(Context context, int themeResId, int initialColor) {
        super(context, themeResId);
        // Window features can only be requested before content is set, so this must come before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 16 dp in pixels, used for the outer padding and the swatch's top margin; half of it goes
        // above the button.
        int padding = dp(context, 16);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        pickerView = new PickerView(context, initialColor);
        root.addView(pickerView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        preview = new View(context);
        // The swatch starts at the initial colour as given, alpha included, before any touch.
        preview.setBackgroundColor(initialColor);
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(context, 40));
        previewParams.topMargin = padding;
        root.addView(preview, previewParams);

        Button ok = new Button(context);
        ok.setText(R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener, OK only dismisses the dialog.
                if (listener != null) {
                    listener.onColorPicked(pickerView.getColor());
                }
                dismiss();
            }
        });
        LinearLayout.LayoutParams okParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        okParams.topMargin = padding / 2;
        root.addView(ok, okParams);

        setContentView(root);
    }

    public void setOnColorPickListener(OnColorPickListener listener) {
        this.listener = listener;
    }

    /**
     * With alpha disabled the alpha bar is hidden and the colour is opaque.
     */
    public void setAlphaEnabled(boolean enabled) {
        pickerView.setAlphaEnabled(enabled);
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel: 16 dp at density 1.5 gives (int) 24.5
     * = 24.
     */
    private static int dp(Context context, float value) {
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    private class PickerView extends View {
        private static final int AREA_NONE = 0;
        private static final int AREA_SV = 1;
        private static final int AREA_HUE = 2;
        private static final int AREA_ALPHA = 3;

        /**
         * Hue in degrees 0..360, saturation and value in 0..1; apply clamps all three to these
         * ranges.
         */
        private final float[] hsv = new float[3];
        /**
         * Range 0..255. It is kept while alpha is disabled, so turning alpha back on restores the
         * last value.
         */
        private int alpha;
        private boolean alphaEnabled;
        /**
         * Set on ACTION_DOWN and kept for the whole gesture, so a drag that leaves the square
         * still edits saturation and value.
         */
        private int touchArea = AREA_NONE;

        private final int barSize;
        private final int spacing;
        private final int preferredSize;
        private final RectF svRect = new RectF();
        private final RectF hueRect = new RectF();
        private final RectF alphaRect = new RectF();
        private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        PickerView(Context context, int color) {
            super(context);
            Color.colorToHSV(color, hsv);
            alpha = Color.alpha(color);
            barSize = dp(context, 28);
            spacing = dp(context, 12);
            preferredSize = dp(context, 280);
            markerPaint.setStyle(Paint.Style.STROKE);
            markerPaint.setStrokeWidth(dp(context, 2));
            markerPaint.setColor(Color.WHITE);
            // The black shadow keeps the white marker visible over the light parts of the
            // gradients.
            markerPaint.setShadowLayer(dp(context, 1), 0, 0, Color.BLACK);
        }

        int getColor() {
            // With alpha disabled the colour is forced opaque; the stored alpha is ignored but not
            // reset.
            return Color.HSVToColor(alphaEnabled ? alpha : 255, hsv);
        }

        void setAlphaEnabled(boolean enabled) {
            alphaEnabled = enabled;
            // The measured height depends on alphaEnabled, so a new layout is needed, not only a
            // redraw. colorChanged then repaints the swatch, because getColor's alpha depends on
            // the flag.
            requestLayout();
            invalidate();
            colorChanged();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Width is the full width offered, or the preferred size when the width is
            // unconstrained. The square gets what the hue bar and its gap leave. At density 2,
            // width 560, bar 56 and gap 24 give a 480 square and a height of 480, or 560 with
            // alpha.
            int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                    ? preferredSize : MeasureSpec.getSize(widthMeasureSpec);
            int square = width - barSize - spacing;
            int height = square + (alphaEnabled ? spacing + barSize : 0);
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Places the square at the top left, the hue bar to its right at the square's height,
            // and the alpha bar under both at full width; alphaRect is set even while the bar is
            // hidden.
            float square = w - barSize - spacing;
            svRect.set(0, 0, square, square);
            hueRect.set(square + spacing, 0, w, square);
            alphaRect.set(0, square + spacing, w, square + spacing + barSize);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // saturation from left to right, value from top to bottom
            int pureHue = Color.HSVToColor(new float[] {hsv[0], 1f, 1f});
            // The square is built in two passes: a horizontal white-to-pure-hue fill gives
            // saturation, then a vertical transparent-to-black fill on top darkens it toward value
            // 0 at the bottom.
            fillPaint.setShader(new LinearGradient(svRect.left, 0, svRect.right, 0,
                    Color.WHITE, pureHue, Shader.TileMode.CLAMP));
            canvas.drawRect(svRect, fillPaint);
            fillPaint.setShader(new LinearGradient(0, svRect.top, 0, svRect.bottom,
                    Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP));
            canvas.drawRect(svRect, fillPaint);
            // The marker sits at x = saturation and y = 1 - value across the square, the inverse
            // of apply's AREA_SV mapping.
            canvas.drawCircle(svRect.left + hsv[1] * svRect.width(),
                    svRect.top + (1f - hsv[2]) * svRect.height(), dp(getContext(), 6), markerPaint);

            // hue from 360 at the top to 0 at the bottom
            int[] hues = new int[7];
            // Seven stops at 360, 300 and so on down to 0 degrees, spread evenly by the null
            // positions, give one full hue cycle from top to bottom.
            for (int i = 0; i < hues.length; i++) {
                hues[i] = Color.HSVToColor(new float[] {360f - i * 60f, 1f, 1f});
            }
            fillPaint.setShader(new LinearGradient(0, hueRect.top, 0, hueRect.bottom,
                    hues, null, Shader.TileMode.CLAMP));
            canvas.drawRect(hueRect, fillPaint);
            // Hue 360 is at the top and 0 at the bottom: hue 90 on a 400 px bar puts the marker
            // 300 px down.
            float hueY = hueRect.top + (1f - hsv[0] / 360f) * hueRect.height();
            canvas.drawRect(hueRect.left, hueY - 2, hueRect.right, hueY + 2, markerPaint);

            if (alphaEnabled) {
                int opaque = Color.HSVToColor(hsv);
                // Masking off the alpha byte gives the same colour fully transparent, so the bar
                // fades from transparent on the left to opaque on the right.
                fillPaint.setShader(new LinearGradient(alphaRect.left, 0, alphaRect.right, 0,
                        opaque & 0x00FFFFFF, opaque, Shader.TileMode.CLAMP));
                canvas.drawRect(alphaRect, fillPaint);
                // Alpha 255 puts the marker at the right edge and 0 at the left edge.
                float alphaX = alphaRect.left + alpha / 255f * alphaRect.width();
                canvas.drawRect(alphaX - 2, alphaRect.top, alphaX + 2, alphaRect.bottom, markerPaint);
            }
            // Leaves the paint without a shader; each section above sets its own shader before
            // drawing.
            fillPaint.setShader(null);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (svRect.contains(x, y)) {
                        touchArea = AREA_SV;
                    } else if (hueRect.contains(x, y)) {
                        touchArea = AREA_HUE;
                    } else if (alphaEnabled && alphaRect.contains(x, y)) {
                        touchArea = AREA_ALPHA;
                    } else {
                        touchArea = AREA_NONE;
                        // Returning false for a down outside every area means this view gets no
                        // more events from that gesture.
                        return false;
                    }
                    // Stops parent views from intercepting the drag once it has started inside the
                    // picker.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // fall through: the touched point is applied at once
                case MotionEvent.ACTION_MOVE:
                    // ACTION_DOWN falls into this case too, so a single tap already sets the
                    // colour.
                    apply(x, y);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // The release point is applied before the area is cleared, so the final
                    // position counts.
                    apply(x, y);
                    touchArea = AREA_NONE;
                    return true;
                default:
                    // Other actions, such as extra pointers, are consumed without changing the
                    // colour.
                    return true;
            }
        }

        private void apply(float x, float y) {
            switch (touchArea) {
                case AREA_SV:
                    // Positions are scaled to 0..1 and clamped, so dragging outside the rectangle
                    // pins the value to an edge. y is inverted, so the top edge is value 1.
                    hsv[1] = clamp((x - svRect.left) / svRect.width());
                    hsv[2] = 1f - clamp((y - svRect.top) / svRect.height());
                    break;
                case AREA_HUE:
                    // Mirrors onDraw's hue bar: a touch a quarter of the way down gives 360 * 0.75
                    // = 270.
                    hsv[0] = 360f * (1f - clamp((y - hueRect.top) / hueRect.height()));
                    break;
                case AREA_ALPHA:
                    // A touch at a quarter of the bar's width gives round(63.75) = 64.
                    alpha = Math.round(255 * clamp((x - alphaRect.left) / alphaRect.width()));
                    break;
                default:
                    // With no active area nothing changes and no redraw is requested.
                    return;
            }
            invalidate();
            colorChanged();
        }

        private float clamp(float value) {
            return Math.max(0f, Math.min(1f, value));
        }

        private void colorChanged() {
            // Keeps the swatch equal to the colour OK would deliver.
            preview.setBackgroundColor(getColor());
        }
    }
}
