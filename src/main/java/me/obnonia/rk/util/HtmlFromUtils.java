/*
 * Renders HTML into a TextView in two passes. A quick parse without images is shown at once, then
 * a background thread parses again with an image getter that downloads each image over HTTP and
 * posts the result back through runOnUiThread. Each view keeps a tag under R.id.html_content_tag
 * holding the content last requested. A background result is applied only while that tag still
 * matches and the activity is alive, so a reused view never gets an older request's text. A repeat
 * request whose images QuestionInlineImages reports complete returns early, and each entry point
 * updates view state under the class lock.
 */
package me.obnonia.rk.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import me.obnonia.rk.R;

public class HtmlFromUtils {
    /**
     * 传递Html到设置text
     * @param context
     * @param v
     * @param sources
     */
    public static void setTextFromHtml(Activity context, TextView v, String sources) {
        // A null activity or view makes the call a no-op: nothing is tagged or rendered.
        if (context == null || v == null)
            return;

        if (TextUtils.isEmpty(sources)) {
            // Clearing the tag makes any background render still in flight for this view fail its
            // tag check and drop its result.
            v.setTag(R.id.html_content_tag, null);
            v.setText("");
            return;
        }

        // The lock covers only the tag check, tag write and quick render; the started thread runs
        // its download outside it.
        synchronized (HtmlFromUtils.class) {
            v.setMovementMethod(LinkMovementMethod.getInstance());
            v.setOnTouchListener(new QuestionImageTouchListener());

            // sameSource must be read before the next line overwrites the tag; swapped, it would
            // always be true.
            boolean sameSource = sources.equals(v.getTag(R.id.html_content_tag));
            v.setTag(R.id.html_content_tag, sources);
            v.setHighlightColor(Color.TRANSPARENT);

            // A repeat request with every image already loaded skips both passes, so nothing is
            // downloaded again.
            if (sameSource && QuestionInlineImages.hasCompleteImages(v.getText()))
                return;

            // For the same source the text already shown stays while images reload, instead of
            // flashing the image-less version.
            if (!sameSource)
                QuestionInlineImages.setText(v, Html.fromHtml(sources));

            // Html.fromHtml calls the image getter synchronously for each img tag, and each call
            // blocks on a download, so this pass cannot run on the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    Html.ImageGetter imageGetter = getImageGetter();
                    // This pass only builds spans; the view is touched solely inside runOnUiThread
                    // below.
                    @SuppressLint("WrongThread") final CharSequence loadedText = Html.fromHtml(sources, imageGetter,null);

                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Example: a call with A, then one with B before A's images arrive;
                            // A's result sees tag B and is discarded.
                            if (!context.isFinishing() && !context.isDestroyed()
                                && sources.equals(v.getTag(R.id.html_content_tag))) {
                                QuestionInlineImages.setLoadedText(v, loadedText);
                            }
                        }
                    });
                }
            }).start();
        }
    }

    private static Html.ImageGetter getImageGetter() {
        return new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                // isEmpty catches null and "", and the trim check catches whitespace-only sources;
                // these get no image.
                if (TextUtils.isEmpty(source) || source.trim().isEmpty())
                    return null;

                source = source.trim();
                if (source.startsWith("//")) {
                    source = "https:" + source;
                }

                Drawable drawable = getImageFromNetwork(source);
                return QuestionInlineImages.prepareDrawable(drawable);
            }
        };
    }

    /**
     * 功能描述:问题+答案，展示到同一个TextView
     *
     * @param: [sources links]
     * @return:
     */
    public static void setTextFromHtml(Activity context, TextView v, String sources, String links) {
        // Shows the links text first and the parsed HTML after it in one view.
        if (context == null || v == null)
            return;

        if (TextUtils.isEmpty(sources)) {
            v.setTag(R.id.html_content_tag, null);
            // With empty HTML the view shows links as plain text and the tag is cleared.
            v.setText(links);
            return;
        }

        synchronized (HtmlFromUtils.class) {
            v.setMovementMethod(LinkMovementMethod.getInstance());
            v.setOnTouchListener(new QuestionImageTouchListener());

            // The key joins both strings after the HTML's length, so a change in either one
            // re-renders; for example "<p>Q</p>" and "A" give "8:<p>Q</p>A".
            final String key = sources.length() + ":" + sources + links;
            boolean sameSource = key.equals(v.getTag(R.id.html_content_tag));
            v.setTag(R.id.html_content_tag, key);
            v.setHighlightColor(Color.TRANSPARENT);

            if (sameSource && QuestionInlineImages.hasCompleteImages(v.getText()))
                return;

            // The quick text is built on every call but applied only when the key changed.
            Spanned parseSpanned = Html.fromHtml(sources);
            SpannableStringBuilder ssb = new SpannableStringBuilder ();
            ssb.append(links);
            ssb.append(parseSpanned);

            if (!sameSource)
                QuestionInlineImages.setText(v, ssb);

            new Thread(new Runnable() {
                @Override
                public void run() {

                    Html.ImageGetter imageGetter = getImageGetter();
                    @SuppressLint("WrongThread") final Spanned parseSpanned = Html.fromHtml(sources, imageGetter,null);
                    // Rebuilt in the same order as the quick pass, so the final text differs only
                    // by the loaded images.
                    SpannableStringBuilder ssb = new SpannableStringBuilder ();
                    ssb.append(links);
                    ssb.append(parseSpanned);
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Comparing the key rather than sources means a change in links alone
                            // also discards this result.
                            if (!context.isFinishing() && !context.isDestroyed()
                                && (key.equals(v.getTag(R.id.html_content_tag))))
                                QuestionInlineImages.setLoadedText(v, ssb);
                        }
                    });
                }
            }).start();

        }
    }

    /**
     * 功能描述:网络图片处理
     *
     * @param: [url]
     * @return: android.graphics.drawable.Drawable
     */
    private static Drawable getImageFromNetwork(String url) {
        // Any failure, such as a malformed URL, an IO error or an error status where
        // getInputStream throws, is logged and yields null; the connection is disconnected in
        // every case.
        HttpURLConnection conn = null;
        try {
            URL imageUrl = new URL(url);
            conn = (HttpURLConnection) imageUrl.openConnection();
            conn.setDoInput(true);
            conn.connect();
            // try-with-resources closes the stream before finally disconnects.
            try (InputStream is = conn.getInputStream()) {
                return Drawable.createFromStream(is, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Same two-pass rendering as setTextFromHtml, but links are not made clickable and the tag
     * holds the raw HTML.
     */
    public static  void setTextFromHtmlForOptions(final Activity activity, final TextView view,
            final String html) {

        if (activity == null || view == null) {
            return;
        }

        if (TextUtils.isEmpty(html)) {
            view.setTag(R.id.html_content_tag, null);
            view.setText("");
            return;
        }

        synchronized (HtmlFromUtils.class) {
            // A null movement method removes any LinkMovementMethod an earlier call left on a
            // reused view.
            view.setMovementMethod(null);
            view.setOnTouchListener(new QuestionImageTouchListener());
            view.setHighlightColor(Color.TRANSPARENT);
            boolean sameSource = html.equals(view.getTag(R.id.html_content_tag));
            view.setTag(R.id.html_content_tag, html);

            if (sameSource && QuestionInlineImages.hasCompleteImages(view.getText())) {
                return;
            }

            if (!sameSource) {
                QuestionInlineImages.setText(view, Html.fromHtml(html));
            }

            // The lambda runs the same download-then-tag-check sequence as the other entry points.
            new Thread(() -> {
                final Spanned spanned = Html.fromHtml(html, getImageGetter(), null);
                activity.runOnUiThread(() -> {
                    Object tag = view.getTag(R.id.html_content_tag);
                    if (!activity.isFinishing() && !activity.isDestroyed() && html.equals(tag)) {
                        QuestionInlineImages.setLoadedText(view, spanned);
                    }
                });
            }).start();
        }
    }
}
