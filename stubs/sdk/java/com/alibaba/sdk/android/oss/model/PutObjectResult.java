// Small working replacement for the Aliyun OSS upload result (ETag and request id of the answer).
package com.alibaba.sdk.android.oss.model;

public class PutObjectResult extends OSSResult {
    private final String eTag;

    public PutObjectResult(String eTag, String requestId) {
        super(requestId);
        this.eTag = eTag;
    }

    public String getETag() {
        return eTag;
    }
}
