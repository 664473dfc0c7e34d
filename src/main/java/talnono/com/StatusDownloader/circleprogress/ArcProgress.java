/*
 * Draws a 270-degree ring with a grey track, a green fill whose sweep follows progress over max,
 * the percent and a caption. The setters only store a value and call invalidate, so each change
 * reaches the screen through the next onDraw. That onDraw sizes the stroke, the arc and the text
 * afresh from the current width and height.
 */
package talnono.com.StatusDownloader.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import talnono.com.StatusDownloader.R;

/**
 * An open arc that fills as progress nears max, with the percent in its middle and a line of
 * text under it.
 */
public class ArcProgress extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final int fillColor;
    private int max = 100;
    private int progress;
    private String bottomText = "";

    public ArcProgress(Context context) {
        this(context, null);
    }

    public ArcProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillColor = getResources().getColor(R.color.colorGreenCircle);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        // Capping at max keeps the fill inside the grey track and the percent at 100 or less;
        // setMax does not cap again, so set max before progress.
        this.progress = Math.min(progress, max);
        invalidate();
    }

    public void setBottomText(String bottomText) {
        this.bottomText = bottomText;
        invalidate();
    }

    public String getBottomText() {
        return bottomText;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a fifteenth of the width, and the oval is inset by a whole stroke on each
        // side so the thick rounded ends stay inside the view.
        float stroke = getWidth() / 15f;
        oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.LTGRAY);
        // Angles run clockwise from three o'clock, so starting at 135 and sweeping 270 leaves the
        // open quarter at the bottom.
        canvas.drawArc(oval, 135, 270, false, paint);
        paint.setColor(fillColor);
        // Float arithmetic gives a smooth sweep: 40 of 100 fills 108 degrees.
        canvas.drawArc(oval, 135, 270f * progress / max, false, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(getHeight() / 5f);
        // Integer arithmetic, multiplied before dividing: 2 of 3 gives 200 / 3 = 66%.
        canvas.drawText(progress * 100 / max + "%", getWidth() / 2f, getHeight() / 2f, paint);
        paint.setTextSize(getHeight() / 10f);
        canvas.drawText(bottomText, getWidth() / 2f, getHeight() - stroke * 2, paint);
    }
}
