package ir.pelravik;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * A ring whose finished arc stands for progress out of max, with centred text unless textHidden.
 */
final class CircleProgressView extends View {
    boolean textHidden;
    private int progress;
    private int max = 100;
    private String text;
    private final Paint finishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unfinishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    CircleProgressView(Context context) {
        super(context);
        finishedPaint.setStyle(Paint.Style.STROKE);
        unfinishedPaint.setStyle(Paint.Style.STROKE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    final void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    final void setMax(int max) {
        this.max = max;
        invalidate();
    }

    final void setText(String text) {
        this.text = text;
        invalidate();
    }

    final void setTextColor(int color) {
        textPaint.setColor(color);
    }

    final void setFinishedStrokeWidth(float width) {
        finishedPaint.setStrokeWidth(width);
    }

    final void setUnfinishedStrokeWidth(float width) {
        unfinishedPaint.setStrokeWidth(width);
    }

    final void setFinishedStrokeColor(int color) {
        finishedPaint.setColor(color);
    }

    final void setUnfinishedStrokeColor(int color) {
        unfinishedPaint.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insets by half the wider stroke so the ring is not cut off at the view's edge.
        float inset = Math.max(finishedPaint.getStrokeWidth(), unfinishedPaint.getStrokeWidth()) / 2;
        RectF ring = new RectF(inset, inset, getWidth() - inset, getHeight() - inset);
        // For example, progress 25 of max 100 gives a 90° arc clockwise from the top. A max of 0
        // or below draws no finished arc, and progress above max is not clamped.
        float sweep = max > 0 ? 360f * progress / max : 0;
        // The unfinished arc starts where the finished one ends and covers the rest of the circle.
        canvas.drawArc(ring, -90 + sweep, 360 - sweep, false, unfinishedPaint);
        canvas.drawArc(ring, -90, sweep, false, finishedPaint);
        if (!textHidden && text != null) {
            // Text height is a third of the view. Offsetting the baseline by ascent and descent
            // centres it vertically.
            textPaint.setTextSize(getHeight() / 3f);
            canvas.drawText(text, getWidth() / 2f, (getHeight() - textPaint.ascent() - textPaint.descent()) / 2, textPaint);
        }
    }
}
