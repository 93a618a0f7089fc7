/*
 * Starts the in-app browser with a title and a link to the test server, then checks three things
 * in order. The title is shortened, the page stays hidden behind a progress bar until progress
 * reaches 100, and back first walks WebView history before closing the activity.
 */
package cn.net.dalralor.mobius.ad.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import me.obnonia.rk.AppDriver;
import me.obnonia.rk.AppTestRunner;

/** The ad layer's in-app browser, opened by an intent as the layer would start it. */
@RunWith(AppTestRunner.class)
public class NxAdWebActivityTest {
    private final AppDriver app = new AppDriver();

    @Test
    public void showsCutTitleHidesThePageUntilLoadedAndBackWalksHistory() {
        String link = AppDriver.server().baseUrl() + "h5/guide";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NxAdWebActivity.class)
                .putExtra("web_title", "备考指南三步走完全程").putExtra("web_link", link);
        NxAdWebActivity page = app.start(NxAdWebActivity.class, intent);
        // The ten-character title is cut to its first six characters plus an ellipsis.
        assertTrue(app.texts().contains("备考指南三步..."));
        WebView web = (WebView) app.find("activity_nx_web_container");
        ProgressBar progress = (ProgressBar) app.find("activity_nx_web_progress");
        assertEquals(link, shadowOf(web).getLastLoadedUrl());
        // Right after start, the WebView stays hidden while the page loads.
        assertEquals(View.GONE, web.getVisibility());

        // Progress is driven by calling the chrome client directly; at 40 the bar updates but the
        // page stays hidden.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(40, progress.getProgress());
        assertEquals(View.GONE, web.getVisibility());
        // At 100 the visibility swaps: the page is shown and the bar is gone.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, progress.getVisibility());

        // The engine's history as after a tap on a link in the page (Robolectric's WebView loads nothing itself).
        shadowOf(web).pushEntryToHistory(link);
        shadowOf(web).pushEntryToHistory(AppDriver.server().baseUrl() + "h5/course");
        // With two history entries, the first back returns to the guide page and keeps the
        // activity open.
        app.back();
        assertEquals(link, web.getUrl());
        assertFalse(page.isFinishing());
        // With no history left, back closes the activity.
        app.back();
        assertTrue(page.isFinishing());
    }
}
