/*
 * Signed-in user record that UserInfo stores as JSON. openid is read from either the openid or the
 * openId key and written as openid, and the token decides whether UserInfo treats the user as
 * logged in.
 */
package me.obnonia.rk.bean.oldbeans;

import com.google.gson.annotations.SerializedName;

public class UserInfoBean {
    @SerializedName(value = "openid", alternate = {"openId"})
    private String openid;
    private String mobile;
    private String token;
    private boolean isRegisterAccount;

    public String getOpenid() {
        return openid;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isRegisterAccount() {
        return isRegisterAccount;
    }

    public void setRegisterAccount(boolean registerAccount) {
        isRegisterAccount = registerAccount;
    }
}
