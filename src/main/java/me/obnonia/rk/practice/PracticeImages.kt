/*
 * Renders question HTML into a TextView, showing the text at once and loading its inline images on
 * one background thread before applying the image-bearing text on the UI thread. A shared
 * generation counter and a weakly held per-view Binding let stale work be dropped. invalidate()
 * bumps the generation, and each load checks its captured epoch, visibility, the view's tag and
 * that its Binding is still current before touching the view. Images come from a cache directory
 * keyed by the SHA-256 of the URL, or are fetched over HTTP(S) on a miss. Tapping an image opens a
 * preview and prefers the cached file.
 */
package me.obnonia.rk.practice

import android.app.Activity
import android.graphics.drawable.Drawable
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Log
import android.widget.TextView
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.WeakHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import me.obnonia.rk.util.QuestionImagePreview
import me.obnonia.rk.util.QuestionImageTouchListener
import me.obnonia.rk.util.QuestionInlineImages

object PracticeImages {
    private const val TAG = "PracticeImages"
    /**
     * A single thread, so image loads run one at a time in the order they were queued.
     */
    private val lane = Executors.newSingleThreadExecutor()
    private val generation = AtomicLong()
    private val bindings = WeakHashMap<TextView, Binding>()
    /**
     * Synchronized on the object, the same monitor the loader's synchronized(this) blocks use, so
     * a cache delete or write never interleaves with a generation bump between its check and its
     * file operation.
     */
    @Synchronized fun invalidate() { generation.incrementAndGet() }

    fun setText(
            activity: Activity,
            view: TextView,
            html: String,
            visible: () -> Boolean
    ) {
        // The tag holds the last HTML applied, so changed is true only when the content differs
        // from what the view already shows.
        val changed = view.tag != html
        view.tag = html
        view.movementMethod = LinkMovementMethod.getInstance()
        view.setOnTouchListener(QuestionImageTouchListener { src ->
            val raw = src?.trim().orEmpty()
            if (raw.isEmpty()) return@QuestionImageTouchListener
            val normalized = if (raw.startsWith("//")) "https:$raw" else raw
            val cached = activity.cacheDir.resolve("practice-images").resolve(PracticeV2Store.sha256(normalized))
            QuestionImagePreview.show(activity, if (cached.isFile) cached.path else normalized)
        })
        // With unchanged HTML, work is redone only while the current text still lacks some images,
        // so repeat calls after a full load do nothing.
        if (changed || !QuestionInlineImages.hasCompleteImages(view.text)) {
            if (changed) QuestionInlineImages.setText(view, Html.fromHtml(html))
            val epoch = generation.get()
            if (html.contains("<img", ignoreCase = true)) {
                if (!visible()) {
                    Log.d(TAG, "skip stage=queue reason=not_current")
                    return
                }
                val binding = bindings[view]
                // Queues a new load unless one for the same HTML and epoch is still pending. A
                // second call with identical HTML while the first load waits on the lane is
                // skipped.
                if (changed || binding == null || binding.html != html || binding.epoch != epoch || !binding.pending) {
                    val next = Binding(epoch, html).also { it.pending = true }
                    bindings[view] = next
                    lane.execute { loadImagesAndDispatch(visible, epoch, html, activity, next, view) }
                }
            }
        }
    }

