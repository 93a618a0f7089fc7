/*
 * Hosts a web page whose address comes from an intent extra, and links it to native features:
 * calls into the page's JavaScript, a JavaScript interface, routing of custom URL schemes to other
 * apps, file and video upload, microphone grants and fullscreen video. initData reads the url and
 * calls initWeb, which sets up the WebView and attaches the two client classes; after that,
 * control arrives through their callbacks. Settings sent in by setTitleDetail fill backBtn,
 * needLogin, linkUrl and listenClickEvent, which later decide what back, home and the toolbar
 * corner do. A file chooser parks its callback in uploadMessage until onActivityResult answers and
 * clears it. A microphone request waits in pendingWebPermissionRequest until a runtime permission
 * outcome grants or denies it.
 */
package me.obnonia.rk.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.OnClick;

import com.donkingliang.imageselector.utils.ImageSelector;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quick.qt.spm.SpmAgent;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import me.obnonia.rk.R;
import me.obnonia.rk.base.BaseActivity;
import me.obnonia.rk.baseapp.AppConfig;
import me.obnonia.rk.baseapp.UserInfo;
import me.obnonia.rk.util.DialogUtils;
import me.obnonia.rk.util.FileUtils;
import me.obnonia.rk.util.GlideUtils;
import me.obnonia.rk.util.PermissionUtils;
import me.obnonia.rk.util.ShareWechatUtils;
import me.obnonia.rk.util.SharedPreferencesUtils;
import me.obnonia.rk.util.StringUtils;
import me.obnonia.rk.util.SystemUtils;
import me.obnonia.rk.widget.ScrollWebView;

public class WebActivity extends BaseActivity {

    /**
     * Request code passed to PermissionUtils for the camera permission asked before recording a
     * video for the page.
     */
    private final static int REQUEST_CODE = 1035;
    /**
     * Request code for the runtime microphone permission that backs a page's audio-capture
     * request.
     */
    private final static int REQUEST_CODE_AUDIO = 1036;
    /**
     * Request code under which the image selector's result comes back to onActivityResult.
     */
    public final static int TAKE_PHOTO = 11111;
    private String[] permissions = new String[]{
            Manifest.permission.CAMERA,
    };
    private String[] permission = new String[]{
    };
    private final String[] audioPermission = new String[]{
            Manifest.permission.RECORD_AUDIO,
    };
    /**
     * At most one page microphone request waiting for an answer; grantWebMic, denyWebMic and
     * onPermissionRequestCanceled each clear it, so a later call finds null and does nothing.
     */
    private PermissionRequest pendingWebPermissionRequest;
    /**
     * File chooser callback from the page, set by setPic or setVideo and set back to null once
     * answered, so each page request gets one answer.
     */
    private ValueCallback<Uri[]> uploadMessage;
    /**
     * url is read once from the intent in initData; linkUrl comes from the rightCorner settings
     * and is opened when the toolbar corner is tapped.
     */
    private String url, linkUrl;
    @BindView(R.id.webview)
    ScrollWebView webview;
    @BindView(R.id.swipeRefreshLayout)
    SwipeRefreshLayout swipeRefreshLayout;
    @BindView(R.id.toolbar_subtitle)
    TextView toolbarSubtitle;
    @BindView(R.id.toolbar_subtitle_img)
    ImageView toolbarSubtitleImg;


    MyX5WebChromeClient webChromeClient;
    //视频全屏参数
    protected static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    /**
     * customView is non-null exactly while a page video is shown fullscreen; showCustomView and
     * hideCustomViews both test it.
     */
    private View customView;
    private FullscreenHolder fullscreenContainer;
    /**
     * Kept so hideCustomViews can tell the WebView that the fullscreen view is gone.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;
    private String titles;
    public static final int VIDEO = 6782;
    /**
     * Fallback result for a recording that returns no intent, and the file passed to the media
     * scanner in updatePhotos.
     */
    private Uri imageUri;
    /**
     * When true, back and home are handed to the page through sendBackEvent, and the WebView
     * history is left alone.
     */
    private boolean backBtn;

