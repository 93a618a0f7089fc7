/*
 * Collects a page's bus subscriptions in one CompositeDisposable, delivers events on the main
 * thread, and disposes them all on clear while staying reusable.
 */
package me.obnonia.rk.baserx;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

/**
 * 管理一个页面的RxBus订阅，页面销毁时clear
 */
public class RxManager {

    private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    /**
     * 订阅tag事件，在主线程回调
     */
    public void on(String tag, Consumer<Object> consumer) {
        mCompositeDisposable.add(RxBus.getInstance().toObservable(tag)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(consumer, Throwable::printStackTrace));
    }

    public void post(String tag, Object content) {
        RxBus.getInstance().post(tag, content);
    }

    public void clear() {
        mCompositeDisposable.clear();
    }
}
