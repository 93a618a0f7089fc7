// Small working replacement for the Aliyun OSS server-side error (non-2xx answer).
package com.alibaba.sdk.android.oss;

public class ServiceException extends Exception {
    private final String errorCode, requestId, hostId, rawMessage;

    /**
     * The status code survives only in the message; the Aliyun class also offers getStatusCode.
     */
    public ServiceException(int statusCode, String errorCode, String requestId, String hostId, String rawMessage) {
        super("HTTP " + statusCode + ": " + rawMessage);
        this.errorCode = errorCode;
        this.requestId = requestId;
        this.hostId = hostId;
        this.rawMessage = rawMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getHostId() {
        return hostId;
    }

    public String getRawMessage() {
        return rawMessage;
    }
}
