/*
 * Binds AskActivity's input field, photo list and submit button from a root view and sends submit
 * clicks through a DebouncingOnClickListener to onViewClicked. unbind clears those fields and the
 * listener and may run only once.
 */
package me.obnonia.rk.ui.activity;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import me.obnonia.rk.R;
import me.obnonia.rk.widget.SubmitButton;

public class AskActivity_ViewBinding implements Unbinder {
  private AskActivity target;

  /**
   * Kept so unbind can detach the click listener it set.
   */
  private View summitButtonView;

  public AskActivity_ViewBinding(AskActivity target) {
    // Without an explicit root, views are looked up under the window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  public AskActivity_ViewBinding(final AskActivity target, View source) {
    this.target = target;

    View view;
    target.etInput = Utils.findRequiredViewAsType(source, R.id.et_input, "field 'etInput'", EditText.class);
    target.rvPhoto = Utils.findRequiredViewAsType(source, R.id.rv_photo, "field 'rvPhoto'", RecyclerView.class);
    // findRequiredView fails with the quoted description if the layout has no tv_summit.
    view = Utils.findRequiredView(source, R.id.tv_summit, "field 'summitButton' and method 'onViewClicked'");
    target.summitButton = Utils.castView(view, R.id.tv_summit, "field 'summitButton'", SubmitButton.class);
    summitButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    AskActivity target = this.target;
    // A second unbind throws, because target is set to null on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etInput = null;
    target.rvPhoto = null;
    target.summitButton = null;

    // Removing the listener stops the view from calling back into the finished activity.
    summitButtonView.setOnClickListener(null);
    summitButtonView = null;
  }
}
