// Small working replacement for the Aliyun OSS request base.
package com.alibaba.sdk.android.oss.model;

public abstract class OSSRequest {
}
