/*
 * Holds process-wide settings and shared session state as static fields, plus two helpers that
 * need a Context. The four endpoint and key constants are read from system properties once, when
 * the class is first loaded, so a property set later has no effect. The other public statics are
 * non-final and unguarded, so any code may change them. uuid is filled by BaseApplication at
 * startup. isBrowseMode reads a stored flag, and showCustomer opens a chat with the duty teacher
 * or falls back to a toast.
 */
package me.obnonia.rk.baseapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public class AppConfig {

    //可配置的服务地址、RSA公钥与OSS域名（系统属性覆盖默认值）
    public static final String API_BASE = System.getProperty("rk.api.base", "https://api.app.example/");
    public static final String RSA_PUBLIC_KEY = System.getProperty("rk.rsa.publicKey", "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCvGRFaqgscYkPq7nNKv0h6BNT0dlxeLjEdDby/g2Mi58aE0SxXaEGsVkFEGCPx/ZmmHCduMi+lFPIkx7CFV8hvGAneI6h0uR1t2yItVuuhOQ0pxl6TmEg/kKS0aS6QWxoJziiImOH/L7rcYMguHdPxU4ij4lbxqtnDDN1C60OgPwIDAQAB");
    public static final String OSS_ENDPOINT = System.getProperty("rk.oss.endpoint", "https://oss-cn-hangzhou.aliyuncs.com");
    public static final String OSS_PUBLIC_URL = System.getProperty("rk.oss.publicUrl", "https://polaris-public.oss-cn-hangzhou.aliyuncs.com");

    //设备与加密
    public static String uuid = "";
    public static double lng = 0;
    public static double lat = 0;
    public static String city;
    public static String OAID = "";

    //状态
    public static boolean isOpen = false;
    public static boolean showHomeBanner = false;
    public static boolean isRecharge = false;
    public static Object classNameList;
    public static boolean USER_ISPAY = false;

    //微信appId、OSS临时凭证
    public static String wechat = "";
    public static String ACCESS_KEY_ID = "";
    public static String ACCESS_KEY_SECRET = "";
    public static String TOKEN = "";

    //当前考试（SUBJECT_OPENID）与科目（MAJOR_OPENID）
    public static String SUBJECT_OPENID = "";
    public static String MAJOR_OPENID = "";
    public static String SUBJECT_NAME = "";

    //协议地址
    public static String USER_PRIVACY = "https://agreement.app-vendor.example/#/privacy";
    public static String USER_SERVER = "https://agreement.app-vendor.example/#/service";
    public static String WRITEOFF = "https://agreement.app-vendor.example/#/writeOff";

    //值班老师QQ
    private static final String CUSTOMER_QQ = "1234567890";

    //刷题入口
    public static final String KNOWLEDGE_ENTER = "KNOWLEDGE_ENTER";
    public static final String EXAM_ENTER = "EXAM_ENTER";
    public static final String LOCAL = "LOCAL";

    /**
     * 是否处于游客浏览模式
     */
    public static boolean isBrowseMode(Context context) {
        // Returns false when the flag was never written, so a fresh install is not in browse mode.
        return context.getSharedPreferences("browseMode", Context.MODE_PRIVATE).getBoolean("isBrowse", false);
    }

    /**
     * 联系客服：打开QQ与值班老师会话，未安装QQ时提示QQ号
     */
    public static void showCustomer(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=" + CUSTOMER_QQ));
        // resolveActivity returns null when no installed app handles this chat URI scheme; the
        // toast then shows the number to add by hand.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        } else {
            Toast.makeText(activity, "请添加值班老师QQ：" + CUSTOMER_QQ, Toast.LENGTH_LONG).show();
        }
    }
}
