/*
 * Builds the signed client headers and handles payload encryption for backend calls. getHeader
 * collects device and client fields and RSA-encrypts a 16-character AES key cut from the caller's
 * secret into x-encrypted-aeskey. It also signs a fixed set of headers with HMAC-SHA256 keyed by
 * the same 16 characters. encryptBody AES-CBC-encrypts a JSON body with that key, while
 * decryptContent reverses the AES step with a key cut from AppConfig.uuid instead of a parameter.
 * Failures in the header and crypto steps are caught and returned as null or an empty string
 * rather than thrown.
 */
package me.obnonia.rk.api;

import android.os.Build;

import com.umeng.ut.device.UTDevice;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import me.obnonia.rk.baseapp.AppConfig;
import me.obnonia.rk.baseapp.BaseApplication;
import me.obnonia.rk.baseapp.UserInfo;
import me.obnonia.rk.bean.oldbeans.CommonBean;
import me.obnonia.rk.util.DatabaseContentCodec;
import me.obnonia.rk.util.DatabaseContentDecodeException;
import me.obnonia.rk.util.StringUtils;
import me.obnonia.rk.util.SystemUtils;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.apache.commons.codec.binary.Base64;

public class HttpRequest {
    private static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCvGRFaqgscYkPq7nNKv0h6BNT0dlxeLjEdDby/g2Mi58aE0SxXaEGsVkFEGCPx/ZmmHCduMi+lFPIkx7CFV8hvGAneI6h0uR1t2yItVuuhOQ0pxl6TmEg/kKS0aS6QWxoJziiImOH/L7rcYMguHdPxU4ij4lbxqtnDDN1C60OgPwIDAQAB";

    /**
     * Convenience overload that takes the user id from the application's current session snapshot
     * and then delegates to the three-argument form.
     */
    public static HashMap<String, String> getHeader(String aesSecret, String token) {
        return getHeader(aesSecret, token, UserInfo.getSessionSnapshot(BaseApplication.getInstance()).openId);
    }

