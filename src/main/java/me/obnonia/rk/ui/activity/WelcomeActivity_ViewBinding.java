/*
 * Binds WelcomeActivity's agreement text and next button into its fields, and wires clicks on the
 * next and refuse views to onViewClicked(View). The constructor resolves every view by id and
 * throws if one is missing or mistyped. Both clickable views are kept so unbind can detach their
 * listeners after clearing the activity fields.
 */
package me.obnonia.rk.ui.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import me.obnonia.rk.R;

public class WelcomeActivity_ViewBinding implements Unbinder {
  private WelcomeActivity target;

  private View view2131296356;

  private View view2131296355;

  public WelcomeActivity_ViewBinding(WelcomeActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public WelcomeActivity_ViewBinding(final WelcomeActivity target, View source) {
    this.target = target;

    View view;
    // The agreement text is bound without a click listener, so it needs no cleanup beyond nulling
    // the field.
    target.agreement = Utils.findRequiredViewAsType(source, R.id.agreement, "field 'agreement'", TextView.class);
    view = Utils.findRequiredView(source, R.id.tv_next, "field 'tvNext' and method 'onViewClicked'");
    target.tvNext = Utils.castView(view, R.id.tv_next, "field 'tvNext'", TextView.class);
    view2131296356 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
    // The refuse view has no field on the activity; this stored reference is the only handle
    // unbind has to remove its listener.
    view = Utils.findRequiredView(source, R.id.tv_refuse, "method 'onViewClicked'");
    view2131296355 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked(p0);
      }
    });
  }

  @Override
  public void unbind() {
    WelcomeActivity target = this.target;
    // Calling unbind twice throws because target was nulled on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.agreement = null;
    target.tvNext = null;

    view2131296356.setOnClickListener(null);
    view2131296356 = null;
    view2131296355.setOnClickListener(null);
    view2131296355 = null;
  }
}
