/*
 * Keeps the signed-in user as a Gson JSON string in SharedPreferences and mirrors it in the static
 * userInfo field, loaded lazily on first access. Every method that touches the field locks
 * UserInfo.class. Each write or clear bumps generation, so a SessionSnapshot taken before a
 * request can show whether the session changed meanwhile. The token-matching methods let a
 * request's result clear or renew the session only while the session still holds the token that
 * request sent.
 */
package me.obnonia.rk.baseapp;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import me.obnonia.rk.bean.oldbeans.UserInfoBean;
import me.obnonia.rk.util.StringUtils;

/**
 * 当前登录用户，以JSON保存在SharedPreferences中
 */
public class UserInfo {

    private static final String SP_NAME = "userInfo";
    private static final String KEY_USER = "user";

    /** 当前用户的缓存，未登录时为空对象，永不为null */
    public static UserInfoBean userInfo = new UserInfoBean();

    private static boolean loaded = false;
    private static int generation = 0;

    /**
     * 某一时刻的会话：openId（未登录为""）、token 与会话代数
     */
    public static class SessionSnapshot {
        public final String openId;
        public final String token;
        public final int generation;

        SessionSnapshot(String openId, String token, int generation) {
            this.openId = openId;
            this.token = token;
            this.generation = generation;
        }
    }

    private static SharedPreferences sp(Context context) {
        // A null context falls back to the application context.
        Context c = context != null ? context : BaseApplication.getContext();
        return c.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    private static synchronized UserInfoBean load(Context context) {
        if (!loaded) {
            String json = sp(context).getString(KEY_USER, "");
            UserInfoBean bean = StringUtils.isBlank(json) ? null : new Gson().fromJson(json, UserInfoBean.class);
            userInfo = bean == null ? new UserInfoBean() : bean;
            loaded = true;
        }
        return userInfo;
    }

    public static synchronized boolean isLogin(Context context) {
        // Logged in means the loaded token is not blank.
        return !StringUtils.isBlank(load(context).getToken());
    }

    public static synchronized UserInfoBean getUserInfo(Context context) {
        // Returns the cached instance itself, so changes a caller makes to it show up in userInfo.
        return isLogin(context) ? userInfo : null;
    }

    public static synchronized void writeUserInfo(Context context, UserInfoBean bean) {
        // commit writes synchronously; the in-memory bean is replaced whatever commit returns, and
        // a null bean becomes an empty one.
        sp(context).edit().putString(KEY_USER, new Gson().toJson(bean)).commit();
        userInfo = bean == null ? new UserInfoBean() : bean;
        loaded = true;
        generation++;
    }

    /**
     * 清除保存的用户，成功（包括本就未登录）返回true
     */
    public static synchronized boolean clearUserInfo(Context context) {
        boolean cleared = sp(context).edit().remove(KEY_USER).commit();
        if (cleared) {
            userInfo = new UserInfoBean();
            loaded = true;
            generation++;
        }
        return cleared;
    }

    /**
     * 仅当保存的token仍是该请求携带的token时清除用户，清除后执行onCleared
     */
    public static void clearUserInfoIfTokenMatches(Context context, String token, Runnable onCleared) {
        boolean cleared;
        synchronized (UserInfo.class) {
            cleared = isLogin(context) && userInfo.getToken().equals(token) && clearUserInfo(context);
        }
        // onCleared runs after the lock is released, so it may take other locks or call back into
        // this class.
        if (cleared && onCleared != null) {
            onCleared.run();
        }
    }

    /**
     * 服务端续期token：保存的token仍等于请求所带token时替换为新token
     */
    public static synchronized void updateTokenIfMatches(Context context, String requestBearer, String responseBearer) {
        if (StringUtils.isBlank(responseBearer) || !isLogin(context)) {
            return;
        }
        // Example: stored A, request A and response B saves B; if the user logged in again as C
        // meanwhile, C differs from A and nothing changes.
        if (userInfo.getToken().equals(requestBearer) && !responseBearer.equals(requestBearer)) {
            userInfo.setToken(responseBearer);
            writeUserInfo(context, userInfo);
        }
    }

    public static synchronized SessionSnapshot getSessionSnapshot(Context context) {
        boolean login = isLogin(context);
        String openId = login && userInfo.getOpenid() != null ? userInfo.getOpenid() : "";
        return new SessionSnapshot(openId, login ? userInfo.getToken() : "", generation);
    }
}