    /**
     * Order matters here. x-c-sign is computed after Authorization, the device fields and the
     * coordinates are in place and URL-encoded. x-c-uid, x-c-location and x-c-utdid are added
     * afterwards, so they are sent but never signed. Any exception, such as URLEncoder receiving a
     * null model, brand or device id, discards the whole map and returns null.
     */
    public static HashMap<String, String> getHeader(String aesSecret, String token, String openId) {
        try {
            HashMap<String, String> headers = new HashMap<>();
            // encryptAesKey returns an empty string on failure, so in that case the header is
            // present but empty rather than missing.
            headers.put("x-encrypted-aeskey", encryptAesKey(aesSecret).trim());
            headers.put("Content-Type", "application/json; charset=utf-8");
            if (!StringUtils.isBlank(token)) {
                // A blank token means no Authorization header, which also keeps the authorization
                // term out of the signed string.
                headers.put("Authorization", String.format("%s%s", BEARER_PREFIX, token));
            }
            headers.put("x-c-from", "me.obnonia.rk");
            headers.put("x-c-cid", SystemUtils.getChannelId(BaseApplication.getInstance()));
            headers.put("x-c-platform", "android");
            headers.put("x-c-version", "1.7.4");
            // A millisecond timestamp; because it is part of the signed string, every call yields
            // a different x-c-sign.
            headers.put("x-c-timestamp", System.currentTimeMillis() + "");
            headers.put("X-C-Token-Renew", "1");
            headers.put("x-c-dml", URLEncoder.encode(SystemUtils.getModel(), "UTF-8"));
            headers.put("x-c-dbd", URLEncoder.encode(SystemUtils.getBrand(), "UTF-8"));
            headers.put("x-c-did", URLEncoder.encode(SystemUtils.getUniqueDeviceID(), "UTF-8"));
            // A coordinate equal to zero counts as unset and is omitted, so it is neither sent nor
            // signed.
            if (AppConfig.lng != 0) {
                headers.put("x-c-lng", new BigDecimal(AppConfig.lng).toString());
            }
            if (AppConfig.lat != 0) {
                headers.put("x-c-lat", new BigDecimal(AppConfig.lat).toString());
            }
            headers.put("x-c-sign", sha256Hmac(signString(headers), aesSecret));
            if (openId != null && !openId.isEmpty()) {
                headers.put("x-c-uid", openId);
            }
            if (AppConfig.city != null) {
                headers.put("x-c-location", URLEncoder.encode(AppConfig.city, "UTF-8"));
            }
            headers.put("x-c-utdid", UTDevice.getUtdid(BaseApplication.getInstance()));

            return headers;
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    private static final String NONE_PKCS1_PADDING = "RSA/None/PKCS1Padding";
    private static final String CBC_PKCS5P_PADDING = "AES/CBC/PKCS5Padding";
    /**
     * Shared by header building and getBearerToken; the trailing space is part of the prefix that
     * getBearerToken matches.
     */
    private static final String BEARER_PREFIX = "Bearer ";

    /**
     * Joins key=value pairs in a fixed alphabetical key order. The authorization term comes first
     * when a token is present, and keys absent from the map are skipped, such as x-c-ip and
     * x-c-shadow when the map comes from getHeader. Finally every space is deleted. Example: token
     * t, cid c1, platform android and nothing else gives
     * authorization=Bearert&x-c-cid=c1&x-c-platform=android, since the space after Bearer is
     * removed too.
     */
    private static String signString(Map<String, String> headers) {
        List<String> list = new ArrayList<>();
        list.add("x-c-cid");
        list.add("x-c-dbd");
        list.add("x-c-did");
        list.add("x-c-dml");
        list.add("x-c-from");
        list.add("x-c-ip");
        list.add("x-c-lat");
        list.add("x-c-lng");
        list.add("x-c-platform");
        list.add("x-c-shadow");
        list.add("x-c-timestamp");
        list.add("x-c-version");
        StringBuffer queryString = new StringBuffer();

        String token = headers.get("Authorization");
        if (!StringUtils.isBlank(token)) {
            queryString.append("authorization=" + token);
        }
        for (int i = 0; i < list.size(); i++) {
            String key = list.get(i);
            String value = headers.get(key);
            if (value != null) {
                // The separator is added only when something already precedes the pair, so without
                // a token the string begins directly with x-c-cid=.
                queryString.append(queryString.length() > 0 ? "&" : "")
                        .append(key).append("=").append(value);
            }
        }
        return queryString.toString().replaceAll(" ", "");
    }

    /**
     * Returns the text after the case-sensitive "Bearer " prefix, trimmed, or an empty string for
     * blank input or any other scheme. For example, "Bearer abc " gives abc, and "bearer abc"
     * gives an empty string.
     */
    public static String getBearerToken(String requestToken) {
        if (StringUtils.isBlank(requestToken)) {
            return "";
        }
        if (!requestToken.startsWith(BEARER_PREFIX)) {
            return "";
        }
        return requestToken.substring(BEARER_PREFIX.length()).trim();
    }

    /**
     * Cuts the AES key by removing dashes from the secret and keeping the first 16 characters; for
     * example, 12345678-9abc-def0-... gives 123456789abcdef0. It then RSA-encrypts those bytes
     * with PKCS#1 padding under AppConfig.RSA_PUBLIC_KEY and Base64-encodes the result. A null
     * secret, or one with fewer than 16 non-dash characters, throws inside the try and yields an
     * empty string.
     */
    private static String encryptAesKey(String secret) {
        try {
            String key = secret.replace("-", "").substring(0, 16);
            KeyFactory keyFac;
            // From API 28 on, the platform's default RSA KeyFactory is used; older releases
            // request the BC provider explicitly.
            if (android.os.Build.VERSION.SDK_INT >= 28) {
                keyFac = KeyFactory.getInstance("RSA");
            } else {
                keyFac = KeyFactory.getInstance("RSA", "BC");
            }
            X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(Base64.decodeBase64(AppConfig.RSA_PUBLIC_KEY.getBytes()));
            Cipher encryptCipher = Cipher.getInstance(NONE_PKCS1_PADDING);
            encryptCipher.init(Cipher.ENCRYPT_MODE, keyFac.generatePublic(pubKeySpec));
            byte[] encryptStr = encryptCipher.doFinal(key.getBytes("utf-8"));
            return new String(Base64.encodeBase64(encryptStr));
        } catch (Exception exception) {
            exception.printStackTrace();
            return "";
        }

    }

    /**
     * Uses the same 16-character key cut as encryptAesKey and the same IV as decryptContent. The
     * ciphertext is sent as unwrapped Base64 text labelled as JSON. Any failure, including a
     * secret too short for the key, returns null instead of a body.
     */
    public static RequestBody encryptBody(String json, String secret) {
        try {
            String key = secret.replace("-", "").substring(0, 16);
            Cipher cipher = Cipher.getInstance(CBC_PKCS5P_PADDING);
            byte[] raw = key.getBytes();
            SecretKeySpec keySpec = new SecretKeySpec(raw, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec("0392039203920300".getBytes());
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);// 初始化
            byte[] encryptBytes = cipher.doFinal(json.getBytes("utf-8"));

            return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), android.util.Base64.encodeToString(encryptBytes, android.util.Base64.NO_WRAP));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Expects Base64 without line breaks, then decrypts it with AES-CBC using the key cut from
     * AppConfig.uuid and the shared IV, and decodes the result as UTF-8. Every failure, whether
     * bad Base64, a null or short uuid, or a wrong key or padding, is printed and returned as
     * null, so callers cannot tell these cases apart.
     */
    public static String decryptContent(String data) throws Exception {
        try {
            byte[] dataByte = android.util.Base64.decode(data, android.util.Base64.NO_WRAP);
            String key = AppConfig.uuid.replace("-", "").substring(0, 16);
            byte[] keyByte = key.getBytes("utf-8");
            SecretKeySpec keySpec = new SecretKeySpec(keyByte, "AES");
            Cipher cipher = Cipher.getInstance(CBC_PKCS5P_PADDING);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec("0392039203920300".getBytes()));//解密密钥
            try {
                byte[] decryptBytes = cipher.doFinal(dataByte);//解密数据
                return new String(decryptBytes, "utf-8");
            } catch (Exception e) {
                System.out.println(e.toString());
                return null;
            }
        } catch (Exception e) {
            System.out.println(e.toString());
            return null;
        }

    }

    /**
     * Delegates to DatabaseContentCodec. A decode exception reporting database format 2 is
     * rethrown unchanged; any other decode error or exception is printed and yields null. The
     * rethrow compiles without a throws clause, so DatabaseContentDecodeException is unchecked.
     */
    public static String decryptDatabaseField(String data) {
        try {
            return DatabaseContentCodec.decodeDatabaseField(data);
        } catch (DatabaseContentDecodeException e) {
            if (e.getDbFormat() == 2) {
                throw e;
            }
            System.out.println(e.toString());
            return null;
        } catch (Exception e) {
            System.out.println(e.toString());
            return null;
        }
    }

    /**
     * Keyed with the same dash-stripped 16-character prefix as the AES key, and returns the
     * 32-byte MAC as 64 lowercase hex characters. Any failure, such as a short secret, gives an
     * empty string and therefore an empty x-c-sign.
     */
    private static String sha256Hmac(String sign, String secret) {
        try {
            String key = secret.replace("-", "").substring(0, 16);
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(key.getBytes(), "HmacSHA256");
            sha256_HMAC.init(secret_key);
            return byteArrayToHexString(sha256_HMAC.doFinal(sign.getBytes()));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Each byte is masked to 0..255 and padded to two digits, so 0x0a becomes 0a rather than a; a
     * null array gives an empty string.
     */
    private static String byteArrayToHexString(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; b != null && i < b.length; i++) {
            String stmp = Integer.toHexString(b[i] & 0xFF);
            if (stmp.length() == 1)
                sb.append('0');
            sb.append(stmp);
        }
        return sb.toString().toLowerCase();
    }

    /**
     * Puts the same client fields as getHeader into a CommonBean and returns its toString().
     * Unlike getHeader, it reads the user id and token from the static UserInfo.userInfo rather
     * than from a session snapshot, and sets each only when it is non-empty. It carries the same
     * version literal as x-c-version.
     */
    public static String getCommonJson() {
        CommonBean commonBean = new CommonBean();
        commonBean.setC_id(SystemUtils.getChannelId(BaseApplication.getInstance()));
        commonBean.setD_id(SystemUtils.getUniqueDeviceID());
        commonBean.setUtdid(UTDevice.getUtdid(BaseApplication.getInstance()));
        commonBean.setP("android");
        commonBean.setTimestemp(System.currentTimeMillis() + "");
        commonBean.setFrom("me.obnonia.rk");
        if (AppConfig.city != null) {
            commonBean.setLocation(AppConfig.city);
        }
        commonBean.setD_bd(SystemUtils.getBrand());
        commonBean.setD_ml(SystemUtils.getModel());
        if (UserInfo.userInfo.getOpenid() != null && UserInfo.userInfo.getOpenid().length() > 0) {
            commonBean.setU_id(UserInfo.userInfo.getOpenid());
        }
        if (UserInfo.userInfo.getToken() != null && UserInfo.userInfo.getToken().length() > 0) {
            commonBean.setToken(UserInfo.userInfo.getToken());
        }
        commonBean.setVer("1.7.4");

        return commonBean.toString();
    }

}