    /**
     * Opens this screen for the given address, stored under the Url extra key that initData reads
     * back.
     */
    public static void start(Context context, String url) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra(Url, url);
        context.startActivity(intent);
    }

    public static final String Url = "url";

    /**
     * PermissionUtils gets the result before the base class; the listeners passed to its
     * requestPermissions calls here are how this class learns the microphone and camera outcomes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Only audio capture is ever granted. A request with no audio resource is denied at once; one
     * asking for video and audio gets audio alone from grantWebMic.
     */
    private void handleWebMicPermission(PermissionRequest permissionRequest) {
        boolean needMic = false;
        String[] resources = permissionRequest.getResources();
        if (resources != null) {
            for (String resource : resources) {
                if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                    needMic = true;
                    break;
                }
            }
        }
        if (!needMic) {
            permissionRequest.deny();
            return;
        }
        // Stored before any branch because grantWebMic and denyWebMic read the field rather than
        // take a parameter.
        pendingWebPermissionRequest = permissionRequest;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            grantWebMic();
            return;
        }
        // Agreeing starts the runtime request, whose listener grants or denies; refusing denies
        // the page request at once.
        DialogUtils.customDialog(this, "使用麦克风权限", "软考通需要申请“麦克风”权限，用于在线客服的语音输入功能，方便您通过语音向客服描述问题。若拒绝，仅影响语音咨询，不影响文字咨询等其他功能。",
                "同意", "拒绝", v -> {
                    PermissionUtils.requestPermissions(this, REQUEST_CODE_AUDIO, audioPermission,
                            new PermissionUtils.OnPermissionListener() {
                                @Override
                                public void onPermissionGranted() {
                                    grantWebMic();
                                }

                                @Override
                                public void onPermissionDenied() {
                                    denyWebMic();
                                }
                            });
                }, v -> denyWebMic(), 5);
    }

    /**
     * Grants just the audio resource. A failing grant is caught and printed, and the field is
     * cleared either way, so a second call does nothing.
     */
    private void grantWebMic() {
        PermissionRequest request = pendingWebPermissionRequest;
        if (request != null) {
            try {
                request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
            } catch (Exception e) {
                e.printStackTrace();
            }
            pendingWebPermissionRequest = null;
        }
    }

    /**
     * The null check makes repeated or late calls harmless, for example after a cancel has already
     * cleared the field.
     */
    private void denyWebMic() {
        PermissionRequest request = pendingWebPermissionRequest;
        if (request != null) {
            request.deny();
            pendingWebPermissionRequest = null;
        }
    }

    @Override
    protected void initData() {
        // Must come before initWeb, which loads this address.
        url = getIntent().getStringExtra(Url);
        initWeb();
        swipeRefreshLayout.setOnRefreshListener(() -> {
            webview.reload();
        });
        // On a "pay_status" event, the payload must be a String; after a one-second delay it is
        // spliced between single quotes, so "ok" becomes javascript:sendPayResult('ok').
        mRxManager.on("pay_status", new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                webview.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // onDestroy sets webview to null, and this delayed task can run after
                        // that.
                        if (webview != null) {
                            String s = "javascript:sendPayResult('" + (String) o + "')";
                            webview.loadUrl(s);
                        }
                    }
                }, 1000);
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_web;
    }


    /**
     * Set from rightCorner.needLogin; while true, tapping the corner opens login and nothing else.
     */
    private boolean needLogin;

    /**
     * The text and the icon of the corner share one handler. Without needLogin, one tap can both
     * send sendBackEvent('rightClick') to the page and open linkUrl.
     */
    @OnClick({R.id.toolbar_subtitle, R.id.toolbar_subtitle_img})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.toolbar_subtitle_img:
            case R.id.toolbar_subtitle:
                if (needLogin) {
                    LoginActivity_kt.instance.start(this);
                } else {
                    if (listenClickEvent) {
                        webview.loadUrl("javascript:sendBackEvent('rightClick')");
                    }
                    if (!StringUtils.isBlank(linkUrl)) {
                        RouterActivity.start(this, linkUrl);
                    }
                }
                break;
        }
    }

    private void setStatusBarVisibility(boolean visible) {
        // setFlags changes only the FLAG_FULLSCREEN bit given as the mask: 0 clears it and shows
        // the status bar, FLAG_FULLSCREEN sets it and hides the bar.
        int flag = visible ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setFlags(flag,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * 视频播放全屏
     **/
    private void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // if a view already exists then immediately terminate the new one
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        getWindow().getDecorView();

        // The decor view is taken as a FrameLayout so the holder can be laid over the whole
        // window, WebView included.
        FrameLayout decor = (FrameLayout) getWindow().getDecorView();
        // The holder paints black and swallows touches the video view leaves unhandled, so they
        // never reach the page beneath.
        fullscreenContainer = new FullscreenHolder(this);
        fullscreenContainer.addView(view, COVER_SCREEN_PARAMS);
        decor.addView(fullscreenContainer, COVER_SCREEN_PARAMS);
        // From here customView marks fullscreen as active until hideCustomViews clears it.
        customView = view;
        setStatusBarVisibility(false);
        customViewCallback = callback;
    }


    /**
     * 全屏容器界面
     */
    public static class FullscreenHolder extends FrameLayout {

        /**
         * The black background fills any space the video view leaves uncovered.
         */
        public FullscreenHolder(Context ctx) {
            super(ctx);
            setBackgroundColor(ctx.getResources().getColor(android.R.color.black));
        }

        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            // Returning true consumes every touch that reaches the holder itself.
            return true;
        }
    }

    /**
     * 视频播放退出全屏
     **/
    private void hideCustomViews() {
        // Returns early when no fullscreen view is shown, so a hide without a show changes
        // nothing.
        if (customView == null) {
            return;
        }
        setStatusBarVisibility(true);

        FrameLayout decor = (FrameLayout) getWindow().getDecorView();
        decor.removeView(fullscreenContainer);

        fullscreenContainer = null;
        customView = null;
        // The WebView is told only after the holder is out of the decor view and the state fields
        // are cleared.
        customViewCallback.onCustomViewHidden();
        webview.setVisibility(View.VISIBLE);
    }

    /**
     * The picture comes back under TAKE_PHOTO, and onActivityResult answers the stored callback
     * with it.
     */
    private void setPic(ValueCallback<Uri[]> uploadMessage) {
        this.uploadMessage = uploadMessage;
        // 调用android的摄像头，选择照片
        ImageSelector.builder()
                .useCamera(true) // 设置是否使用拍照
                .setSingle(true)  //设置是否单选
                .canPreview(true) //是否可以预览
                .start(this, TAKE_PHOTO); // 打开相册
    }

    private void setVideo(ValueCallback<Uri[]> uploadMessage) {
        this.uploadMessage = uploadMessage;
        Intent camera = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // EXTRA_DURATION_LIMIT is given in seconds, so recordings stop at ten seconds.
        camera.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
        // resolveActivity checks first, so startActivityForResult is never called without an app
        // to handle the intent.
        if (camera.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(camera, VIDEO);
        } else {
            // No app can record: the page's chooser is answered with nothing.
            uploadMessage.onReceiveValue(null);
            // Cleared so the next activity result cannot answer a callback that was already
            // answered.
            this.uploadMessage = null;
        }
    }

    private void initWeb() {

        // Paired with SpmAgent.detach in onDestroy.
        SpmAgent.attach(webview);
        webview.getSettings().setDomStorageEnabled(true);
        webview.loadUrl(url);
        // Pages reach this object as shareWechatUtils. JavaScript itself is switched on in
        // onResume and off in onStop, not here.
        webview.addJavascriptInterface(new ShareWechatUtils(this), "shareWechatUtils");
        webChromeClient = new MyX5WebChromeClient();
        webview.setWebChromeClient(webChromeClient);
        webview.setWebViewClient(new MyX5WebViewClient());
        webview.getSettings().setUseWideViewPort(true);//将图片调整到适合webview的大小
        webview.getSettings().setLoadWithOverviewMode(true);// 缩放至屏幕的大小
        // Plain http sub-resources on an https page are blocked.
        webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // Pull-to-refresh only works at the very top. Reaching the top applies isRefresh, not the
        // value last set by enablePullToRefresh; scrolling down always turns it off.
        webview.setOnScrollListener(scrollTop -> {
            if (scrollTop == 0) {
                swipeRefreshLayout.setEnabled(isRefresh);
            } else {
                swipeRefreshLayout.setEnabled(false);
            }
        });
    }

    /**
     * Home is handled like back: with backBtn it goes to the page, otherwise history back, or
     * finish with RESULT_OK when there is no history. Only home returns true here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                if (backBtn) {
                    // Posted to the WebView's queue rather than run at once, unlike the same call
                    // in onBackPressed.
                    webview.post(new Runnable() {
                        @Override
                        public void run() {
                            webview.loadUrl("javascript:sendBackEvent()");
                        }
                    });
                } else {
                    if (webview.canGoBack()) {
                        webview.goBack();
                    } else {
                        setResult(RESULT_OK);
                        finish();
                    }
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Value pull-to-refresh returns to when the page is scrolled back to the top.
     */
    boolean isRefresh;
    /**
     * Set from rightCorner.listenClickEvent; when true, corner taps are also sent to the page.
     */
    boolean listenClickEvent;


    @Override
    public void onBackPressed() {
        // With backBtn set, the page alone decides what back does; the activity never finishes
        // here.
        if (backBtn) {
            webview.loadUrl("javascript:sendBackEvent()");
            return;
        }
        if (webview.canGoBack()) {
            webview.goBack();
        } else {
            // RESULT_OK is set whenever the screen closes because there is no more history.
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onDestroy sets webview to null, so each lifecycle use checks it.
        if (webview != null) {
            webview.getSettings().setJavaScriptEnabled(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (webview != null) {
            // Scripts stop while the screen is not visible and start again in onResume.
            webview.getSettings().setJavaScriptEnabled(false);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            SpmAgent.detach();
            // The WebView is taken out of its parent before destroy. Setting it to null afterward
            // lets delayed tasks and lifecycle methods see that it is gone.
            ViewGroup parent = (ViewGroup) webview.getParent();
            if (parent != null) {
                parent.removeView(webview);
            }
            webview.removeAllViews();
            webview.destroy();
            webview = null;
        } catch (Exception e) {
            Log.e("X5WebViewActivity", e.getMessage());
        }
        super.onDestroy();
    }

    /**
     * Routes fullscreen video, titles, page permission requests and file choosers from the WebView
     * to this activity's methods.
     */
    public class MyX5WebChromeClient extends WebChromeClient {

        /**
         * Landscape is requested even when showCustomView turns the new view away because one is
         * already shown.
         */
        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            // 全屏显示H5视频
            showCustomView(view, callback);
            //强制横屏播放
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        /**
         * Undoes onShowCustomView by restoring the view tree and requesting portrait.
         */
        @Override
        public void onHideCustomView() {
            // 退出全屏播放
            hideCustomViews();
            //退出切换为竖屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }


        @Override
        public void onReceivedTitle(WebView webView, String title) {
            // The page title is kept in titles and shown in the toolbar through initToolBar.
            super.onReceivedTitle(webView, title);
            titles = title;
            initToolBar(title, true);
        }

        @Override
        public void onPermissionRequest(final PermissionRequest permissionRequest) {
            // Run on the UI thread because handling may show a dialog and touches
            // pendingWebPermissionRequest.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleWebMicPermission(permissionRequest);
                }
            });

        }

        @Override
        public void onPermissionRequestCanceled(PermissionRequest permissionRequest) {
            // Only clears the field when it holds this same request, so a newer waiting request is
            // kept. A dialog still open then finds null and its answer does nothing.
            if (pendingWebPermissionRequest == permissionRequest) {
                pendingWebPermissionRequest = null;
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            openFileChooserImplForAndroid5(filePathCallback, fileChooserParams);
            // Returning true means this class now owns the callback and must answer it once.
            return true;
        }

        private void openFileChooserImplForAndroid5(ValueCallback<Uri[]> uploadMsg, FileChooserParams fileChooserParams) {
            if (Arrays.asList(fileChooserParams.getAcceptTypes()).contains("video/*")) {//是视频
                if (ActivityCompat.checkSelfPermission(WebActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    setVideo(uploadMsg);
                } else {
                    // camera_sp in the "permission" preferences records that the camera prompt has
                    // been shown once before.
                    SharedPreferencesUtils sharedPreferencesUtils = new SharedPreferencesUtils(WebActivity.this, "permission");
                    boolean aBoolean = sharedPreferencesUtils.getBoolean("camera_sp", false);
                    if (aBoolean) {
                        // Later attempts only point to the app settings and answer the page with
                        // null at once, whatever the user picks.
                        DialogUtils.customDialog(WebActivity.this, "权限申请", "为保证你正常使用拍照、录制视频等功能，请前往应用权限设置开启相机权限", "前往设置",
                                "取消", v -> SystemUtils.toSelfSetting(WebActivity.this), null, 5);
                        uploadMsg.onReceiveValue(null);
                    } else {
                        // The flag is set before the dialog, so even a refusal here sends the next
                        // attempt to the settings route.
                        sharedPreferencesUtils.put("camera_sp", true);
                        DialogUtils.customDialog(WebActivity.this, "“计算机二级宝典”想访问您的相机？", "方便您提供所需的资料", "同意",
                                "拒绝", v -> PermissionUtils.requestPermissions(WebActivity.this, REQUEST_CODE, permissions,
                                        new PermissionUtils.OnPermissionListener() {
                                            @Override
                                            public void onPermissionGranted() {
                                                setVideo(uploadMsg);
                                            }

                                            @Override
                                            public void onPermissionDenied() {
                                                uploadMsg.onReceiveValue(null);
                                            }
                                        }), v -> uploadMsg.onReceiveValue(null), 5);
                    }


                }
            } else {//是图片 或者 两个都是
                setPic(uploadMsg);
            }
        }
    }


    /**
     * Answers the stored callback with the returned data URI, or with an empty array when the
     * result was cancelled or had no data, then clears it. With no callback stored it returns at
     * once.
     */
    public void uploadMessageForAndroid5(Intent intent, int resultCode) {
        Uri results = null;
        if (uploadMessage == null) {
            return;
        }

        // 小图 点取消的时候data为null
        if (resultCode == Activity.RESULT_OK && null != intent) {
            results = intent.getData();

        }
        if (results != null) {
            uploadMessage.onReceiveValue(new Uri[]{results});
        } else {
            uploadMessage.onReceiveValue(new Uri[]{});
        }
        uploadMessage = null;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Codes 1 and 2 go through uploadMessageForAndroid5; TAKE_PHOTO and VIDEO are answered
        // inline.
        if (requestCode == 1 || requestCode == 2) {
            uploadMessageForAndroid5(intent, resultCode);
        } else if (requestCode == TAKE_PHOTO) {
            if (Activity.RESULT_OK == resultCode) {
                if (intent != null) {
                    // The selector puts its paths under "select_result"; it was started with
                    // setSingle(true), so the first entry is the chosen image.
                    ArrayList<String> imagesList = intent.getStringArrayListExtra("select_result");
                    //拿到额图片的路径
                    Uri uri = Uri.fromFile(new File(imagesList.get(0)));

                    if (uri != null) {
                        uploadMessage.onReceiveValue(new Uri[]{uri});
                    } else {
                        uploadMessage.onReceiveValue(null);
                    }
                }
            } else {
                uploadMessage.onReceiveValue(null);
            }
            // Cleared in every TAKE_PHOTO case so the callback cannot be answered twice.
            uploadMessage = null;
        } else if (requestCode == VIDEO) {
            if (Activity.RESULT_OK == resultCode) {  //录制成功
                // A recording can come back with no intent; then imageUri, or null when it is
                // unset, goes to the page.
                if (intent != null) {
                    Uri uri = intent.getData();
                    if (uri != null) {
                        uploadMessage.onReceiveValue(new Uri[]{uri});
                    } else {
                        uploadMessage.onReceiveValue(null);
                    }
                } else {
                    uploadMessage.onReceiveValue(imageUri != null ? new Uri[]{imageUri} : null);
                }
            } else {
                uploadMessage.onReceiveValue(null);
            }
            // Cleared in every VIDEO case, like the TAKE_PHOTO branch.
            uploadMessage = null;
        }
    }

    /**
     * Asks the media scanner to index the file at imageUri so gallery apps can list it.
     */
    private void updatePhotos() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(imageUri);
        sendBroadcast(mediaScanIntent);
    }


    /**
     * Applies page settings from a JSON object in which every key is optional. For example,
     * {"showNavigationBar":false,"rightCorner":{"text":"Share","linkUrl":"x","listenClickEvent":true}}
     * hides the toolbar, shows "Share" in the corner and makes taps both notify the page and open
     * x. Input that is not a JSON object fails the cast.
     */
    public void setTitleDetail(String jsonToolbar) {
        JsonParser parser = new JsonParser();
        JsonObject jsonObject = (JsonObject) parser.parse(jsonToolbar);
        if (jsonObject.get("listenBackEvent") != null) {
            // listenBackEvent must be an object with a boolean backBtn; a missing backBtn fails
            // here.
            backBtn = jsonObject.get("listenBackEvent").getAsJsonObject().get("backBtn").getAsBoolean();
        }
        if (jsonObject.get("showNavigationBar") != null) {
            isShowBar(jsonObject.get("showNavigationBar").getAsBoolean());
        }
        if (jsonObject.get("enablePullToRefresh") != null) {
            enablePullToRefresh(jsonObject.get("enablePullToRefresh").getAsBoolean());
        }
        if (jsonObject.get("rightCorner") != null) {
            JsonObject rightCorner = jsonObject.get("rightCorner").getAsJsonObject();
            // When text is present it wins and icon is ignored; view changes are posted to the
            // main thread, so the caller need not be on it.
            if (rightCorner.get("text") != null) {
                runOnUiThread(() -> {
                    toolbarSubtitleImg.setVisibility(View.GONE);
                    toolbarSubtitle.setVisibility(View.VISIBLE);
                    toolbarSubtitle.setText(rightCorner.get("text").getAsString());
                });
            } else if (rightCorner.get("icon") != null) {
                runOnUiThread(() -> {
                    toolbarSubtitleImg.setVisibility(View.VISIBLE);
                    toolbarSubtitle.setVisibility(View.GONE);
                    GlideUtils.loadImage(this, rightCorner.get("icon").getAsString(), toolbarSubtitleImg);
                });
            }
            // linkUrl, needLogin and listenClickEvent are read whether or not text or icon were
            // given; keys that are left out keep their earlier values.
            if (rightCorner.get("linkUrl") != null) {
                linkUrl = rightCorner.get("linkUrl").getAsString();
            }
            if (rightCorner.get("needLogin") != null) {
                needLogin = rightCorner.get("needLogin").getAsBoolean();
            }
            if (rightCorner.get("listenClickEvent") != null) {
                listenClickEvent = rightCorner.get("listenClickEvent").getAsBoolean();
            }
        }
    }

    private void isShowBar(boolean isShow) {
        // Posted to the toolbar so the change runs on the main thread.
        getToolbar().post(() -> {
            if (isShow) {
                getToolbar().setVisibility(View.VISIBLE);
            } else {
                getToolbar().setVisibility(View.GONE);
            }
        });
    }

    private void enablePullToRefresh(boolean enablePullToRefresh) {
        // Takes effect now but is replaced by isRefresh the next time the page scrolls back to the
        // top.
        swipeRefreshLayout.post(() -> swipeRefreshLayout.setEnabled(enablePullToRefresh));
    }

    /**
     * Nothing happens unless clearUserInfo reports success; then web storage for all origins is
     * deleted and the main and login screens are started, in that order.
     */
    public void loginOut() {
        boolean isClear = UserInfo.clearUserInfo(this);
        if (!isClear) return;
        WebStorage.getInstance().deleteAllData();
        MainActivity.start(this);
        LoginActivity_kt.instance.start(this);
    }

    /**
     * Keeps custom URL schemes out of the WebView by handing them to other apps or screens; all
     * other addresses load as usual.
     */
    private class MyX5WebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            // Every matched scheme below returns true, so the WebView never tries to load it, even
            // when no app was started.
            if (request.getUrl().toString().startsWith("weixin:")) {
                IWXAPI iwxapi = WXAPIFactory
                        .createWXAPI(WebActivity.this, null);

                // The check goes through the IWXAPI library; when it reports no app, a toast is
                // shown and the link is dropped.
                if (iwxapi.isWXAppInstalled()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                    startActivity(intent);
                } else {
                    Toast.makeText(WebActivity.this,
                            "您尚未安装微信，建议您安装后重试", Toast.LENGTH_SHORT).show();

                }
                return true;
            } else if (request.getUrl().toString().startsWith("alipay:") ||
                    request.getUrl().toString().startsWith("alipays:")) {
                startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
                return true;
            } else if (request.getUrl().toString().startsWith("tel:")) {
                // ACTION_DIAL only fills in the dialer, so no call permission is needed.
                Intent intent = new Intent("android.intent.action.DIAL", request.getUrl());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return true;
            } else if (request.getUrl().toString().startsWith("mqqwpa:")) {
                // When the client check fails, the link is consumed without any message.
                if (SystemUtils.isQQClientAvailable(WebActivity.this)) {
                    WebActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
                }
                return true;
            } else if (request.getUrl().toString().startsWith("computerrank:")) {
                // The whole URL, scheme included, is handed to RouterActivity.
                RouterActivity.start(WebActivity.this, request.getUrl().toString());
                return true;
            } else if (request.getUrl().toString().startsWith("bilibili:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(request.getUrl().toString().trim()));
                // If no app handles the scheme, a chooser for the public website opens instead.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Intent playStore = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.bilibili.com/"));
                    startActivity(Intent.createChooser(playStore, "请选择一个应用来打开视频"));
                }
                return true;
            }
            return super.shouldOverrideUrlLoading(webView, request);
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            // Stops the spinner started by pull-to-refresh.
            swipeRefreshLayout.setRefreshing(false);
            if (!UserInfo.isLogin(WebActivity.this)) return;
            boolean user_IsPay = AppConfig.USER_ISPAY;
            // Writes the flag as a string, so a false AppConfig.USER_ISPAY stores 'false' under
            // user_isPay in the page's localStorage; nothing is written for logged-out users.
            webview.evaluateJavascript("window.localStorage.setItem('user_isPay','" + user_IsPay + "');", null);
        }
    }

    /**
     * Hands the address straight to savePhoto.
     */
    public void setPermission(String url) {
        savePhoto(url);
    }

    private void savePhoto(String url) {

        // Saving runs on the UI thread, and FileUtils.isGif picks between the GIF and normal save
        // routines.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (FileUtils.isGif(url)) {
                    FileUtils.setGif(url, WebActivity.this);
                } else {
                    FileUtils.setNormal(url, WebActivity.this);
                }
            }
        });
    }

}
