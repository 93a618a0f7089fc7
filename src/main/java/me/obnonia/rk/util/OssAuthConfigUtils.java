/*
 * Builds an object-storage client from the STS credentials in AppConfig and uploads a local video
 * file asynchronously. Success reports the object's public URL, and failure reports nothing but
 * the fact, through an optional listener. Callers call initOss first and pass the returned client
 * to upLoadVideo. Instance fields hold the credentials copied at init and the time of the latest
 * upload.
 */
package me.obnonia.rk.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.OSSResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import me.obnonia.rk.baseapp.AppConfig;

/**
 *
 * 获取oss对象。
 */

public class OssAuthConfigUtils {
    /**
     * May be null; a successful upload reports its URL through it, a failed one reports the failure.
     */
    OnUploadSuccessListener mOnUploadSuccessListener;//接口示例对象
    /**
     * 上下文
     */
    private Context mContext;
    /**
     * oss请求域名
     */
    private String endpoint = "https://oss-cn-hangzhou.aliyuncs.com";
    /**
     * Overwritten from AppConfig in initOss before any client is built from them.
     */
    private String accessKeyId = "";
    private String accessKeySecret = "";
    private String securityToken = "";
    private String bucketName = "polaris-public";
    /**
     * Set by each upLoadVideo call, so a later upload replaces the earlier value; each callback
     * uses its own captured key instead.
     */
    private long currentTime;


    public OssAuthConfigUtils(Context mContext) {
        this.mContext = mContext;
    }
    /**
     * 初始化oss，servers
     * @return oss
     */
    public OSS initOss() {
        // Credentials are read on every call, so values changed in AppConfig only reach a client
        // created afterwards.
        accessKeyId = AppConfig.ACCESS_KEY_ID;
        accessKeySecret = AppConfig.ACCESS_KEY_SECRET;
        securityToken = AppConfig.TOKEN;
        OSSCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken);
        ClientConfiguration conf = new ClientConfiguration();
        // 15-second connect and socket timeouts, at most 5 concurrent requests, up to 2 retries
        // per failed request.
        conf.setConnectionTimeout(15 * 1000);
        conf.setSocketTimeout(15 * 1000);
        conf.setMaxConcurrentRequest(5);
        conf.setMaxErrorRetry(2);


        // Each call returns a new client; none is cached in this object.
        return new OSSClient(mContext, endpoint, credentialProvider, conf);
    }
    /**
     * Uploads the file at videoPath under the key "OriginalVideo/android/<millis>.mp4", for
     * example "OriginalVideo/android/1700000000000.mp4".
     */
    public void upLoadVideo(String videoPath, OSS oss) {

        Calendar cal = Calendar.getInstance();
        Date date = cal.getTime();
        String dateTime = getTime(date) + "-00-00-00";
        currentTime = System.currentTimeMillis();
        final String upLoadName = "OriginalVideo" + "/android" + "/" + currentTime + ".mp4";

        PutObjectRequest put = new PutObjectRequest(bucketName, upLoadName, videoPath);

        oss.asyncPutObject(put, new OSSCompletedCallback() {
            @Override
            public void onSuccess(OSSRequest request, OSSResult result) {
                Log.d("PutObject", "UploadSuccess");
                if (mOnUploadSuccessListener != null) {
                    // The URL is built from a fixed host plus the object key, not read from the
                    // result.
                    mOnUploadSuccessListener.onSuccessListener("https://polaris-public.oss-cn-hangzhou.aliyuncs.com" + "/" + upLoadName);
                }
            }

            @Override
            public void onFailure(OSSRequest request, ClientException clientException, ServiceException serviceException) {
                // Logs the client exception if present, otherwise the service exception.
                Log.e("PutObject", "UploadFailure", clientException != null ? clientException : serviceException);
                if (mOnUploadSuccessListener != null) {
                    mOnUploadSuccessListener.onFailureListener();
                }
            }
        });
    }
    /**
     * Formats as yyyy-MM-dd in the default time zone; a new formatter per call avoids sharing
     * SimpleDateFormat, which is not thread-safe.
     */
    private String getTime(Date date) {//可根据需要自行截取数据显示
        @SuppressLint("SimpleDateFormat") SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(date);
    }

    /**
     * Set before upLoadVideo to receive its outcome; passing null silences later callbacks.
     */
    public void setUploadListener(OnUploadSuccessListener listener) {
        mOnUploadSuccessListener = listener;
    }
    public interface OnUploadSuccessListener {
        void onSuccessListener(String url);

        void onFailureListener();
    }
}
