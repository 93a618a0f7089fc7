/*
 * Runs every store task on one shared background thread, one at a time. An Exception thrown by a
 * task becomes a long toast on the main thread instead of ending the worker; other Throwables are
 * not caught.
 */
package me.obnonia.rk.practice

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import me.obnonia.rk.baseapp.BaseApplication

object PracticeV2Sync {
  private val main = Handler(Looper.getMainLooper())
  private val serial = Executors.newSingleThreadExecutor()
  val store by lazy { PracticeV2Store(BaseApplication.getInstance()) }
  val io = Executor { command -> serial.execute {
    try { command.run() } catch (e: Exception) { main.post { Toast.makeText(BaseApplication.getInstance(), "无法读取或保存做题记录，请检查存储空间后重试", Toast.LENGTH_LONG).show() } }
  } }
  /**
   * Images are invalidated at once on the caller's thread, the store cache is cleared on io, and
   * done runs on the main thread afterwards.
   */
  fun clearCache(done: () -> Unit) { PracticeImages.invalidate(); io.execute { store.clearRebuildableCache(); main.post(done) } }
}
