package me.obnonia.rk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A cover over a content area that shows the state of its request: a message while there is
 * no network or the server failed, hidden once the request completes.
 */
public class MutiStatusView extends FrameLayout {

    public enum MutiStatus {
        NETWORKERROR, NONETWORK, ONCOMPLETE
    }

    private final TextView message;

    public MutiStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        message = new TextView(context);
        addView(message, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setStatus(MutiStatus status) {
        switch (status) {
            case NETWORKERROR:
                message.setText("服务出错了");
                break;
            case NONETWORK:
                message.setText("网络连接失败，请检查网络");
                break;
            default:
                break;
        }
        setVisibility(status == MutiStatus.ONCOMPLETE ? GONE : VISIBLE);
    }
}
