/*
 * Base RxJava observer for API calls that unwraps the app's HttpResponse envelope. onStart shows a
 * progress dialog when asked, and onFinish hides it; onError, onComplete and a
 * PersistenceException all reach onFinish. onNext drops responses when
 * PracticePreferences.isCurrentOwner is false. It routes a code other than "000000" to
 * onBusinessError with requestToken set for that call only; otherwise it turns content into a JSON
 * string for onSuccess. Network errors update an optional MutiStatusView.
 */
package me.obnonia.rk.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebStorage;
import android.widget.Toast;

import com.google.gson.Gson;

import io.reactivex.observers.DisposableObserver;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import me.obnonia.rk.base.BaseActivity;
import me.obnonia.rk.baseapp.UserInfo;
import me.obnonia.rk.bean.oldbeans.ErrorBean;
import me.obnonia.rk.ui.activity.LoginActivity_kt;
import me.obnonia.rk.ui.activity.RouterActivity;
import me.obnonia.rk.util.DialogUtils;
import me.obnonia.rk.util.PracticePreferences;
import me.obnonia.rk.widget.MutiStatusView;

public abstract class ApiCallback<M> extends DisposableObserver<M> {
    /**
     * showDialog gates both the show in onStart and the hide in onFinish, so the two stay paired;
     * the dialog is only touched when the context is a BaseActivity.
     */
    private boolean showDialog = false;
    private Context mContext;
    private MutiStatusView mutiStatusView;
    /**
     * Holds the response's request token only while onBusinessError runs from onNext, and is null
     * at all other times.
     */
    private String requestToken;
    public ApiCallback(Context context) {
        this.mContext = context;
    }

    /**
     * 此构造用于请求后自动处理服务器错误
     */
    public ApiCallback(Context context,MutiStatusView statusView) {
        this.mContext = context;
        this.mutiStatusView = statusView;
    }

    /**
     * 此构造适合使用对话框的请求方
     */
    public ApiCallback(Context context, boolean showDialog) {
        this.mContext = context;
        this.showDialog = showDialog;
    }

    /**
     * 此构造适合使用状态View和对话框的请求方
     */
    public ApiCallback(Context context,MutiStatusView statusView, boolean showDialog) {
        this.mContext = context;
        this.mutiStatusView = statusView;
        this.showDialog = showDialog;
    }

    /**
     * 结束时调用，关闭对话框
     */
    public void onFinish() {
        if (showDialog) {
            if (mContext instanceof BaseActivity)
                ((BaseActivity)mContext).hideProgressDialog();
        }
    }

    /**
     * 获取成功后返回的数据
     *
     * @param json 从服务器取得的数据content数据，为JSON格式
     */
    public abstract void onSuccess(String json);

