/*
 * Builds its icon and label in code, reads index, title and both icon resources from XML
 * attributes, and draws either the selected or the normal icon and text color. setTabInfo and
 * setselect share the stored resources and flag. setTabInfo replaces the resources and redraws
 * with the current flag, and setselect changes the flag and redraws with the stored resources.
 */
package me.obnonia.rk.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.obnonia.rk.R;

/**
 * A bottom-bar tab: icon over label. Its index (XML attr tabIndex) goes to the hosting
 * activity's OnBottomTabClickListener.tabClick on a click.
 */
public class AsnTabButton extends LinearLayout {

    public interface OnBottomTabClickListener {
        void tabClick(int position);
    }

    private static final int COLOR_SELECTED = Color.parseColor("#222222");
    private static final int COLOR_NORMAL = Color.parseColor("#919599");

    private final ImageView icon;
    private final TextView label;
    private final int index;
    private int selectedRes;
    private int normalRes;
    /**
     * Starts false, so every tab is drawn unselected until setselect(true) is called.
     */
    private boolean selected;

    public AsnTabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        float density = getResources().getDisplayMetrics().density;
        icon = new ImageView(context);
        // Converts 24 dp to pixels with the screen density; for example, 24 × 3.0 = 72 px.
        addView(icon, new LayoutParams((int) (24 * density), (int) (24 * density)));
        label = new TextView(context);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (2 * density);
        addView(label, lp);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AsnTabButton);
        // A tab without tabIndex reports index 0.
        index = a.getInt(R.styleable.AsnTabButton_tabIndex, 0);
        String title = a.getString(R.styleable.AsnTabButton_tabTitle);
        // A missing icon attribute gives resource id 0, which setselect treats as no icon.
        int selectedIcon = a.getResourceId(R.styleable.AsnTabButton_tabIconSelected, 0);
        int normalIcon = a.getResourceId(R.styleable.AsnTabButton_tabIconNormal, 0);
        a.recycle();
        setTabInfo(title, selectedIcon, normalIcon);

        setOnClickListener(v -> {
            // Only a context that itself implements the listener receives the index. With a
            // wrapped context, or a host that does not implement the listener, the click does
            // nothing.
            if (getContext() instanceof OnBottomTabClickListener) {
                ((OnBottomTabClickListener) getContext()).tabClick(index);
            }
        });
    }

    public void setTabInfo(String title, int selectedRes, int normalRes) {
        this.selectedRes = selectedRes;
        this.normalRes = normalRes;
        label.setText(title);
        setselect(selected);
    }

    public void setselect(boolean select) {
        selected = select;
        int res = select ? selectedRes : normalRes;
        // Resource 0 clears the image instead of passing an invalid id to setImageResource.
        if (res != 0) {
            icon.setImageResource(res);
        } else {
            icon.setImageDrawable(null);
        }
        label.setTextColor(select ? COLOR_SELECTED : COLOR_NORMAL);
    }
}
