/*
 * A custom view that draws a value between minVal and maxVal as an elliptical arc from a start
 * angle. It shows a thumb while dragging and, otherwise, a short tip arc. The constructor reads
 * styled attributes and builds the paints. onSizeChanged places the centre, radii and bounding
 * rectangles from size, padding and gravity. updateArc then turns the value into a sweep and
 * rebuilds a closed band path whose region becomes the touch area. Touches that begin inside that
 * band change the value by the angle turned around the centre, through setValue, which clamps,
 * optionally snaps, notifies the listener and redraws. Until the first size change, updateArc does
 * nothing.
 */
package org.galrovia.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.util.AppLog;

import org.galrovia.bible.StyleableIds;

public class SeekRing extends View {

    private Paint fgPaint, bgPaint, tipPaint, thumbPaint, thumbInnerPaint, pathPaint;

    private Paint[] paints;


    private final float startAngle, startAngleOffset, sweepRange;
    /**
     * Ratios of the content width, squared when keepSquare is set, for stroke, band inset and
     * thumb diameter. The inset defaults to the stroke ratio and the thumb to twice it.
     */
    private final float strokeWidthRatio, arcInsetRatio, thumbRadiusRatio;
    private final float centerOffsetX, centerOffsetY;
    private final boolean keepSquare, snapToStep, showPath;
    private final int gravityX, gravityY;
    private final float offsetX, offsetY;
    private int bgColor, fgColor, tipColor;
    private float centerX, centerY;
    private float radiusX, radiusY;
    private float strokeWidth, thumbRadius, arcInset;
    private float sweepAngle, thumbAngle;
    private float minVal, maxVal, step, value;
    private RectF arcBounds, bgArcBounds, outerArcBounds, innerArcBounds;
    private Path path;
    private Region viewRegion, touchRegion;
    /**
     * sized turns true once onSizeChanged has built the rectangles and view region that updateArc
     * needs.
     */
    private boolean dragging, sized;
    /**
     * Angle and value at the start of the drag; each move is measured from these, not from the
     * previous move.
     */
    private float dragStartAngle, dragStartValue;
    private OnValueChangedListener valueChangedListener;

    public interface OnValueChangedListener {
        void onValueChanged(SeekRing view, float value);
    }

