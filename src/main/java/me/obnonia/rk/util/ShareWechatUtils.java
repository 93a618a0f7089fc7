/*
 * A JavaScript bridge for a WebView: each method marked @JavascriptInterface can be called by page
 * script to open routes, close or re-log the hosting screen, launch WeChat, start a WeChat or
 * Alipay payment, or share through the Umeng SDK. The sharing calls parse the page's JSON into
 * shared fields (type, title, desc, thumbs, imgUrl, linkUrl), and setNormalShare and the
 * share-board listener read those fields later, so each share uses whatever the most recent parse
 * stored. Many methods cast the context to Activity or WebActivity, so the bridge must be built
 * with such a screen for those calls to work.
 */
package me.obnonia.rk.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import me.obnonia.rk.alipay.AliPayTask;
import me.obnonia.rk.api.HttpRequest;
import me.obnonia.rk.baseapp.AppConfig;
import me.obnonia.rk.baseapp.UserInfo;
import me.obnonia.rk.ui.activity.LoginActivity_kt;
import me.obnonia.rk.ui.activity.RouterActivity;
import me.obnonia.rk.ui.activity.WebActivity;
import me.obnonia.rk.wxapi.WxPay;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareWechatUtils {

    /**
     * Host screen passed in by the constructor; several methods cast it to Activity or
     * WebActivity, which throws ClassCastException for any other Context.
     */
    private Context context;
    private UMImage image;
    private ArrayList<File> files = new ArrayList<>();
    /**
     * type through linkUrl are written by setNoBacShare or shareCard and read afterwards by
     * setNormalShare and shareBoardlistener; a later parse overwrites them.
     */
    private String type;
    private String title;
    private String desc;
    private String thumbs;
    private String imgUrl;
    private String linkUrl;
    /**
     * Rebuilt before each share so its toasts are tied to the current host activity.
     */
    private UMShareListener mShareListener;
    /**
     * Set only by shareCard; it falls back to "xdj" when the key is missing or null.
     */
    private String from;

    public ShareWechatUtils(Context context) {
        this.context = context;
    }

    /**
     * Passes the URL on unchecked, whereas redirect ignores null or empty URLs.
     */
    @JavascriptInterface
    public void newWeb(String url){
        RouterActivity.start(context,url);
    }

    /**
     * Hands HttpRequest's common JSON string back to the page script.
     */
    @JavascriptInterface
    public String toCommonJson(){
        return HttpRequest.getCommonJson();
    }

    /**
     * Closes the hosting Activity, which ends this page.
     */
    @JavascriptInterface
    public void finish(){
        ((Activity) context).finish();
    }

    /**
     * Delegates to WebActivity.loginOut, so it needs a WebActivity host.
     */
    @JavascriptInterface
    public void relogin(){
        ((WebActivity) context).loginOut();
    }

    @JavascriptInterface
    public void redirect(String url){
        // isBlank(String) rejects only null and "", so a whitespace-only URL is still routed.
        if(!StringUtils.isBlank(url)){
            RouterActivity.start(context,url);
        }
    }

    //嵌套有title
    @JavascriptInterface
    public void setNavigationBar(String title){
        // Outside a WebActivity the title is silently ignored rather than failing on a cast.
        if(context!=null){
            if(context instanceof WebActivity){
                ((WebActivity) context).setTitleDetail(title);
            }
        }
    }


    @JavascriptInterface
    public void wakeUpWeChat(){
        // Shows a toast instead of starting anything when WeChat is not installed.
        if(!SystemUtils.isWeChatAppInstalled(context)){
            Toast.makeText(context,"您尚未安装微信，建议您安装后再次发出申请",Toast.LENGTH_SHORT).show();
        }else {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            // Targets WeChat's launcher activity explicitly, so WeChat opens at its main screen.
            ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // NEW_TASK lets startActivity succeed even when the context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(cmp);
            context.startActivity(intent);
        }
    }

    @JavascriptInterface
    public void redirectLogin(String url){
        // If clearing the stored user info reports failure, the login screen is not opened.
        if(!UserInfo.clearUserInfo(context)){
            return;
        }
        // The page's url is passed through to the login screen.
        LoginActivity_kt.instance.start(context,url);
    }

    @JavascriptInterface
    public void saveImageToGallery(String url){
        ((WebActivity)context).setPermission(url);
    }

    /**
     * Expects JSON with "type": "weixin" also needs appId and payParams, "ali" needs payParams and
     * payTxId. A missing key throws JSONException, which is caught and printed, so no payment
     * starts; any other type is ignored.
     */
    @JavascriptInterface
    public void sendPay(String data) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(data);
            String type = jsonObject.getString("type");
            switch (type) {
                case "weixin":
                    //微信支付
                    IWXAPI api = WXAPIFactory.createWXAPI(context, null);
                    if (!api.isWXAppInstalled()) {
                        Toast.makeText(context, "您尚未安装微信，建议您安装后再次发出申请", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The appId from the page is stored globally before the WxPay object is built
                    // and asked to pay.
                    AppConfig.wechat = jsonObject.getString("appId");
                    WxPay wxPay = new WxPay(context);
                    wxPay.pay(jsonObject.getString("payParams"));
                    break;
                case "ali":
                    //支付宝支付
                    new AliPayTask((Activity) context,jsonObject.getString("payParams"),jsonObject.getString("payTxId"),"4").Execute();
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parsed with Gson and not guarded, so malformed JSON or a missing "platform" key throws back
     * to the caller. Unknown platform values do nothing.
     */
    @JavascriptInterface
    public void thirdPartySharing(String map){
        JsonParser jsonParser = new JsonParser();
        JsonObject jsonObject = (JsonObject) jsonParser.parse(map);
        String platform = jsonObject.get("platform").getAsString();
        switch (platform){
            case "wechatFriend":
                // The raw string is passed on and parsed a second time inside setNoBacShare.
                setNoBacShare(map,SHARE_MEDIA.WEIXIN);
                break;
            case "wechatCircleMult":
                // Moments multi-image sharing reads content.copyTxt and content.imagesUrl instead
                // of the title/link fields.
                JsonObject content = jsonObject.get("content").getAsJsonObject();
                String copyTxt = content.get("copyTxt").getAsString();
                JsonArray imagesUrl = content.get("imagesUrl").getAsJsonArray();
                shareCircleMult(copyTxt,imagesUrl);
                break;
            case "wechatCircleSingle":
                setNoBacShare(map,SHARE_MEDIA.WEIXIN_CIRCLE);
                break;
            case "weiboShare":
                setNoBacShare(map,SHARE_MEDIA.SINA);
                break;
            case "thirdPartyMask":
                shareCard(map);
                break;
        }
    }

    /**
     * Fills the shared fields from the JSON and shares straight to the given platform without
     * showing a board. Every content key read here must be present, since get() returns null and
     * getAsString then throws.
     */
    private void setNoBacShare(String map, SHARE_MEDIA platform) {
        JsonParser jsonParser = new JsonParser();
        JsonObject jsonObject = (JsonObject) jsonParser.parse(map);
        type = jsonObject.get("type").getAsString();
        JsonObject content = jsonObject.get("content").getAsJsonObject();
        title = content.get("title").getAsString();
        desc = content.get("desc").getAsString();
        thumbs = content.get("thumb").getAsString();
        imgUrl = content.get("imgUrl").getAsString();
        linkUrl = content.get("linkUrl").getAsString();
        //创建友盟分享监听器
        mShareListener = new CustomShareListener((Activity) context);
        //执行分享方法
        setNormalShare(platform);
    }

    /**
     * Puts copyTxt on the clipboard, then shares only the first image of imagesUrl to WeChat
     * Moments; an empty array makes get(0) throw.
     */
    private void shareCircleMult(String copyTxt, JsonArray imagesUrl) {
        if(!SystemUtils.isWeixinAvilible(context)){
            Toast.makeText(context,"检测到您尚未安装微信，请先安装微信",Toast.LENGTH_SHORT).show();
            return;
        }
        //获取系统剪切板
        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Label", copyTxt);
        cmb.setPrimaryClip(clip);
        mShareListener = new CustomShareListener((Activity) context);
        image = new UMImage(context,imagesUrl.get(0).getAsString());
        new ShareAction((Activity) context).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE).setCallback(mShareListener).withMedia(image).setCallback(mShareListener).share();

    }


    /**
     * Also callable directly from page script. It fills the shared fields, then builds a share
     * board from the "providers" array and opens it; the board's choice is handled later by
     * shareBoardlistener.
     */
    @JavascriptInterface
    public void shareCard(String map){
        JsonParser jsonParser = new JsonParser();
        JsonObject jsonObject = (JsonObject) jsonParser.parse(map);
        type = jsonObject.get("type").getAsString();
        JsonObject content = jsonObject.get("content").getAsJsonObject();
        JsonArray providers = jsonObject.get("providers").getAsJsonArray();
        title = content.get("title").getAsString();
        desc = content.get("desc").getAsString();
        thumbs = content.get("thumb").getAsString();
        imgUrl = content.get("imgUrl").getAsString();
        linkUrl = content.get("linkUrl").getAsString();
        try {
            // Uses org.json here because isNull is true both when "from" is absent and when it is
            // JSON null.
            JSONObject jsonObject1 = new JSONObject(map);
            if(!jsonObject1.isNull("from")){
                from = jsonObject.get("from").getAsString();
            }else{
                from = "xdj";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        //创建友盟分享监听器
        mShareListener = new CustomShareListener((Activity) context);
        //创建友盟分享工具对象
        ShareAction shareAction = new ShareAction((Activity) context);
        //创建平台ArrayList对象
        ArrayList<SHARE_MEDIA> plats = new ArrayList<>();
        //遍历 providers 拿到数组中的分享平台,将所有的平台添加到 plats 集合中
        for (int i = 0; i < providers.size(); i++) {
            // Maps provider names to native Umeng platforms. QQ, WeChat and QZone are added only
            // if that app is detected, weibo always, and "wechat" adds both chat and Moments; the
            // custom keys fall through here and become buttons in the next loop.
            switch (providers.get(i).getAsString()) {
                case "copyLink":
                    break;
                case "qq":
                    if(SystemUtils.isQQClientAvailable(context)){
                        plats.add(SHARE_MEDIA.QQ);
                    }
                    break;
                case "wechat":
                    if(SystemUtils.isWeixinAvilible(context)){
                        plats.add(SHARE_MEDIA.WEIXIN);
                        plats.add(SHARE_MEDIA.WEIXIN_CIRCLE);
                    }
                    break;
                case "weibo":
                    plats.add(SHARE_MEDIA.SINA);
                    break;
                case "qqZone":
                    if(SystemUtils.isQzoneAvailable(context)){
                        plats.add(SHARE_MEDIA.QZONE);
                    }
                    break;
                case "sms":
                    break;
                case "saveImage":
                    break;
                case "qrCode":
                    break;
                default:
                    break;
            }
        }
        //展示分享平台
        SHARE_MEDIA[] mediaList = new SHARE_MEDIA[plats.size()];
        shareAction.setDisplayList(plats.toArray(mediaList));
        // Adds custom buttons in the order they appear in providers; their keywords (sms,
        // copy_url, save_photo, qr_code) are the ones shareBoardlistener matches on.
        for (int i = 0; i < providers.size(); i++) {
            //短信
            if (providers.get(i).getAsString().equals("sms")) {
                shareAction.addButton("sms", "sms", "umeng_socialize_sms", "umeng_socialize_sms");
            }
            if (providers.get(i).getAsString().equals("copyLink")) {
                shareAction.addButton("copy_url", "copy_url", "umeng_socialize_copyurl", "umeng_socialize_copyurl");
            }
            if (providers.get(i).getAsString().equals("saveImage")) {
                shareAction.addButton("save_photo", "save_photo", "umeng_socialize_copy", "umeng_socialize_copy");
            }
            if (providers.get(i).getAsString().equals("qrCode")) {
                shareAction.addButton("二维码", "qr_code", "umeng_socialize_qrcode", "umeng_socialize_qrcode");
            }
        }
        //设置分享面板点击监听器并打开面板
        shareAction.setShareboardclickCallback(shareBoardlistener).open();

    }

    private void setNormalShare(SHARE_MEDIA platform) {
        // type "image" shares imgUrl as the image and as its own thumbnail; "link" shares linkUrl
        // as a web card with title, desc and thumbs as the thumbnail. Any other, empty or null
        // type shares nothing. mShareListener must already be set.
        if(!TextUtils.isEmpty(type) && type.equals("image")){
            image = new UMImage(context, imgUrl);//网络图片
            UMImage thumb =  new UMImage(context, imgUrl);//网络图片
            image.setThumb(thumb);
            new ShareAction((Activity) context).setPlatform(platform).setCallback(mShareListener).withMedia(image).setCallback(mShareListener).share();

        }else if(!TextUtils.isEmpty(type) && type.equals("link")){
            UMImage image = new UMImage(context, thumbs);//网络图片
            //分享链接
            UMWeb web = new UMWeb(linkUrl);
            web.setTitle(title);//标题
            web.setThumb(image);  //缩略图
            web.setDescription(desc);//描述
            new ShareAction((Activity) context).setPlatform(platform).setCallback(mShareListener).withMedia(web).share();
        }
    }

    /**
     * Hands the download to FileUtils on the UI thread, choosing the GIF or normal path by the
     * URL.
     */
    private void savePhoto(final String url) {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(FileUtils.isGif(url)){
                    FileUtils.setGif(url,context);
                }else{
                    FileUtils.setNormal(url,context);
                }
            }
        });

    }

    private ShareBoardlistener shareBoardlistener = new ShareBoardlistener() {
        @Override
        public void onclick(SnsPlatform snsPlatform, SHARE_MEDIA share_media) {
            // A null platform means a custom button was tapped, identified by its keyword; any
            // real platform shares the stored content via setNormalShare.
            if (share_media == null) {
                if(snsPlatform.mKeyword.equals("copy_url")){
                    Toast.makeText(context,"复制链接成功",Toast.LENGTH_SHORT).show();
                    //获取系统剪切板
                    ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboardManager.setText(linkUrl);
                }else if(snsPlatform.mKeyword.equals("save_photo")){
                    savePhoto(imgUrl);
                }else if(snsPlatform.mKeyword.equals("sms")){
                    // Title and link are joined with no separator, e.g. title "Sale" and linkUrl
                    // "u" give "Saleu".
                    String stringContent=title+linkUrl;
                    // An "smsto:" URI with no number opens the messaging app's composer with the
                    // body prefilled.
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
                    intent.putExtra("sms_body", stringContent);
                    context.startActivity(intent);
                }else if(snsPlatform.mKeyword.equals("qr_code")){

                }
                return;
            }
            setNormalShare(share_media);
        }
    };

    /**
     * Shows a toast on success, error or cancel. It holds the activity only weakly, so a pending
     * share callback does not keep a finished screen in memory.
     */
    private static class CustomShareListener implements UMShareListener {

        private WeakReference<Activity> mActivity;

        private CustomShareListener(Activity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void onStart(SHARE_MEDIA platform) {
        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            Toast.makeText(mActivity.get(), "分享成功啦", Toast.LENGTH_SHORT).show();

        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Toast.makeText(mActivity.get(), "分享失败啦", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(mActivity.get(), "分享取消啦", Toast.LENGTH_SHORT).show();
        }
    }

}
