// Stand-in for the Umeng share SDK share action: open() shows a plain list dialog of the platforms and added buttons; share() reports an error because no platform client is present here.
package com.umeng.socialize;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.BaseMediaObject;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShareAction {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Activity activity;
    private final List<SHARE_MEDIA> display = new ArrayList<>();
    private final List<SnsPlatform> buttons = new ArrayList<>();
    private SHARE_MEDIA platform;
    private UMShareListener callback;
    private ShareBoardlistener boardListener;
    private BaseMediaObject media;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction withMedia(BaseMediaObject media) {
        this.media = media;
        return this;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... list) {
        display.clear();
        display.addAll(Arrays.asList(list));
        return this;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction setCallback(UMShareListener callback) {
        this.callback = callback;
        return this;
    }

    /**
     * The icon and grayIcon arguments are ignored in this stub, while Umeng shows them on its
     * share board.
     */
    public ShareAction addButton(String showWord, String keyword, String icon, String grayIcon) {
        buttons.add(new SnsPlatform(showWord, keyword));
        return this;
    }

    public ShareAction setShareboardclickCallback(ShareBoardlistener listener) {
        boardListener = listener;
        return this;
    }

    /**
     * No platform client is called here: with a callback set, it gets onStart and then onError on
     * the main thread, where Umeng would launch the platform's share flow.
     */
    public void share() {
        SHARE_MEDIA p = platform;
        UMShareListener l = callback;
        if (l == null) return;
        main.post(() -> {
            l.onStart(p);
            l.onError(p, new Throwable(p + " client is not installed"));
        });
    }

    public void open() {
        main.post(() -> {
            int n = display.size();
            String[] names = new String[n + buttons.size()];
            for (int i = 0; i < names.length; i++) names[i] = i < n ? display.get(i).name() : buttons.get(i - n).mShowWord;
            new AlertDialog.Builder(activity).setItems(names, (d, i) -> {
                SHARE_MEDIA m = i < n ? display.get(i) : null;
                SnsPlatform sns = m != null ? new SnsPlatform(m.name(), m.name().toLowerCase()) : buttons.get(i - n);
                if (boardListener != null) boardListener.onclick(sns, m);
                else if (m != null) setPlatform(m).share();
            }).show();
        });
    }
}
