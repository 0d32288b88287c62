/*
 * Draws a circle outline and fills it from the bottom up in proportion to a stored percentage. The
 * setters store the value and call postInvalidate, so the next draw picks it up and the calls may
 * come from any thread. init sets the stroke to one density-scaled unit and the starting value to
 * 25, replacing the field's 100.
 */
package it.rawfish.virtualphone.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import it.rawfish.virtualphone.R;

public class FilledCircleView extends View {
    /**
     * Given in dp and multiplied by display density in init.
     */
    public static final int STROKE_WIDTH = 1;

    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF mRectBounds = new RectF();
    private int mPercentage = 100;


    public FilledCircleView(Context context) {
        super(context);
        init();
    }

    public FilledCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FilledCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mPaint.setStrokeWidth(STROKE_WIDTH * getResources().getDisplayMetrics().density);
        setPercentage(25);
    }

    public int getPercentage() {
        return mPercentage;
    }

    public void setPercentage(int percentage) {
        mPercentage = percentage;
        postInvalidate();
    }

    public void setPercentage(int numerator, int denominator) {
        // 1 of 4 gives 25; a zero denominator gives infinity or NaN before the cast.
        mPercentage = (int) (100f * numerator / denominator);
        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        mPaint.setColor(getContext().getResources().getColor(R.color.hippie_blue));

        // Insetting the bounds by the stroke width keeps the outline inside the view, so its edges
        // are not clipped.
        mRectBounds.top = mPaint.getStrokeWidth();
        mRectBounds.left = mPaint.getStrokeWidth();
        mRectBounds.right = getWidth() - mPaint.getStrokeWidth();
        mRectBounds.bottom = getHeight() - mPaint.getStrokeWidth();

        // Half of the fill's sweep. A value of 25 gives 45, so the arc runs from 45 to 135
        // degrees, a 90-degree chord segment centred on the bottom, since 90 points down on the
        // canvas. A value of 100 gives 180, which is a full disc.
        int endAngle = (int) (0.01f * mPercentage * 180f);

        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawArc(mRectBounds, 90 - endAngle, endAngle * 2, false, mPaint);

        mPaint.setStyle(Paint.Style.STROKE);
        // The full outline is drawn after the fill, so it sits on top.
        canvas.drawArc(mRectBounds, -90, 360, false, mPaint);
    }

}
