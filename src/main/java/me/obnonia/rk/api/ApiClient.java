/*
 * Builds the single Retrofit ApiStores service the app calls. The constructor defines a request
 * interceptor that adds headers from a session snapshot, encrypts the body, and hands the sent and
 * returned bearer tokens to UserInfo. That interceptor and a logging interceptor go into an
 * OkHttpClient with a cache, 20-second timeouts and, for an https base URL, system-trust TLS.
 * initRetrofit derives a second client for requests PracticeHttpBudget owns and sends each call to
 * one client or the other after wrapping the request with the captured session.
 */
package me.obnonia.rk.api;

import android.util.Log;

import java.io.File;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import me.obnonia.rk.baseapp.AppConfig;
import me.obnonia.rk.baseapp.BaseApplication;
import me.obnonia.rk.baseapp.UserInfo;
import me.obnonia.rk.practice.PracticeHttpBudget;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.Buffer;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    private ApiClient() {
        //请求拦截器：添加头部、加密body、续期token
        Interceptor requestInterceptor = chain -> {
            Request original = chain.request();
            Request.Builder requestBuilder = original.newBuilder();
            // A SessionSnapshot tag on the request takes priority, so headers use that session
            // rather than whatever session is current when the request is sent; without a tag, the
            // current snapshot is read.
            UserInfo.SessionSnapshot tagSession = original.tag(UserInfo.SessionSnapshot.class);
            UserInfo.SessionSnapshot session = tagSession == null ? UserInfo.getSessionSnapshot(BaseApplication.getInstance()) : tagSession;

            Request request;
            //增加头部参数
            try {
                // A null header map simply adds no extra headers.
                HashMap<String, String> headerParams = HttpRequest.getHeader(
                        AppConfig.uuid,
                        session.token,
                        session.openId
                );
                if (headerParams != null) {
                    for (String key : headerParams.keySet()){
                        requestBuilder.addHeader(key, headerParams.get(key));
                    }
                }


                //body参数加密
                RequestBody body = original.body();
                // Any request with a body is rebuilt as a POST carrying the encrypted body; if
                // encryptBody returns null, the original body and method are kept.
                if ((body != null)){
                    Buffer buffer = new Buffer();
                    body.writeTo(buffer);
                    String bodyString = buffer.readUtf8();
                    RequestBody encryptedBody = HttpRequest.encryptBody(bodyString, AppConfig.uuid);
                    if (encryptedBody != null) {
                        requestBuilder.post(encryptedBody);
                    }
                }
            } catch (Exception e) {
                // A failure while adding headers or encrypting is only logged, and the request
                // goes out with whatever the builder already holds.
                Log.e("ApiClient", "请求拦截器异常", e);
            }


            //OkHttp构建请求
            request = requestBuilder.build();

            // proceed sits outside both try blocks, so network failures propagate to Retrofit and
            // reach ApiCallback.onError.
            Response response = chain.proceed(request);

            //自动续期逻辑
            try {
                String responseBearerToken = HttpRequest.getBearerToken(response.header("Authorization"));
                // The request token is read from the built request, that is the header actually
                // sent, and both tokens go to UserInfo.updateTokenIfMatches.
                String requestBearerToken = HttpRequest.getBearerToken(request.header("Authorization"));
                UserInfo.updateTokenIfMatches(BaseApplication.getInstance(), requestBearerToken, responseBearerToken);
            } catch (Exception e) {
                Log.e("ApiClient", "续期 token 处理异常", e);
            }

            return response;
        };

        //日志拦截器
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor(message -> Log.e("data","data = " + message));
        // At level NONE the logging interceptor stays in the chain but logs nothing.
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);

        //初始化请求接口
        service = initRetrofit(AppConfig.API_BASE, initOkhttpClient(AppConfig.API_BASE.startsWith("https://"), requestInterceptor, logging)).create(ApiStores.class);
    }


    /**
     * OkHttpClient
     *
     * @param isSSL    是否为https
     * @param interceptors 添加的拦截器
     * @return
     */
    private OkHttpClient initOkhttpClient(boolean isSSL, Interceptor... interceptors) {

        //设置缓存
        File cacheDir = new File(BaseApplication.getInstance().getCacheDir(), "cache");
        // 100 * 1024 * 1024 = 104,857,600 bytes of response cache under the app cache dir's
        // "cache" folder.
        Cache cache = new Cache(cacheDir, 100 * 1024 * 1024);

        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        // Interceptors are added in the order given, so the request interceptor runs first and the
        // logging interceptor sees the modified request.
        for (Interceptor interceptor : interceptors) {
            httpClientBuilder.addInterceptor(interceptor);
        }
        httpClientBuilder
                .readTimeout(20, TimeUnit.SECONDS)  //设置从请求结果的读取的Timeout
                .writeTimeout(20, TimeUnit.SECONDS)  //设置向服务器发送数据的Timeout
                .connectTimeout(20, TimeUnit.SECONDS)   //设置请求服务器的Timeout
                .cache(cache);
        if (isSSL) {
            // Without https, OkHttp's default TLS settings are left untouched.
            httpClientBuilder.sslSocketFactory(createSSLSocketFactory(), new SystemTrustManager());
        }
        return httpClientBuilder.build();
    }

    /**
     * 配置Retrofit，练习相关请求使用单独的客户端
     */
    private Retrofit initRetrofit(String baseUrl, OkHttpClient okHttpClient) {
        // newBuilder starts from the main client's settings; the practice client turns off retries
        // and redirects, lowers read and connect timeouts to 15 seconds (write stays at 20), and
        // adds PracticeHttpBudget as an interceptor and an event listener source.
        OkHttpClient.Builder practiceBuilder = okHttpClient.newBuilder()
                .retryOnConnectionFailure(false)
                .followRedirects(false)
                .followSslRedirects(false)
                .readTimeout(15, TimeUnit.SECONDS)
                .connectTimeout(15, TimeUnit.SECONDS)
                .addInterceptor(PracticeHttpBudget.INSTANCE)
                .eventListenerFactory(PracticeHttpBudget.INSTANCE.events);
        // Removing the copied logging interceptor leaves the practice chain as the request
        // interceptor followed by PracticeHttpBudget.
        practiceBuilder.interceptors().removeIf(interceptor -> interceptor instanceof HttpLoggingInterceptor);
        OkHttpClient practiceClient = practiceBuilder.build();

        return new Retrofit.Builder()
                .callFactory(request -> (PracticeHttpBudget.owns(request) ? practiceClient : okHttpClient)
                        .newCall(RequestTokenCallAdapterFactory.withCapturedSession(request)))
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(new RequestTokenCallAdapterFactory(
                        RxJava2CallAdapterFactory.create(),
                        () -> UserInfo.getSessionSnapshot(BaseApplication.getInstance())
                ))
                .baseUrl(baseUrl)
                .build();
    }

    /**
     * 静态内部类实现单例模式，保证线程安全
     */
    private static class SingletonHolder {
        /**
         * The holder class initializes on the first getInstance call, so the constructor and its
         * read of AppConfig.API_BASE run at that moment.
         */
        private static final ApiClient INSTANCE = new ApiClient();
    }

    /**
     * 单例获取方法ApiClient
     *
     * @return ApiClient 实例化对象
     */
    public static ApiClient getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 使用系统默认证书校验的TrustManager
     */
    public class SystemTrustManager implements X509TrustManager {

        /**
         * The platform default X509TrustManager is looked up from the default keystore on every
         * check, and a CertificateException is thrown if none exists.
         */
        private X509TrustManager systemTrustManager() throws CertificateException {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                for (TrustManager trustManager : factory.getTrustManagers()) {
                    if (trustManager instanceof X509TrustManager) {
                        return (X509TrustManager) trustManager;
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new CertificateException(e);
            }
            throw new CertificateException("No system X509TrustManager");
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            systemTrustManager().checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            systemTrustManager().checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    /**
     * On any exception during TLS setup, the method returns null.
     */
    private SSLSocketFactory createSSLSocketFactory() {
        SSLSocketFactory ssfFactory = null;
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, new TrustManager[]{
                    new SystemTrustManager()
            }, new SecureRandom());
            ssfFactory = sc.getSocketFactory();
        } catch (Exception e) {
            e.getMessage();
        }
        return ssfFactory;
    }

    /**
     * Assigned once in the constructor; callers reach it through getInstance().service.
     */
    public ApiStores service;

}
