/*
 * Uploads an image as PNG to object storage and reports its public URL or a failure through
 * UrlListener on the handler's thread. sendData queues work on a shared single background thread
 * that loads and resizes the image with FileUtils, compresses it and calls upLoad. upLoad creates
 * the client on first use and starts an asynchronous put under a unique key. Success travels as a
 * Message (what 1, key "Url") to MyHandler, which calls notifySuccess; failures are posted through
 * the same handler.
 */
package me.obnonia.rk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.obnonia.rk.baseapp.AppConfig;

public class OssUploadUtils {
    // 线程池管理
    private static final ExecutorService UPLOAD_EXECUTOR = Executors.newSingleThreadExecutor();


    /**
     * Endpoint是访问OSS域名
     */
    private String endpoint = AppConfig.OSS_ENDPOINT;
    /**
     * 保存AccessKeyId、AccessKeySecret、SecurityToken值
     */
    private OSSCredentialProvider credentialProvider;
    /**
     * 创建OSSClient实例
     */
    private OSS oss;
    private int index;
    /**
     * Configured once, inside initAliyun, before the client is created.
     */
    private ClientConfiguration conf = new ClientConfiguration();

    private List<String> resultUrls = new ArrayList<>();
    private List<String> resourceUrls = new ArrayList<>();
    private boolean IsFile = false;
    private Handler handler;
    private Context mContext;


    /**
     * 执行对应的回调
     */
    private UrlListener urlListener;

    public OssUploadUtils(Context context) {
        this.mContext = context;
        // Credentials are captured at construction; later changes in AppConfig do not reach this
        // instance.
        credentialProvider = new OSSStsTokenCredentialProvider(AppConfig.ACCESS_KEY_ID, AppConfig.ACCESS_KEY_SECRET, AppConfig.TOKEN);
        // The handler binds to the constructing thread's Looper, so the object must be built on a
        // thread that has one, such as the main thread.
        handler = new MyHandler(this);
    }

    /**
     * 初始化ailiyun
     */
    public synchronized void initAliyun() {
        // Being synchronized with this null check, the method creates at most one client per
        // instance even when called from several threads.
        if (oss != null)
            return;

        conf.setConnectionTimeout(15 * 1000); // 连接超时
        conf.setSocketTimeout(15 * 1000); // socket超时
        conf.setMaxConcurrentRequest(10); // 最大并发请求数
        conf.setMaxErrorRetry(2); // 失败后最大重试次数
        //初始化oss信息
        oss = new OSSClient(mContext, endpoint, credentialProvider, conf);
    }

    /**
     * 发送
     */
    public void sendData(final String image) {

            // The executor is static, so images from all instances are decoded one at a time in
            // submission order; the uploads themselves are asynchronous and can finish in any
            // order.
            UPLOAD_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A null bitmap and any Throwable, including errors raised while decoding,
                        // both end in fail.
                        Bitmap bitmap = FileUtils.revitionImageSize(mContext, image);
                        if (bitmap == null) {
                            notifyFail();
                        } else {
                            upLoad(bitmap2bytes(bitmap));
                        }
                    } catch (Throwable e) {
                        Log.e("OssUpload", "read image failed: " + image, e);
                        notifyFail();
                    }
                }
            });
    }

    /**
     * Posting to the handler delivers fail on the handler's thread, whether called from the
     * executor or from the upload callback.
     */
    private void notifyFail() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (urlListener != null) {
                    urlListener.fail();
                }
            }
        });
    }

    private byte[] byteData;

    /**
     * 把bitmap转换成byte[]以便上传
     *
     * @param bm 位图
     */
    public byte[] bitmap2bytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect.
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    /**
     * 上传到oss服务
     * 上传图片
     *
     * @param data 图像数据
     */
    public void upLoad(byte[] data) throws IOException {

        // Example key: "test/android/credit_infomation/1700000000000/<uuid>.png"; the UUID keeps
        // keys distinct for uploads within the same millisecond.
        final String objectKey = "test/android/credit_infomation/" + System.currentTimeMillis() + "/" + UUID.randomUUID().toString() + ".png";
        // The public URL is computed before uploading and is only delivered on success.
        final String url = AppConfig.OSS_PUBLIC_URL + "/" + objectKey;

        // Creates the client on the first upload.
        initAliyun();
        // 构造上传请求
        PutObjectRequest put = new PutObjectRequest(bucketName, objectKey, data);

        // 异步上传，可以设置进度回调
        put.setProgressCallback((request, currentSize, totalSize) -> Log.d("PutObject", "currentSize: " + currentSize + " totalSize: " + totalSize));

        oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                Log.d("PutObject", "UploadSuccess");

                Log.d("ETag", result.getETag());
                Log.d("RequestId", result.getRequestId());

                // The what value 1 and the "Url" key must match what MyHandler.handleMessage
                // reads.
                Message message = new Message();
                message.what = 1;
                Bundle data = new Bundle();
                data.putString("Url", url);
                message.setData(data);
                handler.sendMessage(message);

                // Success and failure both delete temp.png in the external storage root.
                FileUtils.delete(Environment.getExternalStorageDirectory() + "/" + "temp.png");
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // The listener is told of the failure before the details are logged.
                notifyFail();

                // 请求异常
                if (clientException != null) {
                    // 本地异常如网络异常等
                    clientException.printStackTrace();
                }
                if (serviceException != null) {
                    // 服务异常
                    Log.e("ErrorCode", serviceException.getErrorCode());
                    Log.e("RequestId", serviceException.getRequestId());
                    Log.e("HostId", serviceException.getHostId());
                    Log.e("RawMessage", serviceException.getRawMessage());
                }
                FileUtils.delete(Environment.getExternalStorageDirectory() + "/" + "temp.png");

            }
        });
    }


    /**
     * Shared by all instances and used as the target bucket in upLoad.
     */
    static final String bucketName = "polaris-public";

    /**
     * 发送上传成功信息
     */
    protected void notifySuccess(String url) {

        // With no listener set, the URL is dropped.
        if (urlListener != null)
            urlListener.success(url);
    }

    public interface UrlListener {
        void success(String url);

        void fail();
    }

    /**
     * The listener is read when the result is delivered on the handler thread, so the listener set
     * at that moment receives it.
     */
    public void setUrlListener(UrlListener urlListener) {
        this.urlListener = urlListener;
    }

    /**
     * 为了避免handler使用handler匿名内部类引起内存泄漏，
     * 写一个自己的类
     */
    public static class MyHandler extends Handler {
        /**
         * A weak reference keeps pending messages from holding the uploader alive; once it is
         * collected, messages are ignored.
         */
        private WeakReference<OssUploadUtils> mOssUploadUtils;

        public MyHandler(OssUploadUtils ossUploadUtils) {
            mOssUploadUtils = new WeakReference<>(ossUploadUtils);
        }

        @Override
        public void handleMessage(Message msg) {
            OssUploadUtils ossUploadUtils = mOssUploadUtils.get();
            if (ossUploadUtils == null) {
                return;
            }
            // Only success messages are handled here; failures arrive as posted Runnables instead.
            if (msg.what == 1) {
                ossUploadUtils.notifySuccess(msg.getData().getString("Url"));
            }
            super.handleMessage(msg);
        }
    }

}
