/*
 * Draws a dark gray dashed vertical line down the view's left edge, from the top to the canvas
 * height. Its only constructor takes attributes, so it is built from XML.
 */
package droid.juning.li.transport.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.util.AttributeSet;
import android.view.View;

/**
 * 虚线 (Vertical)
 */
public class VDashLine extends View {

    private Paint mPaint = new Paint();
    private Path mPath;

    public VDashLine(Context context, AttributeSet attrs) {
        super(context, attrs);

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.DKGRAY);

        mPath = new Path();
        // Dash pattern of 2 on and 2 off, starting 2 units into the pattern.
        PathEffect effects = new DashPathEffect(new float[]{2, 2, 2, 2}, 2);
        mPaint.setPathEffect(effects);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        mPath.moveTo(0, 0);
        mPath.lineTo(0, canvas.getHeight());
        canvas.drawPath(mPath, mPaint);
    }
}