    public SeekRing(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        AppLog.traceDebug();
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attributeSet, StyleableIds.SeekRing, 0, 0);
        try {
            fgColor = typedArray.getColor(6, Color.BLUE);
            bgColor = typedArray.getColor(0, Color.TRANSPARENT);
            tipColor = typedArray.getColor(20, Color.TRANSPARENT);
            startAngle = typedArray.getFloat(18, 0.f);

            // Both are relative to startAngle. With default attributes the offset is 0 and
            // sweepRange is 180, so the whole value range spans half the ellipse.
            startAngleOffset = typedArray.getFloat(10, startAngle) - startAngle;
            sweepRange = typedArray.getFloat(19, 180.f) - startAngleOffset;
            strokeWidthRatio = typedArray.getFloat(13, 0.07f);
            arcInsetRatio = typedArray.getFloat(21, strokeWidthRatio);
            thumbRadiusRatio = typedArray.getFloat(12, strokeWidthRatio * 2.f);
            centerOffsetX = typedArray.getFloat(15, 0.f);
            centerOffsetY = typedArray.getFloat(17, 0.f);

            keepSquare = typedArray.getBoolean(3, true);
            // gravity: 0 = start, 1 = center, 2 = end
            gravityX = typedArray.getInt(1, 1);
            gravityY = typedArray.getInt(2, 1);
            offsetX = typedArray.getFloat(14, 0.f);
            offsetY = typedArray.getFloat(16, 0.f);

            minVal = typedArray.getFloat(11, 1.f);
            maxVal = typedArray.getFloat(9, 10.f);
            step = typedArray.getFloat(8, 1.f);
            value = typedArray.getFloat(5, 10.f);

            // Snapping is forced off for a zero step, so setValue never divides by it.
            snapToStep = typedArray.getBoolean(7, false) && step != 0.f;
            showPath = typedArray.getBoolean(4, false);
        } finally {
            typedArray.recycle();
            initPaints();
        }
    }

    /**
     * Distance from the centre to the ellipse with semi-axes radiusX and radiusY at the given
     * angle, r = ab / sqrt(a²sin² + b²cos²). With a = b = 100 it is 100 at every angle.
     */
    private double getEllipseRadius(float angle) {
        double a = radiusX, b = radiusY;
        double sin = Math.sin(Math.toRadians(angle)), cos = Math.cos(Math.toRadians(angle));
        return (a * b) / Math.sqrt(a * a * sin * sin + b * b * cos * cos);
    }

    private void initPaints() {
        fgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fgPaint.setColor(fgColor);
        fgPaint.setStyle(Paint.Style.STROKE);

        bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setColor(bgColor);

        tipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tipPaint.setColor(tipColor);
        tipPaint.setStyle(Paint.Style.STROKE);

        thumbPaint = new Paint(fgPaint);
        thumbPaint.setStyle(Paint.Style.FILL);
        thumbInnerPaint = new Paint(thumbPaint);

        // The halo around the thumb draws at alpha 55 of 255, while thumbInnerPaint was copied
        // before this and keeps the foreground's alpha.
        thumbPaint.setAlpha(55);

        pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setColor(Color.RED);

        paints = new Paint[]{fgPaint, bgPaint, tipPaint, thumbPaint, thumbInnerPaint, pathPaint};
        // A no-op default, so applyValue and setValue can notify before any listener is set.
        valueChangedListener = (c, v) -> {
        };

        path = new Path();
        touchRegion = new Region();
    }

    /**
     * atan2 in degrees mapped into 0..360. Because screen y grows downward it runs clockwise,
     * matching Canvas arc angles; a point straight below the centre gives 90.
     */
    private float getAngle(float y, float x) {
        float angle = (float) Math.toDegrees(Math.atan2(y, x));
        return angle < 0.f ? angle + 360.f : angle;
    }

    private void updateArc() {
        if (!sized) return;

        // With min 1, max 10, value 10, offset 0 and range 180, the sweep is 180 and the thumb
        // sits at startAngle + 180.
        sweepAngle = startAngleOffset + ((value - minVal) / (maxVal - minVal)) * sweepRange;
        thumbAngle = sweepAngle + startAngle;

        // The inset length is turned into an angle (radians = length / radius), so the band
        // reaches past both arc ends; inset 7 on radius 100 gives 0.07 rad, about 4°. The cap
        // below 360 keeps the band from closing on itself.
        float startPadAngle = (float) Math.toDegrees(arcInset / getEllipseRadius(startAngle));
        float thumbPadAngle = (float) Math.toDegrees(arcInset / getEllipseRadius(thumbAngle));
        float adjustedSweepAngle = Math.min(
                Math.abs(sweepAngle) + startPadAngle + thumbPadAngle,
                360 - startPadAngle - 1.f);

        path.rewind();
        // The outer edge runs forward from start to thumb and the inner edge back from thumb to
        // start. A negative sweep mirrors the paddings and directions so the band still covers the
        // arc.
        if (sweepAngle > 0.f) {
            path.addArc(outerArcBounds, startAngle - startPadAngle, adjustedSweepAngle);
            path.arcTo(innerArcBounds, thumbAngle + thumbPadAngle, -adjustedSweepAngle);
        } else {
            path.addArc(outerArcBounds, startAngle + startPadAngle, -adjustedSweepAngle);
            path.arcTo(innerArcBounds, thumbAngle - thumbPadAngle, adjustedSweepAngle);
        }
        path.close();
        touchRegion.setPath(path, viewRegion); // touch area follows the drawn arc
    }

    /**
     * Stores the value exactly as given and notifies the listener. It does no clamping or
     * snapping, and the arc is neither rebuilt nor redrawn.
     */
    public void applyValue(float value) {
        this.value = value;
        valueChangedListener.onValueChanged(this, value);
    }

    /**
     * Re-applies the current value under the new maximum. If clamping leaves the value unchanged,
     * setValue has not redrawn, so the arc is rebuilt here for the new range. The result says
     * whether the value changed, not whether the maximum did.
     */
    public boolean setMaxVal(float maxVal) {
        boolean changed = this.maxVal != maxVal;
        if (changed) {
            this.maxVal = maxVal;
            changed = setValue(value);
            if (!changed) {
                updateArc();
                invalidate();
            }
        }
        return changed;
    }

    public float getMaxVal() {
        return maxVal;
    }

    public float getMinVal() {
        return minVal;
    }

    /**
     * Without snapping, the stored value stays exact and only the returned value is rounded to the
     * nearest step from minVal. Example: min 1, step 1, value 4.6 gives 1 + round(3.6) = 5.
     */
    public float getValue() {
        float adjustedValue = value;
        if (step != 0 && !snapToStep)
            adjustedValue = minVal + (Math.round((adjustedValue - minVal) / step) * step);
        return adjustedValue;
    }

    /**
     * Same flow as setMaxVal, for the lower bound.
     */
    public boolean setMinVal(float minVal) {
        boolean changed = this.minVal != minVal;
        if (changed) {
            this.minVal = minVal;
            changed = setValue(value);
            if (!changed) {
                updateArc();
                invalidate();
            }
        }
        return changed;
    }

    public boolean setValue(float value) {
        float oldValue = this.value;

        // Clamps into [minVal, maxVal]; snapping then rounds from minVal, so min 1, step 2, value
        // 4.2 gives 1 + round(1.6) * 2 = 5.
        this.value = minVal > value ? minVal : Math.min(value, maxVal);
        if (snapToStep) this.value = minVal + Math.round((this.value - minVal) / step) * step;
        value = this.value;
        // Listener, arc rebuild and redraw run only on a real change, so a drag that stays on one
        // value does no work.
        boolean changed = value != oldValue;
        if (changed) {
            valueChangedListener.onValueChanged(this, value);
            updateArc();
            invalidate();
        }
        return changed;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A filled full oval half a stroke wider than the arc line, skipped while the colour is
        // transparent.
        if (bgColor != Color.TRANSPARENT)
            canvas.drawArc(bgArcBounds, 0, 360, false, bgPaint); // background

        canvas.drawArc(arcBounds, startAngle, sweepAngle, false, fgPaint); // foreground

        // The thumb centre is the point on the ellipse at thumbAngle, the end of the foreground
        // arc.
        float thumbX = centerX + radiusX * (float) Math.cos(Math.toRadians(thumbAngle));
        float thumbY = centerY + radiusY * (float) Math.sin(Math.toRadians(thumbAngle));

        if (dragging && thumbRadiusRatio != 0) {
            canvas.drawCircle(thumbX, thumbY, thumbRadius, thumbPaint);
            canvas.drawCircle(thumbX, thumbY, strokeWidth * 0.6f, thumbInnerPaint);
        } else if (tipColor != Color.TRANSPARENT) {
            // A 2-degree arc drawn from the thumb back toward the start, so the tip overlays the
            // end of the foreground stroke whichever way it sweeps.
            float tipOffset = sweepAngle < 0.f ? 2.f : -2.f;
            canvas.drawArc(arcBounds, thumbAngle, tipOffset, false, tipPaint);
        }

        if (showPath)
            canvas.drawPath(path, pathPaint);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        AppLog.traceDebug();
        // Covers the whole view, padding included, and clips the touch region built in updateArc.
        viewRegion = new Region(0, 0, width, height);

        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        width -= horizontalPadding;
        height -= verticalPadding;

        // Any gravity value other than 0, 1 or 2 leaves the earlier centre, which is 0 on the
        // first layout.
        switch (gravityX) {
            case 0:
                centerX = 0;
                break;
            case 1:
                centerX = width / 2.f;
                break;
            case 2:
                centerX = width;
                break;
        }

        switch (gravityY) {
            case 0:
                centerY = 0;
                break;
            case 1:
                centerY = height / 2.f;
                break;
            case 2:
                centerY = height;
                break;
        }

        // The centre is placed within the padded area, so it moves by the left and top padding.
        centerX += offsetX * width + getPaddingLeft();
        centerY += offsetY * height + getPaddingTop();

        // Both sides take the smaller one, so a 400×300 content box sizes stroke, thumb and radii
        // from 300.
        if (keepSquare) width = height = Math.min(width, height);

        strokeWidth = width * strokeWidthRatio;
        // The ratio is of a diameter, hence the halving. The default 0.14 on 300 gives a radius of
        // 21, and the stroke is 21 as well.
        thumbRadius = width * thumbRadiusRatio / 2.f;

        fgPaint.setStrokeWidth(strokeWidth);
        tipPaint.setStrokeWidth(strokeWidth);

        // A centred ellipse keeps the larger of thumb radius and half stroke inside the box: 150 -
        // max(21, 10.5) = 129 with no offset. With start or end gravity the centre sits on an
        // edge, so the radius can reach the full side.
        radiusX = gravityX == 1
                ? (width / 2.f) - Math.max(thumbRadius, strokeWidth / 2.f) - centerOffsetX * width
                : width - centerOffsetX * 2 * width;

        radiusY = gravityY == 1
                ? (height / 2.f) - Math.max(thumbRadius, strokeWidth / 2.f) - centerOffsetY * height
                : height - centerOffsetY * 2 * height;

        float arcLeft = centerX - radiusX;
        float arcTop = centerY - radiusY;
        float arcRight = centerX + radiusX;
        float arcBottom = centerY + radiusY;

        arcBounds = new RectF(
                arcLeft,
                arcTop,
                arcRight,
                arcBottom);

        // The outer and inner band rectangles lie this far outside and inside the arc line. The
        // default 300 × 0.07 / 2 = 10.5 equals half the stroke.
        arcInset = width * arcInsetRatio / 2.f;

        float stroke = strokeWidth / 2.f;
        bgArcBounds = new RectF(
                arcLeft - stroke,
                arcTop - stroke,
                arcRight + stroke,
                arcBottom + stroke);

        outerArcBounds = new RectF(
                arcLeft - arcInset,
                arcTop - arcInset,
                arcRight + arcInset,
                arcBottom + arcInset);

        innerArcBounds = new RectF(
                arcLeft + arcInset,
                arcTop + arcInset,
                arcRight - arcInset,
                arcBottom - arcInset);
        // Set before updateArc so the band and touch region are built now.
        sized = true;
        updateArc();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled ring consumes every touch without acting on it.
        if (!isEnabled())
            return true;

        float touchX = event.getX(), touchY = event.getY();
        float vecX = touchX - centerX, vecY = touchY - centerY;

        boolean handledTouch = true;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A drag only starts inside the band. Returning false on the down event leaves the
                // rest of that gesture to other views.
                handledTouch = touchRegion.contains((int) touchX, (int) touchY);
                if (handledTouch) {
                    dragging = true;
                    dragStartAngle = getAngle(vecY, vecX);
                    dragStartValue = this.value;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // The angle turned since the drag began is scaled by the value range over
                    // sweepRange. With range 1..10 and sweepRange 180, a 20-degree turn adds 1.
                    float newValue = dragStartValue + (getAngle(vecY, vecX) - dragStartAngle) / sweepRange * (maxVal - minVal);
                    // Crossing the 0/360 seam makes the angle jump. A jump from above 90% of the
                    // range to below 10% pins the value at max, and the reverse pins it at min,
                    // instead of wrapping around.
                    float minValBoundary = (maxVal - minVal) * 0.1f + minVal, maxValBoundary = (maxVal - minVal) * 0.9f + minVal;
                    if (value > maxValBoundary && newValue < minValBoundary) {
                        newValue = maxVal;
                    } else if (value < minValBoundary && newValue > maxValBoundary) {
                        newValue = minVal;
                    }
                    setValue(newValue);
                }
                break;
            case MotionEvent.ACTION_UP:
                dragging = false;
                invalidate();
                // Calling performClick on release lets click listeners and accessibility see the
                // gesture.
                performClick();
                break;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                invalidate();
                break;
            default:
                handledTouch = false;
                break;
        }
        return handledTouch;
    }

    public void setBgColor(int color) {
        bgPaint.setColor(bgColor = color);
        invalidate();
    }

    /**
     * Disabled draws every paint at half alpha, and enabled restores full alpha; the thumb keeps
     * its reduced alpha of 55 in proportion.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (enabled != isEnabled()) {
            int alpha = enabled ? 255 : 128;
            for (Paint paint : this.paints)
                paint.setAlpha(alpha);
            thumbPaint.setAlpha(alpha * 55 / 255);

            super.setEnabled(enabled);
        }
    }

    public void setFgColor(int color) {
        fgPaint.setColor(fgColor = color);
        thumbPaint.setColor(color);
        thumbInnerPaint.setColor(color);
        // The colour's alpha would replace the disabled half alpha and the thumb's reduced alpha.
        if (!isEnabled()) {
            fgPaint.setAlpha(128);
            thumbInnerPaint.setAlpha(128);
        }
        // The halo alpha follows the foreground's current alpha at 55/255 of it.
        thumbPaint.setAlpha(fgPaint.getAlpha() * 55 / 255);
        invalidate();
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.valueChangedListener = listener;
    }

    public void setTipColor(int color) {
        tipPaint.setColor(tipColor = color);
        invalidate();
    }
}
