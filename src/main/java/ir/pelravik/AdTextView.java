package ir.pelravik;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks the size it was given until its text fits its box; callers ask for far too
 * large a size (100, 500) and let this bring it down.
 */
final class AdTextView extends TextView {
    private float maxTextSize;
    private int maxLine = Integer.MAX_VALUE;

    AdTextView(Context context) {
        super(context);
        // The theme's size is the ceiling until setTextSize replaces it.
        maxTextSize = getTextSize();
    }

    @Override
    public void setTextSize(float size) {
        super.setTextSize(size);
        // getTextSize returns pixels, so the ceiling is kept in pixels whatever unit the caller
        // used.
        maxTextSize = getTextSize();
        requestLayout();
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        maxLine = maxLines;
    }

    @Override
    public void setSingleLine(boolean singleLine) {
        super.setSingleLine(singleLine);
        // Single line fits to one line; turning it off lifts the limit.
        maxLine = singleLine ? 1 : Integer.MAX_VALUE;
    }

    final int getMaxLine() {
        return maxLine;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitText(w, h);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        fitText(getWidth(), getHeight());
    }

    private void fitText(int width, int height) {
        int boxWidth = width - getPaddingLeft() - getPaddingRight();
        int boxHeight = height - getPaddingTop() - getPaddingBottom();
        // Before layout the box is zero, so fitting waits for onSizeChanged.
        if (boxWidth <= 0 || boxHeight <= 0 || maxTextSize == 0)
            return;
        // Before layout getLineCount is 0, so at least one line is assumed, and never more than
        // maxLine.
        int lines = Math.min(maxLine, Math.max(1, getLineCount()));
        float size = maxTextSize;
        Paint probe = new Paint(getPaint());
        probe.setTextSize(size);
        // Steps down one pixel at a time until the text fits width times lines and the line
        // spacing fits the height, stopping at 1 px; e.g. 100 sp at density 2.0 starts from 200
        // px.
        while (size > 1 && (probe.measureText(getText().toString()) > boxWidth * lines
                || probe.getFontSpacing() * lines > boxHeight)) {
            size -= 1;
            probe.setTextSize(size);
        }
        // Calls super directly so maxTextSize keeps the requested ceiling and later fits can grow
        // back up to it.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
