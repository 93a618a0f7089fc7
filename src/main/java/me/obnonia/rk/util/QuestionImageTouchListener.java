/*
 * Remembers where a touch went down. On an up within touch slop, it maps the point into the
 * TextView's text layout and looks for an ImageSpan under it. Returning false for every other
 * event leaves those touches to the TextView.
 */
package me.obnonia.rk.util;

import android.text.Layout;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

/**
 * On a tap on an inline image of a TextView, passes the image's source to the listener; by
 * default it opens QuestionImagePreview. Other touches go on to the TextView.
 */
public class QuestionImageTouchListener implements View.OnTouchListener {

    public interface OnImageClickListener {
        void onImageClick(String source);
    }

    private final OnImageClickListener listener;
    /**
     * This is the position of the last ACTION_DOWN, compared on ACTION_UP to tell a tap from a
     * drag.
     */
    private float downX, downY;

    public QuestionImageTouchListener() {
        this(null);
    }

    public QuestionImageTouchListener(OnImageClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!(v instanceof TextView)) return false;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            return false;
        }
        if (event.getAction() != MotionEvent.ACTION_UP) return false;
        int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
        // For example, with a slop of 16 px, a down at (100,50) and an up at (120,50) moved 20,
        // which is more than 16, so it counts as a drag.
        if (Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop) return false;

        ImageSpan span = findImage((TextView) v, event.getX(), event.getY());
        if (span == null) return false;
        if (listener != null) {
            listener.onImageClick(span.getSource());
        } else {
            QuestionImagePreview.show(v.getContext(), span.getSource());
        }
        // Returning true consumes the up, so the TextView does not handle it as well.
        return true;
    }

    private static ImageSpan findImage(TextView view, float touchX, float touchY) {
        Layout layout = view.getLayout();
        if (layout == null || !(view.getText() instanceof Spanned)) return null;
        Spanned text = (Spanned) view.getText();
        // View coordinates become layout coordinates by removing total padding (which includes
        // compound drawables) and adding the scroll offset.
        int x = (int) touchX - view.getTotalPaddingLeft() + view.getScrollX();
        int y = (int) touchY - view.getTotalPaddingTop() + view.getScrollY();
        int line = layout.getLineForVertical(y);
        // getLineForVertical clamps to the first or last line, so a touch above or below the text
        // is rejected here.
        if (y < layout.getLineTop(line) || y > layout.getLineBottom(line)) return null;
        for (ImageSpan span : text.getSpans(layout.getLineStart(line), layout.getLineEnd(line), ImageSpan.class)) {
            int start = text.getSpanStart(span);
            // Spans that start on an earlier line are skipped, because getPrimaryHorizontal at
            // their start would measure on another line.
            if (start < layout.getLineStart(line)) continue;
            float left = layout.getPrimaryHorizontal(start);
            // The hit area runs from the span's start offset across the width of its drawable's
            // bounds.
            float right = left + span.getDrawable().getBounds().width();
            if (x >= left && x <= right) return span;
        }
        return null;
    }
}
