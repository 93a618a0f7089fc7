/*
 * Base for the app's activities. onCreate registers the activity with AppManager, sets the layout
 * when getLayoutId is not 0, binds ButterKnife and then calls initData, and onDestroy undoes these
 * steps in reverse. Subclasses also get the API service, an addSubscription helper that runs
 * requests on the io scheduler and delivers results on the main thread, a reusable progress
 * dialog, toasts and toolbar setup. Subscriptions end with the activity because onDestroy clears
 * them.
 */
package me.obnonia.rk.base;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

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
import me.obnonia.rk.baseapp.AppManager;
import me.obnonia.rk.baserx.RxManager;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Public, and cleared in onDestroy alongside the separate disposables of addSubscription.
     */
    public RxManager mRxManager = new RxManager();
    private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();
    private ProgressDialog progressDialog;
    private Unbinder unbinder;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before initData runs, so AppManager knows the activity while it sets up; it
        // is removed again in onDestroy.
        AppManager.getAppManager().addActivity(this);
        // The default 0 skips setContentView, leaving the subclass to set its own content.
        if (getLayoutId() != 0) {
            setContentView(getLayoutId());
        }
        // Bound after setContentView so the annotated views exist.
        unbinder = ButterKnife.bind(this);
        // Runs last, with the layout and bindings ready.
        initData();
    }

    /**
     * 布局id，0表示不设置布局
     */
    protected int getLayoutId() {
        return 0;
    }

    protected abstract void initData();

    public ApiStores apiStores() {
        return ApiClient.getInstance().service;
    }

    /**
     * io线程请求，主线程回调，页面销毁时取消
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void addSubscription(Observable observable, DisposableObserver observer) {
        // Added before subscribing, so the clear in onDestroy disposes the observer and cancels
        // the request.
        mCompositeDisposable.add(observer);
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(observer);
    }

    public void showProgressDialog() {
        // Not shown on a finishing activity, where a dialog window has nothing to attach to.
        if (isFinishing()) {
            return;
        }
        // Created once and reused by later calls.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("加载中...");
            progressDialog.setCanceledOnTouchOutside(false);
        }
        progressDialog.show();
    }

    public void hideProgressDialog() {
        // Dismisses only a dialog that is showing; a call before any show does nothing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * 设置布局中toolbar的标题，back为true时显示返回按钮
     */
    public void initToolBar(String title, boolean back) {
        // Layouts without a toolbar_title or a toolbar are accepted, and the missing part is
        // skipped.
        TextView titleView = findViewById(R.id.toolbar_title);
        if (titleView != null) {
            titleView.setText(title);
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            // The action bar title is turned off so only toolbar_title shows text;
            // getSupportActionBar is non-null after setSupportActionBar.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(back);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button enabled by initToolBar with back true finishes the activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public View getToolbar() {
        return findViewById(R.id.toolbar);
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before the window goes away. Subscriptions are cleared so no
        // result reaches destroyed views, and then the bindings are released and the activity
        // unregistered.
        hideProgressDialog();
        mCompositeDisposable.clear();
        mRxManager.clear();
        if (unbinder != null) {
            unbinder.unbind();
        }
        AppManager.getAppManager().removeActivity(this);
        super.onDestroy();
    }
}
