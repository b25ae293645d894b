/*
 * Draws a 270-degree arc that advances 10 degrees per frame while spinning. startSpinning sets the
 * flag and asks for a draw; onDraw then schedules each next frame itself, so the loop runs until
 * stopSpinning clears the flag and resets the arc to 0 degrees.
 */
package com.dalvarex.gp.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 加载转圈：转动的弧线
 */
public class ProgressWheel extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private boolean spinning = false;
    private float angle = 0;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(0x21, 0x96, 0xF3));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6);
    }

    public void startSpinning() {
        spinning = true;
        invalidate();
    }

    public void stopSpinning() {
        spinning = false;
        angle = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insetting by the stroke width keeps the stroke, half of which lies outside the oval's
        // edge, inside the view.
        float inset = paint.getStrokeWidth();
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(bounds, angle, 270, false, paint);
        if (spinning) {
            // Modulo keeps the angle in 0 to 359: 350 plus 10 wraps to 0.
            angle = (angle + 10) % 360;
            postInvalidateOnAnimation();
        }
    }
}
