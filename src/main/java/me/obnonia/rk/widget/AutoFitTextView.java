/*
 * Keeps the text size set at construction as the upper bound. Whenever the text or the width
 * changes, it steps the size down 1 px at a time until the text fits the padded width or the size
 * reaches 8 sp.
 */
package me.obnonia.rk.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A one-line TextView that shrinks its text size until the text fits its width.
 */
public class AutoFitTextView extends AppCompatTextView {
    private final float maxTextSize;
    private Paint paint;

    public AutoFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
        paint = new Paint();
        setSingleLine(true);
    }

    private void refit(int width) {
        // onTextChanged also runs inside the TextView constructor, before the paint exists.
        int available = width - getPaddingLeft() - getPaddingRight();
        // A width of zero before the first layout also skips fitting; onSizeChanged refits once
        // the width is known.
        if (paint == null || available <= 0) return;
        float size = maxTextSize;
        float min = 8 * getResources().getDisplayMetrics().scaledDensity;
        // Measuring a copy keeps the typeface and other paint settings while leaving the view's
        // own paint unchanged until setTextSize.
        paint.set(getPaint());
        paint.setTextSize(size);
        String text = getText().toString();
        // Text width scales roughly with size. Text measuring 240 px at a 48 px maximum, with 200
        // px of space, ends near 40 px.
        while (size > min && paint.measureText(text) > available) {
            size -= 1;
            paint.setTextSize(size);
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        refit(getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only width matters for a single line, so a change in height alone does not refit.
        if (w != oldw) refit(w);
    }
}
