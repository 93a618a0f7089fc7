/*
 * Binds the permissions screen to a PermissionsActivity by filling its two text-view fields and
 * wiring the push and camera rows so that a tap on either reaches the activity's onViewClicked
 * through a debouncing listener. The constructor does all lookups and wiring. unbind reverses it
 * by clearing the activity's fields and detaching both listeners, and it can succeed only once.
 */
package me.obnonia.rk.ui.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import me.obnonia.rk.R;

public class PermissionsActivity_ViewBinding implements Unbinder {
    private PermissionsActivity target;

    /**
     * The two row views are kept so that unbind can remove their click listeners later.
     */
    private View view2131230938;
    private View view2131230936;

    public PermissionsActivity_ViewBinding(PermissionsActivity target) {
        // Searches the window's decor view, so the activity's layout must already be set or the
        // required lookups fail.
        this(target, target.getWindow().getDecorView());
    }

    public PermissionsActivity_ViewBinding(final PermissionsActivity target, View source) {
        this.target = target;

        View view;
        target.tvPush = Utils.findRequiredViewAsType(source, R.id.tv_per_push, "field 'tvPush'", TextView.class);
        target.tvCamera = Utils.findRequiredViewAsType(source, R.id.tv_per_camera, "field 'tvCamera'", TextView.class);
        view = Utils.findRequiredView(source, R.id.ll_permissions_push, "method 'onViewClicked'");
        view2131230938 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onViewClicked(clicked);
            }
        });
        view = Utils.findRequiredView(source, R.id.ll_permissions_camera, "method 'onViewClicked'");
        view2131230936 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onViewClicked(clicked);
            }
        });
    }

    @Override
    public void unbind() {
        PermissionsActivity target = this.target;
        // A null target means unbind already ran, so a second call throws instead of clearing
        // again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvPush = null;
        target.tvCamera = null;

        view2131230938.setOnClickListener(null);
        view2131230938 = null;
        view2131230936.setOnClickListener(null);
        view2131230936 = null;
    }
}
