/*
 * Posts a tick every second that sends totalTime in arg1 and then subtracts 1000. totalTime 3000
 * yields 3000, 2000, 1000, 0, −1000… until stopTimer is called.
 */
package me.obnonia.rk.util

import android.os.Handler
import android.os.Message

/**
 * 每秒向 [handler] 发送一次剩余时间（毫秒，放在 arg1），随后减少 1000。
 */
class Timer(val handler: Handler, var totalTime: Long) {
    private val runnable = object : Runnable {
        override fun run() {
            val msg = Message.obtain()
            msg.arg1 = totalTime.toInt()
            handler.sendMessage(msg)
            totalTime -= 1000
            handler.postDelayed(this, 1000)
        }
    }

    /**
     * The first tick arrives after one second. Calling this twice schedules two chains, though
     * stopTimer removes both.
     */
    fun startTimer() {
        handler.postDelayed(runnable, 1000)
    }

    fun stopTimer() {
        handler.removeCallbacks(runnable)
    }
}
