/*
 * Builds and shows the app's modal dialogs (generic confirm, update with in-dialog APK download,
 * privacy-agreement prompt, watch-ad prompt, agreement browsing, home banner and equity card), and
 * holds helpers for sharing or saving a bitmap. Each public method inflates its own layout into a
 * new Dialog, wires button clicks so the dialog is dismissed before the caller's listener runs,
 * sizes the window, and shows it only while the host Activity is not finishing. Every method casts
 * the Context to Activity, so callers must pass an Activity or get a ClassCastException. The
 * privacy prompt shows default text first, then setAgreement may replace it once the config center
 * answers.
 */
package me.obnonia.rk.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.util.Locale;
import java.util.function.Consumer;

import me.obnonia.rk.R;
import me.obnonia.rk.baseapp.ConfigCenterManager;
import me.obnonia.rk.bean.MultiConfigBean;
import me.obnonia.rk.bean.oldbeans.BannerHomeBean;

public class DialogUtils {
    static Dialog dialog;
    /**
     * A blank title or content hides that TextView, and a blank left label hides the cancel
     * button, leaving a single-button dialog; the right label is always set. Only from == 5
     * changes layout, centring the content text. Touching outside does not close it, so the dialog
     * ends only through a button.
     */
    public static void customDialog(final Context context, String title, String content, String right, String left, final View.OnClickListener okListener, final View.OnClickListener noListener, int from) {

        Dialog mDialog = new Dialog(context, R.style.MyDialogStyle);
        View view = View.inflate(context, R.layout.dialog_normal, null);
        TextView cancel = view.findViewById(R.id.tv_cancel);
        TextView confirm = view.findViewById(R.id.tv_confirm);
        TextView titleTv = view.findViewById(R.id.tv_title);
        TextView contentTv = view.findViewById(R.id.tv_content);

        if (StringUtils.isBlank(title)) {
            titleTv.setVisibility(View.GONE);
        } else {
            titleTv.setText(title);
        }
        if (StringUtils.isBlank(content)) {
            contentTv.setVisibility(View.GONE);
        } else {
            contentTv.setText(content);
        }

        if (from == 5) {
            contentTv.setGravity(Gravity.CENTER);
        }

        confirm.setText(right);
        if (StringUtils.isBlank(left)) {
            cancel.setVisibility(View.GONE);
        } else {
            cancel.setText(left);
        }

        // Dismiss runs before the listener, so a listener that opens another dialog does not stack
        // on this one; a null listener just closes the dialog.
        cancel.setOnClickListener(v -> {
            mDialog.dismiss();
            if (noListener != null) {
                noListener.onClick(v);
            }
        });

        confirm.setOnClickListener(v -> {
            mDialog.dismiss();
            if (okListener != null) {
                okListener.onClick(v);
            }
        });
        mDialog.setContentView(view);
        mDialog.setCanceledOnTouchOutside(false);
        Window dialogWindow = mDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Width is 75% of the screen width, truncated to an int: a 1080 px screen gives 810 px, a
        // 1079 px screen gives 809 px.
        lp.width = (int) (DensityUtils.getScreenWidth(context) * 0.75f);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(lp);
        Activity activity = (Activity) context;
        if (!activity.isFinishing()) {
            mDialog.show();
        }
    }