    /**
     * 网络请求错误时调用
     *
     * @param e 返回错误对象
     */
    @Override
    public void onError(Throwable e) {
        Log.e("onError:","" + e.toString());
        // The toast only appears for an Activity that is not finishing, so errors arriving after a
        // screen closes do not show toasts against it.
        if (mContext != null && mContext instanceof Activity&&!((Activity)mContext).isFinishing())
            Toast.makeText(mContext, "服务出错了", Toast.LENGTH_SHORT).show();
        onFinish();

        // Only IO failures change the status view: a timeout shows NETWORKERROR, and a refused
        // connection or unknown host shows NONETWORK. Other IOExceptions leave the view as it is.
        if(e instanceof IOException){
            if(mutiStatusView != null) {
                if (e instanceof SocketTimeoutException) {
                    mutiStatusView.setStatus(MutiStatusView.MutiStatus.NETWORKERROR);
                } else if ((e instanceof ConnectException || e instanceof UnknownHostException)){
                    mutiStatusView.setStatus(MutiStatusView.MutiStatus.NONETWORK);
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (showDialog) {
            if (mContext instanceof BaseActivity)
                ((BaseActivity)mContext).showProgressDialog();
        }
    }

    /**
     * 成功后回调方法
     *
     * @param response 本次请求服务器响应的整体数据
     */
    @Override
    public void onNext(M response) {

        // When this returns false the response is ignored entirely: neither onSuccess nor
        // onBusinessError runs, and the dialog is left for onComplete or onError to hide.
        if(!PracticePreferences.isCurrentOwner(mContext)) {
            return;
        }

        /* 业务错误码不为"000000"时交由 onBusinessError 处理 */
        if(response instanceof HttpResponse){
            if (!((HttpResponse) response).code.equals("000000")) {
                // The token is set before the call and cleared in finally, so an overriding
                // onBusinessError can read this response's token, and no later response sees a
                // stale one even if the handler throws.
                requestToken = ((HttpResponse) response).requestToken;
                try {
                    onBusinessError(((HttpResponse) response).code,((HttpResponse) response).metadata, ((HttpResponse) response).message);
                } finally {
                    requestToken = null;
                }
                return;
            }
        }

        // The casts below assume an HttpResponse; any other type throws ClassCastException, which
        // the generic catch passes to onError.
        try {
            // Polaris content arrives encrypted and is decrypted to text; other content objects
            // are re-serialized with Gson, so onSuccess always receives a JSON string.
            if (((HttpResponse) response).metadata.isPolaris()) {
                onSuccess(HttpRequest.decryptContent(((HttpResponse) response).content.toString()));
            } else {
                onSuccess(new Gson().toJson(((HttpResponse) response).content));
            }
        } catch (PracticePreferences.PersistenceException e) {
            onFinish();
        } catch (Exception e) {
            onError(e);
        }
    }

    /*
    此方法为：业务错误码不为"000000"时调用
     */
    public void onBusinessError(String errorCode, ErrorBean errorContent, String errorMessage) {
        switch (errorCode) {
            case "100001":
                // The token is copied into a local because the Runnable may run later on the main
                // thread, after onNext's finally has reset requestToken to null.
                String token = requestToken;
                // The captured token is passed to UserInfo.clearUserInfoIfTokenMatches together
                // with a callback that toasts, starts the login screen and deletes all WebView
                // storage data.
                Runnable clearTask = () -> UserInfo.clearUserInfoIfTokenMatches(mContext, token, () -> {
                    Toast.makeText(mContext, "您的账号可能已失效或已在其他设备上登录", Toast.LENGTH_SHORT).show();
                    LoginActivity_kt.instance.start(mContext);
                    WebStorage.getInstance().deleteAllData();
                });
                // The clearing and UI work must happen on the main thread, so it runs inline there
                // and is posted to the main Looper from any other thread.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    clearTask.run();
                } else {
                    new Handler(Looper.getMainLooper()).post(clearTask);
                }
                break;
            case "999998":
                // The dialog's texts come from errorContent's redirect content; the right button
                // opens its URL through RouterActivity, and the left button has no listener. A
                // null errorContent or redirect content throws here.
                DialogUtils.customDialog(mContext,errorContent.getRedirectContent().getTitle(),
                        errorContent.getRedirectContent().getContent(),
                        errorContent.getRedirectContent().getButtonRightTitle(),
                        errorContent.getRedirectContent().getButtonLeftTitle(),
                        v -> {
                            RouterActivity.start(mContext, errorContent.getRedirectContent().getButtonRightUrl());
                        },
                        null, 0);
                break;
            default:
                // For any other code, the login screen first clears stored user info and then
                // shows the server's message.
                if (mContext instanceof LoginActivity_kt) {
                    UserInfo.clearUserInfo(mContext);
                }
                if (mContext != null && mContext instanceof Activity&&!((Activity)mContext).isFinishing())
                    Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onComplete() {
        // Marks the view complete and hides the dialog after every stream that finishes normally,
        // including one whose onNext went to onBusinessError.
        if (mutiStatusView != null)
            mutiStatusView.setStatus(MutiStatusView.MutiStatus.ONCOMPLETE);
        onFinish();
    }
}
