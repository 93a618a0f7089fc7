/*
 * Turns an incoming link into a screen and then closes itself. The link comes from the intent data
 * or, failing that, from the string extra that start sets. Links with the app's own scheme and
 * host open the splash screen, http and https links open WebActivity, and anything else opens
 * nothing.
 */
package me.obnonia.rk.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import me.obnonia.rk.base.BaseActivity;

public class RouterActivity extends BaseActivity {

    public static String TARGET = "target";
    private Uri uri = null;

    public static void start(Context context, String target) {
        Intent starter = new Intent(context, RouterActivity.class);
        if (target != null)
            starter.putExtra(TARGET, target);
        // NEW_TASK lets start be called from a context that is not an activity.
        starter.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(starter);
    }

    @Override
    protected void initData() {
        uri = getIntent().getData();
        // Intent data takes precedence, so the extra is parsed only when no data URI was
        // delivered.
        if (uri == null && getIntent().getStringExtra(TARGET) != null)
            uri = Uri.parse(getIntent().getStringExtra(TARGET));
        if (uri != null) {
            String scheme = uri.getScheme();
            String host = uri.getHost();
            String path = uri.getPath();
            if (scheme != null && "computerrank".equals(scheme) && "computerrank.com".equals(host)) {
                // Both the default branch and /home open the splash screen, so every path under
                // this host ends there.
                switch (path) {
                    default:
                        SplashActivity.start(this);
                        break;
                    case "/home":
                        SplashActivity.start(this);
                        break;
                }
            } else if (scheme != null && ("http".equals(scheme) || "https".equals(scheme))) {
                WebActivity.start(this, uri.toString());
            }
        }
        // Runs on every outcome, including a missing or unmatched link, so this activity never
        // stays on screen.
        finish();
    }
}
