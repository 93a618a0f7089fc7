/*
 * Holds one set of temporary storage credentials: key id, secret and token, exposed through
 * getters only.
 */
package me.obnonia.rk.bean.oldbeans;

/**
 * OSS临时凭证
 */
public class OssBean {
    private String accessKeyId;
    private String accessKeySecret;
    private String token;

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getAccessKeySecret() {
        return accessKeySecret;
    }

    public String getToken() {
        return token;
    }
}
