/*
 * Wraps Glide loads into an ImageView and does nothing when the context or the view is null. One
 * variant applies extra RequestOptions. loadImageSize uses its own target, which requests a new
 * view height before the drawable is shown.
 */
package me.obnonia.rk.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.transition.Transition;

public class GlideUtils {

    public static void loadImage(Context context, String url, ImageView imageView) {
        if (context == null || imageView == null) return;
        Glide.with(context).load(url).into(imageView);
    }

    public static void loadImage(Context context, String url, ImageView imageView, RequestOptions options) {
        if (context == null || imageView == null) return;
        Glide.with(context).load(url).apply(options).into(imageView);
    }

    /**
     * Loads the image and sets the view's height so the picture keeps its aspect ratio at the
     * view's width.
     */
    public static void loadImageSize(Context context, String url, ImageView imageView) {
        if (context == null || imageView == null) return;
        Glide.with(context).load(url).into(new DrawableImageViewTarget(imageView) {
            @Override
            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                // This uses the measured width, or the layout-param width if the view has not been
                // laid out yet. MATCH_PARENT and WRAP_CONTENT are negative, so they fail the width
                // > 0 check and the height is left as it is.
                int width = view.getWidth() > 0 ? view.getWidth() : view.getLayoutParams().width;
                if (width > 0 && resource.getIntrinsicWidth() > 0) {
                    ViewGroup.LayoutParams lp = view.getLayoutParams();
                    // This is integer math. A width of 1080 with an 800x600 image gives
                    // 1080*600/800 = 810. The intrinsic-width check above prevents a divide by
                    // zero.
                    lp.height = width * resource.getIntrinsicHeight() / resource.getIntrinsicWidth();
                    view.setLayoutParams(lp);
                }
                // The super call puts the drawable on the view after the new height has been
                // requested.
                super.onResourceReady(resource, transition);
            }
        });
    }
}
