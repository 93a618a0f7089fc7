/*
 * Binds WriteOffWebActivity's WebView, service checkbox and submit button into its fields, and
 * routes clicks on the submit button to onViewClicked(). Every lookup is required and typed, so a
 * missing or mistyped view throws at bind time. The button is also kept in a field so unbind can
 * remove its listener after clearing the activity fields; unbind works once and throws if
 * repeated.
 */
package me.obnonia.rk.ui.activity;

import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import me.obnonia.rk.R;
import me.obnonia.rk.widget.SubmitButton;

public class WriteOffWebActivity_ViewBinding implements Unbinder {
  private WriteOffWebActivity target;

  /**
   * Holds the submit button so unbind can detach its click listener.
   */
  private View view2131297923;

  public WriteOffWebActivity_ViewBinding(WriteOffWebActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public WriteOffWebActivity_ViewBinding(final WriteOffWebActivity target, View source) {
    this.target = target;

    View view;
    target.webView = Utils.findRequiredViewAsType(source, R.id.web_view, "field 'webView'", WebView.class);
    target.cbService = Utils.findRequiredViewAsType(source, R.id.cb_service, "field 'cbService'", CheckBox.class);
    // The same view is used both as the tvWriteOff field and as the click source.
    view = Utils.findRequiredView(source, R.id.tv_write_off, "field 'tvWriteOff' and method 'onViewClicked'");
    target.tvWriteOff = Utils.castView(view, R.id.tv_write_off, "field 'tvWriteOff'", SubmitButton.class);
    view2131297923 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The activity's handler takes no argument, so the clicked view is not passed on.
        target.onViewClicked();
      }
    });
  }

  @Override
  public void unbind() {
    WriteOffWebActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target first makes any later unbind throw.
    this.target = null;

    target.webView = null;
    target.cbService = null;
    target.tvWriteOff = null;

    view2131297923.setOnClickListener(null);
    view2131297923 = null;
  }
}
