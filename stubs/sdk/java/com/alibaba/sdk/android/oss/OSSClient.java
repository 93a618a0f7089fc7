// Small working replacement for the Aliyun OSS client: uploads by HTTP PUT to <endpoint>/<bucket>/<key> (path-style) on a background thread, then calls the callback there.
package com.alibaba.sdk.android.oss;

import android.content.Context;

import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.io.FileInputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OSSClient implements OSS {
    private final String endpoint;
    private final OSSCredentialProvider credentials;
    private final ClientConfiguration conf;
    private final ExecutorService executor;

    public OSSClient(Context context, String endpoint, OSSCredentialProvider credentialProvider) {
        this(context, endpoint, credentialProvider, new ClientConfiguration());
    }

    public OSSClient(Context context, String endpoint, OSSCredentialProvider credentialProvider, ClientConfiguration conf) {
        this.endpoint = endpoint.endsWith("/") ? endpoint.substring(0, endpoint.length() - 1) : endpoint;
        this.credentials = credentialProvider;
        this.conf = conf;
        this.executor = Executors.newFixedThreadPool(Math.max(1, conf.maxConcurrentRequest), r -> {
            Thread t = new Thread(r, "oss-upload");
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Returns nothing here, unlike the Aliyun SDK, whose asyncPutObject returns a task that can be
     * cancelled or waited on.
     */
    @Override
    public void asyncPutObject(PutObjectRequest request, OSSCompletedCallback<PutObjectRequest, PutObjectResult> callback) {
        executor.execute(() -> {
            ClientException last = null;
            for (int attempt = 0; attempt <= conf.maxErrorRetry; attempt++) {
                try {
                    PutObjectResult result = put(request);
                    if (callback != null) callback.onSuccess(request, result);
                    return;
                } catch (ServiceException e) {
                    if (callback != null) callback.onFailure(request, null, e);
                    return;
                } catch (IOException e) {
                    last = new ClientException(e);
                }
            }
            if (callback != null) callback.onFailure(request, last, null);
        });
    }

    private PutObjectResult put(PutObjectRequest request) throws IOException, ServiceException {
        byte[] data = request.getUploadData() != null ? request.getUploadData() : read(new FileInputStream(request.getUploadFilePath()));
        StringBuilder key = new StringBuilder();
        for (String part : request.getObjectKey().split("/")) key.append('/').append(URLEncoder.encode(part, "UTF-8").replace("+", "%20"));
        // The URL is path-style, and the key id and STS token go as plain headers with no
        // signature, unlike the Aliyun SDK, which signs each request with the secret key and by
        // default puts the bucket in the host name.
        HttpURLConnection http = (HttpURLConnection) new URL(endpoint + "/" + URLEncoder.encode(request.getBucketName(), "UTF-8") + key).openConnection();
        try {
            http.setRequestMethod("PUT");
            http.setConnectTimeout(conf.connectionTimeout);
            http.setReadTimeout(conf.socketTimeout);
            http.setDoOutput(true);
            http.setFixedLengthStreamingMode(data.length);
            http.setRequestProperty("Content-Type", "application/octet-stream");
            if (credentials instanceof OSSStsTokenCredentialProvider) {
                OSSStsTokenCredentialProvider c = (OSSStsTokenCredentialProvider) credentials;
                http.setRequestProperty("x-oss-access-key-id", String.valueOf(c.getAccessKeyId()));
                http.setRequestProperty("x-oss-security-token", String.valueOf(c.getSecurityToken()));
            }
            int chunk = 64 * 1024;
            try (OutputStream out = http.getOutputStream()) {
                for (int off = 0; off < data.length; off += chunk) {
                    int n = Math.min(chunk, data.length - off);
                    out.write(data, off, n);
                    if (request.getProgressCallback() != null) request.getProgressCallback().onProgress(request, off + n, data.length);
                }
            }
            int code = http.getResponseCode();
            String requestId = http.getHeaderField("x-oss-request-id") == null ? "" : http.getHeaderField("x-oss-request-id");
            if (code / 100 != 2) {
                InputStream err = http.getErrorStream();
                // The error code passed is the HTTP status as text, whereas the Aliyun SDK takes
                // the OSS error code from the XML body of the answer.
                throw new ServiceException(code, String.valueOf(code), requestId, http.getURL().getHost(), err == null ? "" : new String(read(err), "UTF-8"));
            }
            read(http.getInputStream());
            String etag = http.getHeaderField("ETag");
            return new PutObjectResult(etag == null ? "" : etag, requestId);
        } finally {
            http.disconnect();
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = is.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }
}
