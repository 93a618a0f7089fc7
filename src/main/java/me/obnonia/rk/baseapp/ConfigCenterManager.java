/*
 * Fetches the multiConfig record once and shares it. The first caller starts the request and opens
 * a waiting list, and callers arriving while it runs join that list. deliver then hands every
 * queued callback the parsed bean, or null on a business or network error, on the main thread.
 * Once a bean is cached, it is returned at once on the caller's own thread.
 */
package me.obnonia.rk.baseapp;

import android.content.Context;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import me.obnonia.rk.api.ApiCallback;
import me.obnonia.rk.api.ApiClient;
import me.obnonia.rk.api.HttpResponse;
import me.obnonia.rk.bean.MultiConfigBean;
import me.obnonia.rk.bean.oldbeans.ErrorBean;

/**
 * 配置中心（multiConfig），首次取得后缓存
 */
public class ConfigCenterManager {

    private static final ConfigCenterManager INSTANCE = new ConfigCenterManager();

    private MultiConfigBean config;
    private List<Consumer<MultiConfigBean>> waiting;

    public static ConfigCenterManager getInstance() {
        return INSTANCE;
    }

    /**
     * 预先加载协议弹窗等配置
     */
    public static void loadProtocolAdvert(Context context) {
        // An empty callback only warms the cache for later callers.
        getInstance().getConfigCenter(context, bean -> {
        });
    }

    /**
     * 取配置，失败时回调null；在主线程回调
     */
    public void getConfigCenter(Context context, Consumer<MultiConfigBean> callback) {
        if (config != null) {
            callback.accept(config);
            return;
        }
        // A non-null list means a request is in flight, so no second request is sent.
        if (waiting != null) {
            waiting.add(callback);
            return;
        }
        waiting = new ArrayList<>();
        waiting.add(callback);
        ApiClient.getInstance().service.multiConfig()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiCallback<HttpResponse>(context.getApplicationContext()) {
                    @Override
                    public void onSuccess(String json) {
                        config = new Gson().fromJson(json, MultiConfigBean.class);
                        deliver(config);
                    }

                    @Override
                    public void onBusinessError(String errorCode, ErrorBean errorContent, String errorMessage) {
                        // Failures leave config null, so the next getConfigCenter call sends the
                        // request again.
                        deliver(null);
                    }

                    @Override
                    public void onError(Throwable e) {
                        deliver(null);
                    }
                });
    }

    private void deliver(MultiConfigBean bean) {
        List<Consumer<MultiConfigBean>> callbacks = waiting;
        // Cleared before the loop so that a callback calling getConfigCenter again starts a new
        // request or reads the cache, instead of joining a list that is already being drained.
        waiting = null;
        if (callbacks != null) {
            for (Consumer<MultiConfigBean> callback : callbacks) {
                callback.accept(bean);
            }
        }
    }
}
