/*
 * Initializes the ad SDK with an app ID and a true flag when the host application is created,
 * through the ApplicationDelegate callback.
 */
package com.quavavo.moduleopenscreen;

import android.content.Context;

import cn.net.dalralor.adsdk.ad.NxAdSDK;

import com.uzmap.pkg.uzcore.uzmodule.AppInfo;
import com.uzmap.pkg.uzcore.uzmodule.ApplicationDelegate;

public class OpenScreenDelegate extends ApplicationDelegate {
    @Override
    public void onApplicationCreate(Context context, AppInfo appInfo) {
        // 初始化SDK
        NxAdSDK.init(context, "YOUR_APP_ID", true);
    }
}
