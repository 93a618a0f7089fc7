package me.obnonia.rk.util;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.widget.TextView;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Inline images of question text: sizes loaded drawables and tells whether a text already holds
 * all of its loaded images (not the placeholders of a first pass).
 */
public class QuestionInlineImages {
    /** Drawables that went through prepareDrawable, i.e. images that really loaded. */
    private static final Map<Drawable, Boolean> prepared = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Sets bounds at the image's size in dp, narrowed to 90% of the screen width.
     */
    public static Drawable prepareDrawable(Drawable drawable) {
        if (drawable == null) return null;
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        int width = Math.max(1, Math.round(drawable.getIntrinsicWidth() * metrics.density));
        int height = Math.max(1, Math.round(drawable.getIntrinsicHeight() * metrics.density));
        int max = (int) (metrics.widthPixels * 0.9f);
        if (max > 0 && width > max) {
            height = height * max / width;
            width = max;
        }
        drawable.setBounds(0, 0, width, height);
        prepared.put(drawable, Boolean.TRUE);
        return drawable;
    }

    public static boolean hasCompleteImages(CharSequence text) {
        if (!(text instanceof Spanned)) return true;
        Spanned spanned = (Spanned) text;
        for (ImageSpan span : spanned.getSpans(0, spanned.length(), ImageSpan.class)) {
            if (!prepared.containsKey(span.getDrawable())) return false;
        }
        return true;
    }

    /** The first pass: text with image placeholders. */
    public static void setText(TextView view, CharSequence text) {
        view.setText(text);
    }

    /** The second pass: text with loaded images, each narrowed to fit the view's width. */
    public static void setLoadedText(TextView view, CharSequence text) {
        int available = view.getWidth() - view.getTotalPaddingLeft() - view.getTotalPaddingRight();
        if (available > 0 && text instanceof Spanned) {
            Spanned spanned = (Spanned) text;
            for (ImageSpan span : spanned.getSpans(0, spanned.length(), ImageSpan.class)) {
                Drawable drawable = span.getDrawable();
                int width = drawable.getBounds().width();
                if (width > available) {
                    drawable.setBounds(0, 0, available, drawable.getBounds().height() * available / width);
                }
            }
        }
        view.setText(text);
    }
}
