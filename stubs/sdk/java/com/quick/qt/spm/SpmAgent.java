// Stand-in for the QuickTracking SPM agent: attaching and detaching a WebView record nothing.
package com.quick.qt.spm;

import android.webkit.WebView;

public class SpmAgent {
    public static void attach(WebView webView) {
    }

    public static void detach() {
    }
}
