/*
 * Binds WebActivity's subtitle text, subtitle image, scrolling web view and swipe-refresh layout
 * from a root view into the activity's fields, and sends clicks on both subtitle views to the
 * activity's onViewClicked(View). The constructor looks up each view by id; a missing view or one
 * of the wrong type throws at bind time. The two clickable views are kept in fields so unbind can
 * remove their listeners. unbind then clears both the activity fields and those listeners, and may
 * run only once.
 */
package me.obnonia.rk.ui.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import me.obnonia.rk.R;
import me.obnonia.rk.widget.ScrollWebView;

public class WebActivity_ViewBinding implements Unbinder {
  private WebActivity target;

  /**
   * Holds the subtitle text view so unbind can detach the click listener set on it.
   */
  private View view2131297802;

  /**
   * Holds the subtitle image view for the same listener cleanup in unbind.
   */
  private View view2131297799;

  public WebActivity_ViewBinding(WebActivity target) {
    // Searches from the window's decor view, so the activity's content must already be set or the
    // required lookups fail.
    this(target, target.getWindow().getDecorView());
  }

  public WebActivity_ViewBinding(final WebActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.toolbar_subtitle, "field 'toolbarSubtitle' and method 'onViewClicked'");
    target.toolbarSubtitle = Utils.castView(view, R.id.toolbar_subtitle, "field 'toolbarSubtitle'", TextView.class);
    view2131297802 = view;
    // A debouncing listener drops a repeated click that arrives while an earlier one is still
    // being handled, so the activity reacts once per tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.toolbar_subtitle_img, "field 'toolbarSubtitleImg' and method 'onViewClicked'");
    target.toolbarSubtitleImg = Utils.castView(view, R.id.toolbar_subtitle_img, "field 'toolbarSubtitleImg'", ImageView.class);
    view2131297799 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    target.webview = Utils.findRequiredViewAsType(source, R.id.webview, "field 'webview'", ScrollWebView.class);
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipeRefreshLayout, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
  }

  @Override
  public void unbind() {
    WebActivity target = this.target;
    // A second unbind finds target already null and throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbarSubtitle = null;
    target.toolbarSubtitleImg = null;
    target.webview = null;
    target.swipeRefreshLayout = null;

    view2131297802.setOnClickListener(null);
    view2131297802 = null;
    view2131297799.setOnClickListener(null);
    view2131297799 = null;
  }
}
