/*
 * Assigns and clears NewWebviewActivity's WebView field. The constructor finds the view under the
 * given root, and unbind nulls the field.
 */
package me.obnonia.rk.ui.activity;

import android.view.View;
import android.webkit.WebView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.obnonia.rk.R;

public class NewWebviewActivity_ViewBinding implements Unbinder {
  private NewWebviewActivity target;

  @UiThread
  public NewWebviewActivity_ViewBinding(NewWebviewActivity target) {
    // Uses the window's decor view as the root to search.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public NewWebviewActivity_ViewBinding(NewWebviewActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the view is missing, naming the field in the message.
    target.wbvWebView = Utils.findRequiredViewAsType(source, R.id.wbv_webView, "field 'wbvWebView'", WebView.class);
  }

  @Override
  public void unbind() {
    NewWebviewActivity target = this.target;
    // A second unbind throws, because target was set to null by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.wbvWebView = null;
  }
}