    private fun loadImagesAndDispatch(visible: () -> Boolean, epoch: Long, html: String, activity: Activity, binding: Binding, view: TextView) {
        var dispatched: CharSequence? = null
        // Set when loading was skipped only because the view was not visible, so the text is requested again once applied.
        var staleDuringLoad = false

        // Called by Html.fromHtml on the lane thread once per img tag, and returns null on any
        // skip or failure.
        fun imageDrawable(src: String?): Drawable? {
            if (!visible() || epoch != generation.get()) {
                // True only when the generation is unchanged, so the skip was caused by visibility
                // alone.
                staleDuringLoad = epoch == generation.get()
                Log.d(TAG, "skip stage=image reason=not_current_or_generation")
                return null
            }
            val raw = src?.trim().orEmpty()
            if (raw.isEmpty()) return null
            val url = if (raw.startsWith("//")) "https:$raw" else raw
            if (!url.startsWith("https://") && !url.startsWith("http://")) return null
            val directory = File(activity.cacheDir, "practice-images")
            val file = File(directory, PracticeV2Store.sha256(url))
            val key = file.name.take(12)
            var stage = "cache_read"
            try {
                val cachedDrawable = if (file.isFile) {
                    QuestionInlineImages.prepareDrawable(Drawable.createFromPath(file.path))
                } else {
                    null
                }
                Log.d(TAG, "image=$key stage=cache_read hit=${cachedDrawable != null}")
                if (cachedDrawable != null) return cachedDrawable
                // Reaching here with an existing file means it failed to decode, so it is removed
                // before refetching, but only while the generation still matches.
                synchronized(this) {
                    if (epoch == generation.get() && file.isFile) {
                        file.delete()
                    }
                }
                stage = "http_open"
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = 15_000
                connection.readTimeout = 15_000
                // Redirects are not followed, so a 3xx response fails the status check below.
                connection.instanceFollowRedirects = false
                try {
                    val status = connection.responseCode
                    Log.d(TAG, "image=$key stage=http_response status=$status")
                    if (status !in 200..299) {
                        throw IllegalStateException("Image HTTP failure")
                    }
                    stage = "http_body"
                    return connection.inputStream.use { input ->
                        val output = ByteArrayOutputStream()
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        var read = input.read(buffer)
                        while (read >= 0) {
                            // The limit is checked before each chunk is written, capping the body
                            // at 8 × 1024 × 1024 = 8,388,608 bytes.
                            if (output.size() + read > 8 * 1024 * 1024) {
                                throw IllegalArgumentException("Image exceeds resource budget")
                            }
                            output.write(buffer, 0, read)
                            read = input.read(buffer)
                        }
                        val bytes = output.toByteArray()
                        stage = "decode"
                        val decodedDrawable = QuestionInlineImages.prepareDrawable(
                            Drawable.createFromStream(ByteArrayInputStream(bytes), null)
                        ) ?: throw IllegalArgumentException("Image could not be decoded")
                        stage = "cache_write"
                        // Bytes reach the cache only after a successful decode and only while the
                        // generation is unchanged.
                        synchronized(this) {
                            if (epoch == generation.get()) {
                                directory.mkdirs()
                                file.writeBytes(bytes)
                            }
                        }
                        decodedDrawable
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (error: Exception) {
                Log.w(TAG, "image=$key stage=$stage error=${error.javaClass.simpleName}")
                return null
            }
        }
        try {
            if (visible() && epoch == generation.get()) {
                // This call runs imageDrawable synchronously for every image on this thread.
                dispatched = Html.fromHtml(html, Html.ImageGetter(::imageDrawable), null)
                return
            }
            staleDuringLoad = epoch == generation.get()
            Log.d(TAG, "skip stage=dispatch reason=not_current_or_generation")
        } catch (error: Exception) {
            Log.w(TAG, "load stage=html_parse error=${error.javaClass.simpleName}")
        } finally {
            // Runs on every path, including parse failure, so pending is always cleared and a
            // later setText can queue a new load.
            activity.runOnUiThread {
                binding.pending = false
                // The result is dropped if the activity is closing, the view is hidden, now holds
                // other HTML, has a newer Binding, or the generation moved on.
                if (activity.isFinishing || activity.isDestroyed || !visible() ||
                        view.tag != html || bindings[view] !== binding || epoch != generation.get()) {
                    Log.d(TAG, "skip stage=apply reason=not_current_or_binding")
                    return@runOnUiThread
                }
                dispatched?.let { QuestionInlineImages.setLoadedText(view, it) }
                // Requests the images again when some were skipped only because the view was
                // hidden.
                if (staleDuringLoad) setText(activity, view, html, visible)
            }
        }
    }

    /**
     * Identifies one queued load per view. pending is written on the UI thread and read in
     * setText.
     */
    private class Binding(val epoch: Long, val html: String) {
        @Volatile var pending = false
    }
}
