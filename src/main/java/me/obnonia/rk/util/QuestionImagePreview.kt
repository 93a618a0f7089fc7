/*
 * Opens a full-screen zoomable dialog over the activity behind a context and loads one image into
 * it with Glide. A blank source, or a context with no activity, makes the call a no-op. A status
 * line reports load failure, and a tap on the image or the close view dismisses the dialog.
 * Dismissal also clears the request.
 */
package me.obnonia.rk.util

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.github.chrisbanes.photoview.PhotoView
import java.io.File
import kotlin.jvm.JvmStatic
import me.obnonia.rk.R

object QuestionImagePreview {

    @JvmStatic
    fun show(context: Context, source: String?) {
        // Unwraps ContextWrapper layers, so a themed or wrapped context still finds its activity;
        // an application context yields null and nothing is shown.
        val activity = findActivity(context) ?: return
        val url = source?.trim().orEmpty()
        if (url.isEmpty()) return
        // A finishing or destroyed activity has no usable window for a new dialog, so the call
        // stops here.
        if (activity.isFinishing || activity.isDestroyed) return

        // 协议相对地址补 https，本地绝对路径按文件加载
        val model: Any = when {
            url.startsWith("//") -> "https:$url"
            url.startsWith("/") -> File(url)
            else -> url
        }

        val dialog = Dialog(activity, R.style.QuestionImagePreviewTheme)
        dialog.setContentView(R.layout.activity_question_image_preview)

        val imageView = dialog.findViewById<PhotoView>(R.id.question_image_preview_image)
        val statusView = dialog.findViewById<TextView>(R.id.question_image_preview_status)
        val closeView = dialog.findViewById<View>(R.id.question_image_preview_close)

        imageView.maximumScale = 5f
        imageView.setOnClickListener { dialog.dismiss() }
        closeView.setOnClickListener { dialog.dismiss() }

        val requestManager = Glide.with(activity)
        // Clearing on dismiss cancels an in-flight load so it no longer targets the detached view.
        dialog.setOnDismissListener { requestManager.clear(imageView) }
        dialog.show()

        // Applied after show so the window fills the screen with a black background and no decor
        // padding.
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.BLACK))
            decorView.setPadding(0, 0, 0, 0)
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        }

        requestManager
            .load(model)
            .dontTransform()
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    // The load can finish after dismissal, so the status view is touched only
                    // while the dialog is showing.
                    if (dialog.isShowing) {
                        statusView.text = "图片加载失败，请关闭后重试"
                        statusView.visibility = View.VISIBLE
                    }
                    // Returning false lets Glide run its default handling for the target after
                    // this callback.
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    if (dialog.isShowing) statusView.visibility = View.GONE
                    return false
                }
            })
            .into(imageView)
    }

    private fun findActivity(context: Context): Activity? {
        var current = context
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        return current as? Activity
    }
}
