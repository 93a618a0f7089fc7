/*
 * Turns the body handed to onSuccess into the subclass's type argument and passes it to
 * onGetDataSuccess; a null result is dropped without any callback.
 */
package me.obnonia.rk.http;

import android.content.Context;

import com.google.gson.Gson;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import me.obnonia.rk.api.ApiCallback;
import me.obnonia.rk.api.HttpResponse;

/**
 * 第二种响应包装：成功时把content（polaris时已解密）转换为T交给onGetDataSuccess，
 * 业务错误与网络错误的处理同ApiCallback
 */
public abstract class HttpParseSubscriber<T> extends ApiCallback<HttpResponse> {

    public HttpParseSubscriber(Context context) {
        super(context);
    }

    public abstract void onGetDataSuccess(T content);

    @Override
    public void onSuccess(String json) {
        T content = new Gson().fromJson(json, contentType());
        if (content != null) {
            onGetDataSuccess(content);
        }
    }

    /** 子类声明的类型参数，取不到时为Object */
    private Type contentType() {
        // Only the direct superclass is read, so a class must extend HttpParseSubscriber<Foo>
        // directly for Foo to be found; a raw superclass gives Object.
        Type superType = getClass().getGenericSuperclass();
        if (superType instanceof ParameterizedType) {
            return ((ParameterizedType) superType).getActualTypeArguments()[0];
        }
        return Object.class;
    }
}