    /**
     * With isForceUpdate the cancel button is hidden and every key, back included, is swallowed,
     * so the dialog can only be left by a completed download. A non-blank url downloads in place
     * and reports progress in the dialog; a blank url sends the user to the app market instead and
     * the dialog stays open.
     */
    public static void updateDialog(final Context context, boolean isForceUpdate, final View.OnClickListener noListener, String url, String version, String content) {

        Dialog mDialog = new Dialog(context, R.style.NormalDialogStyle);
        View view = View.inflate(context, R.layout.dialog_update, null);
        LinearLayout ll = view.findViewById(R.id.ll_update);
        TextView cancel = view.findViewById(R.id.tv_cancel);
        TextView confirm = view.findViewById(R.id.tv_update);
        TextView titleTv = view.findViewById(R.id.tv_title);
        TextView contentTv = view.findViewById(R.id.tv_content);
        TextView desc = view.findViewById(R.id.tv_desc);
        contentTv.setText(content);
        if (isForceUpdate) {
            cancel.setVisibility(View.GONE);
            // Returning true marks every key event as handled, which is what blocks the back key
            // from cancelling a forced update.
            mDialog.setOnKeyListener((dialog, keyCode, event) -> true);
            titleTv.setText("更新提示");
        } else {
            titleTv.setText("发现新版本");
        }
        cancel.setOnClickListener(v -> {
            // Dismissing after the Activity is destroyed is skipped; the listener still runs in
            // both cases.
            if (!((Activity) context).isDestroyed()) {
                mDialog.dismiss();
            }
            if (noListener != null) {
                noListener.onClick(v);
            }
        });

        confirm.setOnClickListener(v -> {
            if (!StringUtils.isBlank(url)) {
                // The button row is hidden while downloading so the user cannot start a second
                // download; onFail brings it back.
                ll.setVisibility(View.GONE);
                desc.setVisibility(View.VISIBLE);
                ApkDownloadTaskUtils apkDownloadTaskUtils = new ApkDownloadTaskUtils(url, "home");
                apkDownloadTaskUtils.setProgressListener(new ApkDownloadTaskUtils.ProgressListener() {
                    @Override
                    public void onFilePath(String path, String packageName) {

                    }

                    @Override
                    public void onProgress(int progress) {
                        // For example, version "3.2" and progress = 45 put "V3.2" and "45%" into the
                        // text. %% prints a literal percent sign.
                        desc.setText(
                                String.format(Locale.CHINA,"正在下载软考通V%s版本，当前下载进度%d%%",version,progress));
                    }

                    @Override
                    public void onFail() {
                        // The download thread has no Looper: the toast and the button row, shown
                        // again so the user can retry or close, go to the main thread.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            ll.setVisibility(View.VISIBLE);
                            desc.setVisibility(View.GONE);
                            Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
                        });
                    }

                    @Override
                    public void onSuccess(Intent intent) {
                        // The Intent comes from the download task and is started on the same
                        // Context; a forced-update dialog is left open here so the user cannot
                        // return to the app without updating.
                        context.startActivity(intent);
                        if (!isForceUpdate) {
                            if (!((Activity) context).isDestroyed()) {
                                mDialog.dismiss();
                            }
                        }
                    }
                });

                apkDownloadTaskUtils.execute();
            } else {
                SystemUtils.startAppMarket(context);
            }
        });
        mDialog.setContentView(view);
        mDialog.setCanceledOnTouchOutside(false);
        Window dialogWindow = mDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = (int) (DensityUtils.getScreenWidth(context) * 0.75f);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(lp);

        Activity activity = (Activity) context;
        if (!activity.isFinishing()) {
            mDialog.show();
        }
    }

    //用户隐私协议以及服务弹框
    public static void showStopTipDialog(Context context, View.OnClickListener okListener, View.OnClickListener noListener, ClickableSpan clickableSpan, ClickableSpan clickableSpanTwo) {
        // Unlike the other builders, the dialog is shown before its text is set; the title,
        // buttons and clickable content are filled in right after show() on the same call.
        Dialog mDialog = new Dialog(context, R.style.MyDialogStyle);
        View view = View.inflate(context, R.layout.dialog_tip_private_service, null);
        TextView cancel = view.findViewById(R.id.tv_cancel);
        TextView confirm = view.findViewById(R.id.tv_confirm);
        TextView titleTv = view.findViewById(R.id.tv_title);
        TextView contentTv = view.findViewById(R.id.tv_content);
        mDialog.setContentView(view);
        mDialog.setCanceledOnTouchOutside(false);
        Window dialogWindow = mDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = (int) (DensityUtils.getScreenWidth(context) * 0.75f);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(lp);
        Activity activity = (Activity) context;
        if (!activity.isFinishing()) {
            mDialog.show();
        }
        titleTv.setText("温馨提示");
        confirm.setText("同意");
        cancel.setText("不同意并退出");

        // The link spans use fixed character offsets into the text below: start = 119 + 3 * 2 =
        // 125, end = 128, end2 = 134, start2 = 135, end3 = 141. Any wording change before these
        // positions moves the text while the offsets stay put, so the offsets must be recomputed
        // with it.
        int start = 119 + ("软考通".length() * 2);
        int end = start + "软考通".length();
        int end2 = end + 6;
        int start2 = end + 7;
        int end3 = end + 13;

        // The two "\n" literals make a two-character gap here, the same as the "\n\n" that
        // setAgreement uses, so both builds keep matching offsets apart from the inserted config
        // text.
        SpannableString spannableString = new SpannableString("在使用软考通各项产品和服务前，请您务必仔细阅读并理解本协议政策，特别是粗体标识的条款，您应重点阅读，再充分理解并同意后开始使用。\n" +
                "\n" +
                "为更好地保障用户权益，我们将依据最新的监管要求对软考通的服务协议政策和隐私协议内容进行更新。\n" +
                "\n" +
                "请您仔细阅读以下协议：《软考通服务协议》、《隐私协议》");

        // The first ClickableSpan covers [start, end2) and the second [start2, end3), with one
        // character between them left unlinked; each range also gets a blue ForegroundColorSpan so
        // the links are visible.
        spannableString.setSpan(clickableSpan, start, end2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(clickableSpanTwo, start2, end3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#4185F6")), start, end2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#4185F6")), start2, end3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        contentTv.setText(spannableString);
        // LinkMovementMethod is needed for the ClickableSpans to receive taps; without it the
        // colored text looks like links but does nothing.
        contentTv.setMovementMethod(LinkMovementMethod.getInstance());

        // Runs after the default text is set, so if the config call returns null or never answers,
        // the default wording and links remain.
        setAgreement(activity, contentTv, clickableSpan, clickableSpanTwo);
        confirm.setOnClickListener(v -> {
            mDialog.dismiss();
            if (okListener != null) {
                okListener.onClick(v);
            }
        });

        cancel.setOnClickListener(v -> {
            mDialog.dismiss();
            if (noListener != null) {
                noListener.onClick(v);
            }
        });
    }

    //按配置中心返回的内容重新设置协议文本
    private static void setAgreement(Activity activity, TextView contentTv, ClickableSpan clickableSpan, ClickableSpan clickableSpanTwo) {

        // The same spans are rebuilt on new text rather than shifted, because the inserted
        // paragraph changes every later position.
        ConfigCenterManager.getInstance().getConfigCenter(activity, new Consumer<MultiConfigBean>() {
            @Override
            public void accept(MultiConfigBean multiConfigBean) {
                // A null result leaves the text already shown by showStopTipDialog untouched.
                if (multiConfigBean == null) {
                    return;
                }

                int start = 119 + ("软考通".length() * 2);
                // The config paragraph plus its trailing "\n\n" sits before both links, so every
                // offset moves by its length + 2: a 20-character paragraph puts start at 125 + 22
                // = 147, end at 150, end2 at 156, start2 at 157 and end3 at 163.
                start += multiConfigBean.firstInstallOpenWindowContent.length() + 2;
                int end = start + "软考通".length();
                int end2 = end + 6;
                int start2 = end + 7;
                int end3 = end + 13;
                SpannableString spannableString = new SpannableString("在使用软考通各项产品和服务前，请您务必仔细阅读并理解本协议政策，特别是粗体标识的条款，您应重点阅读，再充分理解并同意后开始使用。\n\n" +

                        multiConfigBean.firstInstallOpenWindowContent + "\n\n" +

                        "为更好地保障用户权益，我们将依据最新的监管要求对软考通的服务协议政策和隐私协议内容进行更新。\n\n" +

                        "请您仔细阅读以下协议：《软考通服务协议》、《隐私协议》");

                spannableString.setSpan(clickableSpan, start, end2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(clickableSpanTwo, start2, end3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#4185F6")), start, end2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#4185F6")), start2, end3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                contentTv.setText(spannableString);
                contentTv.setMovementMethod(LinkMovementMethod.getInstance());
            }
        });

    }

    /**
     * 看广告弹框
     */
    public static void showViewAdDialog(final Context context, final View.OnClickListener okListener, final View.OnClickListener noListener) {

        Dialog mDialog = new Dialog(context, R.style.MyDialogStyle);
        View view = View.inflate(context, R.layout.dialog_view_advert, null);
        View cancel = view.findViewById(R.id.tv_cancel);
        View confirm = view.findViewById(R.id.tv_confirm);

        cancel.setOnClickListener(v -> {
            mDialog.dismiss();
            if (noListener != null) {
                noListener.onClick(v);
            }
        });

        confirm.setOnClickListener(v -> {
            mDialog.dismiss();
            if (okListener != null) {
                okListener.onClick(v);
            }
        });

        // Clicks on the two buttons are consumed by their own listeners, so this root listener
        // only fires for taps elsewhere on the dialog's content.
        view.setOnClickListener(v -> mDialog.dismiss());

        mDialog.setContentView(view);
        mDialog.setCanceledOnTouchOutside(true);
        Window dialogWindow = mDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Unlike the other dialogs, both dimensions wrap the content, so the window takes the
        // layout's own size.
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(lp);
        Activity activity = (Activity) context;
        //防治当页面销毁时弹框任存在所引起的错误
        if (!activity.isFinishing()) {
            mDialog.show();
        }
    }

    /**
     * 分享
     */
    private static void setPermission(Context context, final Bitmap bitmap, String type) {
        // Passes straight through to setPic with the same type string.
        setPic(context, bitmap, type);
    }

    /**
     * 分享图片到朋友圈,微信好友等
     *
     * @param way     分享方式
     */
    private static void setPic(Context context, Bitmap bitmap, String way) {
        // way selects the target: "cir" and "fri" share to the WeChat moments and chat platforms,
        // "qqCir" and "qqFir" to Qzone and QQ, and "save" writes to the gallery. Any other string
        // does nothing, and a null way throws NullPointerException because equals is called on it.
        if (way.equals("cir")) {

            UMImage image = new UMImage(context, bitmap);
            // SCALE compression lets the share library shrink the image by scaling its size before
            // sending it.
            image.compressStyle = UMImage.CompressStyle.SCALE;//大小压缩

            new ShareAction((Activity) context).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                    .withMedia(image)
                    .share();

        } else if (way.equals("fri")) {
            UMImage image = new UMImage(context, bitmap);
            image.compressStyle = UMImage.CompressStyle.SCALE;//大小压缩

            new ShareAction((Activity) context).setPlatform(SHARE_MEDIA.WEIXIN)
                    .withMedia(image)
                    .share();
        } else if (way.equals("save")) {
            FileUtils.saveImageToGallery(context, bitmap);
        } else if (way.equals("qqCir")) {
            UMImage image = new UMImage(context, bitmap);
            image.compressStyle = UMImage.CompressStyle.SCALE;//大小压缩

            new ShareAction((Activity) context).setPlatform(SHARE_MEDIA.QZONE)
                    .withMedia(image)
                    .share();
        } else if (way.equals("qqFir")) {
            UMImage image = new UMImage(context, bitmap);
            image.compressStyle = UMImage.CompressStyle.SCALE;//大小压缩

            new ShareAction((Activity) context).setPlatform(SHARE_MEDIA.QQ)
                    .withMedia(image)
                    .share();
        }
    }

    /**
     * Renders a view through its drawing cache: the caching flag and cache background color are
     * saved, cleared for the capture, and restored afterwards, so the view's own settings are
     * unchanged once a bitmap is returned. Returns null when the cache cannot be built, for
     * example for a view that has not been laid out.
     */
    private static Bitmap getViewBitmap(View v) {

        v.clearFocus();
        v.setPressed(false);

        boolean willNotCache = v.willNotCacheDrawing();

        v.setWillNotCacheDrawing(false);

        int color = v.getDrawingCacheBackgroundColor();

        // A background color of 0 is transparent, so the capture carries no fill color behind the
        // view's own pixels.
        v.setDrawingCacheBackgroundColor(0);

        // A cache built earlier with a non-zero background is dropped so the next build uses the
        // transparent background.
        if (color != 0) {
            v.destroyDrawingCache();
        }
        v.buildDrawingCache();
        Bitmap cacheBitmap = v.getDrawingCache();
        if (cacheBitmap == null) {
            return null;
        }
        // The result is taken from the cache bitmap before destroyDrawingCache below releases the
        // cache, so the returned bitmap is independent of the view's cache.
        Bitmap bitmap = Bitmap.createBitmap(cacheBitmap);

        v.destroyDrawingCache();
        v.setWillNotCacheDrawing(willNotCache);
        v.setDrawingCacheBackgroundColor(color);
        return bitmap;
    }

    /**
     * 浏览协议弹框
     */
    public static void browseDialog(final Context context, final View.OnClickListener okListener, final View.OnClickListener noListener) {
        final Dialog mDialog = new Dialog(context, R.style.NormalDialogStyle);
        View view = View.inflate(context, R.layout.dialog_browse, null);
        TextView browseAgree = view.findViewById(R.id.tv_browse_agree);
        TextView browseExit = view.findViewById(R.id.tv_browse_exit);
        browseAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                if (okListener != null) {
                    okListener.onClick(v);
                }
            }
        });
        browseExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                if (noListener != null) {
                    noListener.onClick(v);
                }
            }
        });

        mDialog.setContentView(view);
        mDialog.setCanceledOnTouchOutside(false);
        Window dialogWindow = mDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Fixed at 300 dp converted to pixels, so the width is the same physical size on every
        // screen density.
        lp.width = DensityUtils.dip2px(context, 300);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(lp);
        Activity activity = (Activity) context;
        if (!activity.isFinishing()) {
            mDialog.show();
        }
    }


    /**
     * 首页广告彈框
     */
    public static void homeBannerDialog(final Context context, final View.OnClickListener okListener, final View.OnClickListener noListener, BannerHomeBean bean) {
        final Dialog mDialog = new Dialog(context, R.style.NormalDialogStyle);
        View view = View.inflate(context, R.layout.dialog_home_banner, null);
        ImageView closeImg = view.findViewById(R.id.iv_finish);
        ImageView contentImg = view.findViewById(R.id.iv_pic);
        GlideUtils.loadImageSize(context, bean.getScreenPicUrl(), contentImg);
        contentImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                if (okListener != null) {
                    okListener.onClick(v);
                }
            }
        });
        closeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                if (noListener != null) {
                    noListener.onClick(v);
                }
            }
        });

        mDialog.setContentView(view);
        mDialog.setCanceledOnTouchOutside(false);
        Window dialogWindow = mDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // 322 dp in pixels, so the banner keeps its physical width across densities.
        lp.width = DensityUtils.dip2px(context, 322);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(lp);
        Activity activity = (Activity) context;
        if (!activity.isFinishing()) {
            mDialog.show();
        }
    }

    /**
     * The price string is shown as given. The buy row dismisses and then runs noListener, while
     * the close icon only dismisses and calls nothing, so the caller learns of the buy tap only.
     */
    public static void showOnceEquityCard(final Context context, String price, final View.OnClickListener noListener) {
        final Dialog mDialog = new Dialog(context, R.style.NormalDialogStyle);
        View view = View.inflate(context, R.layout.dialog_show_once_equity_card, null);

        View closeView = view.findViewById(R.id.iv_finish);
        LinearLayout llBuyEquityCard = view.findViewById(R.id.ll_buy_equity_card);
        TextView tvPrice = view.findViewById(R.id.tvPrice);

        tvPrice.setText(price);

        llBuyEquityCard.setOnClickListener(v -> {
            mDialog.dismiss();
            if (noListener != null) {
                noListener.onClick(v);
            }
        });

        closeView.setOnClickListener(v -> mDialog.dismiss());
        mDialog.setContentView(view);
        mDialog.setCanceledOnTouchOutside(false);
        Window dialogWindow = mDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // 315 dp converted to pixels, the same density-independent sizing as the other fixed-width
        // dialogs.
        lp.width = DensityUtils.dip2px(context, 315f);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialogWindow.setAttributes(lp);
        Activity activity = (Activity) context;
        if (!activity.isFinishing()) {
            mDialog.show();
        }

    }

}
