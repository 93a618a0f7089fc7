/*
 * Runs one CountDownTimer per start call, ticking each second. The timer is cancelled when start
 * is called again and when the view leaves the window.
 */
package me.obnonia.rk.widget;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The "get code" button: start() disables it and counts 60 s down in its text, then restores it.
 */
public class CountButton extends AppCompatTextView {
    private static final long TOTAL = 60_000;
    private CharSequence normalText;
    private CountDownTimer timer;

    public CountButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start() {
        // A second start replaces the first timer, so only one countdown writes the text.
        if (timer != null) timer.cancel();
        if (normalText == null) normalText = getText();
        setEnabled(false);
        timer = new CountDownTimer(TOTAL, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Remaining milliseconds are rounded up: 59,400 ms shows 60s and 1 ms shows 1s.
                setText((millisUntilFinished + 999) / 1000 + "s后重新获取");
            }

            @Override
            public void onFinish() {
                setText("重新获取");
                setEnabled(true);
            }
        }.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling here stops ticks on a detached view. If it is detached mid-count, the button
        // is left disabled.
        if (timer != null) timer.cancel();
        super.onDetachedFromWindow();
    }
}
