/*
 * Binds WriteOffResultActivity's tv_sub text view from a root view and clears it on unbind. Only a
 * field is bound here; the activity sets its own click listener, so there is no listener to
 * detach.
 */
package me.obnonia.rk.ui.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.obnonia.rk.R;

public class WriteOffResultActivity_ViewBinding implements Unbinder {
  private WriteOffResultActivity target;

  public WriteOffResultActivity_ViewBinding(WriteOffResultActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public WriteOffResultActivity_ViewBinding(WriteOffResultActivity target, View source) {
    this.target = target;

    target.tv_sub = Utils.findRequiredViewAsType(source, R.id.tv_sub, "field 'tv_sub'", TextView.class);
  }

  @Override
  public void unbind() {
    WriteOffResultActivity target = this.target;
    // A second unbind throws because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tv_sub = null;
  }
}
