// Small working replacement for the XBanner carousel (no registry serves it): one ImageView per item filled by the caller's adapter, auto-play flips every 3 s, tap reports the item.
package com.stx.xhb.androidx;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.stx.xhb.androidx.entity.BaseBannerInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike XBanner, which pages through a ViewPager, this one cannot be swiped: pages change only by
 * auto-play, which shows one page and hides the rest, with no sliding, no indicator dots and no
 * visible title, since each title becomes only the page's content description.
 */
public class XBanner extends FrameLayout {
    private static final long INTERVAL_MS = 3000;
    private final List<BaseBannerInfo> items = new ArrayList<>();
    private final List<ImageView> pages = new ArrayList<>();
    private XBannerAdapter adapter;
    private OnItemClickListener clickListener;
    private int current;
    private boolean autoPlay;
    private final Runnable flip = new Runnable() {
        @Override
        public void run() {
            if (!autoPlay) return;
            if (pages.size() > 1) show((current + 1) % pages.size());
            postDelayed(this, INTERVAL_MS);
        }
    };

    public interface XBannerAdapter {
        void loadBanner(XBanner banner, Object model, View view, int position);
    }

    public interface OnItemClickListener {
        void onItemClick(XBanner banner, Object model, View view, int position);
    }

    public XBanner(Context context) {
        super(context);
    }

    public XBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBannerData(List<? extends BaseBannerInfo> data) {
        items.clear();
        if (data != null) items.addAll(data);
        removeAllViews();
        pages.clear();
        for (int i = 0; i < items.size(); i++) {
            ImageView page = new ImageView(getContext());
            page.setScaleType(ImageView.ScaleType.CENTER_CROP);
            page.setContentDescription(items.get(i).getXBannerTitle());
            final int position = i;
            page.setOnClickListener(v -> {
                if (clickListener != null) clickListener.onItemClick(this, items.get(position), v, position);
            });
            pages.add(page);
            addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        bindAll();
        show(current < pages.size() ? current : 0);
    }

    public void loadImage(XBannerAdapter adapter) {
        this.adapter = adapter;
        bindAll();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        clickListener = listener;
    }

    public void startAutoPlay() {
        stopAutoPlay();
        autoPlay = true;
        postDelayed(flip, INTERVAL_MS);
    }

    public void stopAutoPlay() {
        autoPlay = false;
        removeCallbacks(flip);
    }

    private void bindAll() {
        if (adapter == null) return;
        for (int i = 0; i < pages.size(); i++) adapter.loadBanner(this, items.get(i), pages.get(i), i);
    }

    private void show(int position) {
        current = position;
        for (int i = 0; i < pages.size(); i++) pages.get(i).setVisibility(i == position ? View.VISIBLE : View.GONE);
    }
}
