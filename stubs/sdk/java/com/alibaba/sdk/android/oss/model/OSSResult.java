// Small working replacement for the Aliyun OSS result base (request id from the answer).
package com.alibaba.sdk.android.oss.model;

public abstract class OSSResult {
    private final String requestId;

    protected OSSResult(String requestId) {
        this.requestId = requestId;
    }

    public String getRequestId() {
        return requestId;
    }
}
