/*
 * Builds the toolbar in code as a horizontal LinearLayout with two texts. The close text finishes
 * the hosting Activity when the view's context is one, and the title text starts hidden. Sizes
 * derive from 8 dp converted with the screen density. setWebTitle only changes the title's text;
 * the title appears once setTitleVisibility makes it visible.
 */
package cn.net.dalralor.mobius.ad.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.net.dalralor.mobius.ad.R;

/**
 * Toolbar of the ad layer's in-app browser: a close control that leaves the page, and the page's title.
 */
public class NxAdToolBarView extends LinearLayout {
    /** Listener for the toolbar; it asks for nothing. */
    public interface OnADToolbarClickListener {
    }

    private final TextView titleView;

    public NxAdToolBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        // 8 dp in pixels: at density 2.0 this is 16 px, and the close text gets 32 px of side
        // padding.
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        TextView close = new TextView(context);
        close.setText(R.string.nx_ad_web_close);
        close.setTextColor(Color.WHITE);
        close.setPadding(pad * 2, pad, pad * 2, pad);
        // A StateListDrawable uses the first state set that matches. Pressed is added before the
        // empty set, which matches every state; in the other order the pressed color would never
        // show.
        StateListDrawable shape = new StateListDrawable();
        shape.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor("#1F2329")));
        shape.addState(new int[0], new ColorDrawable(Color.parseColor("#4E5969")));
        close.setBackground(shape);
        // Finishes only when the view's context is the Activity itself; with a wrapped context the
        // tap does nothing.
        close.setOnClickListener(v -> {
            if (getContext() instanceof Activity) ((Activity) getContext()).finish();
        });
        addView(close);
        titleView = new TextView(context);
        titleView.setTextColor(Color.parseColor("#222222"));
        titleView.setTextSize(17);
        titleView.setPadding(pad * 2, 0, 0, 0);
        // Stays hidden until setTitleVisibility is called, even after setWebTitle.
        titleView.setVisibility(GONE);
        // Width 0 with weight 1 gives the title all the width left after the close text.
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public void setWebTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Takes View.VISIBLE, View.INVISIBLE or View.GONE.
     */
    public void setTitleVisibility(int visibility) {
        titleView.setVisibility(visibility);
    }

    /** The listener type asks for nothing, so there is nothing to call it with. */
    public void setOnADToolbarClickListener(OnADToolbarClickListener listener) {
    }
}
