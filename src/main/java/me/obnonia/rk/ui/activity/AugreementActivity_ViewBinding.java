/*
 * Binds the agreement screen's views from a root view. Five of them are assigned to the activity's
 * fields, and all six get a DebouncingOnClickListener that forwards to onViewClicked. Each
 * clickable View is also held here so unbind can detach its listener, and unbind clears the
 * fields; it may run only once.
 */
package me.obnonia.rk.ui.activity;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import me.obnonia.rk.R;

public class AugreementActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which is how a repeated unbind is detected.
   */
  private AugreementActivity target;

  /**
   * These six references exist only so unbind can remove the listeners set in the constructor.
   */
  private View ysxyView;

  private View fwxyView;

  private View shareView;

  private View sdkView;

  private View openView;

  private View profileMessageView;

  public AugreementActivity_ViewBinding(AugreementActivity target) {
    // Without an explicit root, lookups run under the window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  public AugreementActivity_ViewBinding(final AugreementActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails with the quoted description if the layout lacks the id, so every one
    // of these six views must exist in activity_agreement.
    view = Utils.findRequiredView(source, R.id.ll_ysxy, "field 'llYsxy' and method 'onViewClicked'");
    target.llYsxy = Utils.castView(view, R.id.ll_ysxy, "field 'llYsxy'", LinearLayout.class);
    ysxyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_fwxy, "field 'llFwxy' and method 'onViewClicked'");
    target.llFwxy = Utils.castView(view, R.id.ll_fwxy, "field 'llFwxy'", LinearLayout.class);
    fwxyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_sdk, "field 'llSdk' and method 'onViewClicked'");
    target.llSdk = Utils.castView(view, R.id.ll_sdk, "field 'llSdk'", LinearLayout.class);
    sdkView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_share, "field 'llShare' and method 'onViewClicked'");
    target.llShare = Utils.castView(view, R.id.ll_share, "field 'llShare'", LinearLayout.class);
    shareView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    // The toggle is bound both as a field, for its selected state, and as a click target.
    view = Utils.findRequiredView(source, R.id.tv_open, "field 'tvOpen' and method 'onViewClicked'");
    target.tvOpen = Utils.castView(view, R.id.tv_open, "field 'tvOpen'", TextView.class);
    openView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
    // This row is click-only: the view is kept for unbind, but no activity field is assigned.
    view = Utils.findRequiredView(source, R.id.ll_profile_message, "method 'onViewClicked'");
    profileMessageView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    AugreementActivity target = this.target;
    // A second unbind throws IllegalStateException rather than touching already cleared views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the activity's fields lets the views be freed with the window, not kept alive by the
    // activity.
    target.llYsxy = null;
    target.llFwxy = null;
    target.llSdk = null;
    target.llShare = null;
    target.tvOpen = null;

    // Every listener is detached, including the click-only profile row, so no view can call
    // onViewClicked after unbinding.
    ysxyView.setOnClickListener(null);
    ysxyView = null;
    fwxyView.setOnClickListener(null);
    fwxyView = null;
    sdkView.setOnClickListener(null);
    sdkView = null;
    shareView.setOnClickListener(null);
    shareView = null;
    openView.setOnClickListener(null);
    openView = null;
    profileMessageView.setOnClickListener(null);
    profileMessageView = null;
  }
}
