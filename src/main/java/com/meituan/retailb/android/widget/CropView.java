/*
 * Draws a white crop frame over the whole view: a thin outline inset from the edges, then thick
 * L-shaped marks of length mBorderLength at each of the four corners, laid over it. All sizes are
 * in pixels and are read on each onDraw. The setters only store values and do not call invalidate,
 * so a change shows at the next redraw.
 */
package com.meituan.retailb.android.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.meituan.retailb.android.util.DisplayUtils;

public class CropView extends View {
    /**
     * Corner arm length defaults to a tenth of the screen width, for example 108 px on a 1080 px
     * wide screen.
     */
    private static final int DEFAULT_BORDER_LENGTH = (int) (DisplayUtils.getScreenWidth() * 0.1f);
    private static final int DEFAULT_COARSE_BORDER_WIDTH = 18;
    private static final int DEFAULT_NARROW_BORDER_WIDTH = 4;
    private int mBorderLength = DEFAULT_BORDER_LENGTH;
    private int mBorderCoarseWidth = DEFAULT_COARSE_BORDER_WIDTH;
    private int mBorderNarrowWidth = DEFAULT_NARROW_BORDER_WIDTH;

    public CropView(Context context) {
        super(context);
    }

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CropView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public CropView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setBorderLength(int borderLength) {
        mBorderLength = borderLength;
    }

    public void setBorderCoarseWidth(int borderCoarseWidth) {
        mBorderCoarseWidth = borderCoarseWidth;
    }

    public int getBorderCoarseWidth() {
        return mBorderCoarseWidth;
    }

    public void setBorderNarrowWidth(int borderNarrowWidth) {
        mBorderNarrowWidth = borderNarrowWidth;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // A new Paint is built on every draw, and its stroke width is switched between the thin
        // and the thick pass.
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        //先绘制边缘线，再绘制四个角
        int offset = mBorderCoarseWidth / 2;
        paint.setStrokeWidth(mBorderNarrowWidth);
        //画边缘线
        canvas.drawLine(offset, offset, getMeasuredWidth() - offset, offset, paint);
        canvas.drawLine(offset, offset, offset, getMeasuredHeight() - offset, paint);
        canvas.drawLine(getMeasuredWidth() - offset, offset, getMeasuredWidth() - offset, getMeasuredHeight() - offset, paint);
        canvas.drawLine(offset, getMeasuredHeight() - offset, getMeasuredWidth() - offset, getMeasuredHeight() - offset, paint);
        //画四个角
        paint.setStrokeWidth(mBorderCoarseWidth);
        // Each corner is two strokes starting at the corner point and running mBorderLength along
        // the two adjacent edges; the other three corners mirror this using the measured width and
        // height.
        canvas.drawLine(0, 0, mBorderLength, 0, paint);
        canvas.drawLine(0, 0, 0, mBorderLength, paint);
        canvas.drawLine(getMeasuredWidth(), 0, getMeasuredWidth() - mBorderLength, 0, paint);
        canvas.drawLine(getMeasuredWidth(), 0, getMeasuredWidth(), mBorderLength, paint);
        canvas.drawLine(0, getMeasuredHeight(), 0, getMeasuredHeight() - mBorderLength, paint);
        canvas.drawLine(0, getMeasuredHeight(), mBorderLength, getMeasuredHeight(), paint);
        canvas.drawLine(getMeasuredWidth(), getMeasuredHeight(), getMeasuredWidth() - mBorderLength, getMeasuredHeight(), paint);
        canvas.drawLine(getMeasuredWidth(), getMeasuredHeight(), getMeasuredWidth(), getMeasuredHeight() - mBorderLength, paint);
    }
}
