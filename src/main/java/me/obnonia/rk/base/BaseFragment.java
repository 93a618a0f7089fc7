/*
 * Base for fragments, tied to the fragment's view. onCreateView inflates getLayoutId,
 * onViewCreated binds ButterKnife to that view and calls initData, and onDestroyView dismisses the
 * dialog, clears the addSubscription disposables and unbinds. mRxManager is cleared only in
 * onDestroy, so it outlives a view that is destroyed and created again. The dialog, toast and
 * toolbar helpers first check for a missing activity, context or view.
 */
package me.obnonia.rk.base;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.Unbinder;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import me.obnonia.rk.R;
import me.obnonia.rk.api.ApiClient;
import me.obnonia.rk.api.ApiStores;
import me.obnonia.rk.baserx.RxManager;

public abstract class BaseFragment extends Fragment {

    public RxManager mRxManager = new RxManager();
    /**
     * clear in onDestroyView keeps this container usable, unlike dispose, so a recreated view can
     * add new subscriptions.
     */
    private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();
    private ProgressDialog progressDialog;
    private Unbinder unbinder;

    protected abstract int getLayoutId();

    protected abstract void initData();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false: the container only supplies layout params, and the fragment
        // manager adds the view.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        unbinder = ButterKnife.bind(this, view);
        // Runs after binding, so the bound views are ready.
        initData();
    }

    public ApiStores apiStores() {
        return ApiClient.getInstance().service;
    }

    /**
     * io线程请求，主线程回调，视图销毁时取消
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void addSubscription(Observable observable, DisposableObserver observer) {
        // Subscriptions last only as long as the view, because onDestroyView clears them.
        mCompositeDisposable.add(observer);
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(observer);
    }

    public void showProgressDialog() {
        // Skipped when the fragment is detached from its activity or that activity is finishing.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (progressDialog == null) {
            // Built on the activity present at first use and reused after that.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("加载中...");
            progressDialog.setCanceledOnTouchOutside(false);
        }
        progressDialog.show();
    }

    public void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void showToast(String text) {
        // getContext is null while the fragment is detached, and then no toast is shown.
        if (getContext() != null) {
            Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 设置布局中toolbar的标题（无返回按钮）
     */
    public void initToolBar(String title) {
        View view = getView();
        // There is no view before onCreateView or after onDestroyView, so the call does nothing
        // then.
        if (view == null) {
            return;
        }
        TextView titleView = view.findViewById(R.id.toolbar_title);
        if (titleView != null) {
            titleView.setText(title);
        }
        View backView = view.findViewById(R.id.toolbar_subtitle_img);
        if (backView != null) {
            backView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        hideProgressDialog();
        mCompositeDisposable.clear();
        if (unbinder != null) {
            unbinder.unbind();
            // Nulled so that a later onDestroyView with no new binding in between does not unbind
            // the same binding twice, which ButterKnife rejects with an exception.
            unbinder = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Cleared only here, so work registered in mRxManager survives view recreation.
        mRxManager.clear();
        super.onDestroy();
    }
}
