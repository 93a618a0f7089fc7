/*
 * Shows a first-run consent screen whose text links to the privacy policy and the user agreement,
 * and records whether the user accepted or chose browse mode. initData builds the consent text,
 * opens the preference stores and reads the launch extras. It then skips straight ahead when
 * consent was already stored, or when browse mode is on and the isBrowsing extra was not passed.
 * Either way, routing goes to the main screen when a last discipline is saved, or to discipline
 * selection otherwise, and this activity then finishes. The consent text is rebuilt once the
 * config center returns a non-null bean, which adds one item to its body.
 */
package me.obnonia.rk.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import me.obnonia.rk.R;
import me.obnonia.rk.base.BaseActivity;
import me.obnonia.rk.baseapp.AppConfig;
import me.obnonia.rk.baseapp.ConfigCenterManager;
import me.obnonia.rk.bean.MultiConfigBean;
import me.obnonia.rk.util.ClickUtils;
import me.obnonia.rk.util.DialogUtils;
import me.obnonia.rk.util.SharedPreferencesUtils;
import me.obnonia.rk.util.SpStore;
import me.obnonia.rk.util.StringUtils;

public class WelcomeActivity extends BaseActivity {

    /**
     * Bound by ButterKnife to the same ids handled in onViewClicked; the agreement view hosts the
     * spannable consent text.
     */
    @BindView(R.id.tv_next)
    TextView tvNext;
    @BindView(R.id.agreement)
    TextView agreement;

    /**
     * spWelcome keeps "agree" (1 after accepting, 0 after choosing browse mode) and spBrowse keeps
     * "isBrowse"; both are written only from onViewClicked and are created in initData, so clicks
     * depend on initData having run first.
     */
    SharedPreferencesUtils spWelcome, sp, spBrowse;
    /**
     * Read from the launch intent; defaults to false when the extra is absent, as with the plain
     * start(Context) overload.
     */
    private boolean isBrowsing = false;
    /**
     * Launch extra; only the value 1 makes the accept paths also open the login screen.
     */
    private int isLogining = 0;
    /**
     * Stays null until the config center delivers a non-null bean, and while null the consent body
     * has two items instead of three.
     */
    private MultiConfigBean mMultiConfigBean;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_welcome;
    }

    @Override
    protected void initData() {
        // A null bean is ignored, so the default text from the call at 57 stays in place. A
        // non-null bean is kept and the text is rebuilt to include its extra item.
        ConfigCenterManager.getInstance().getConfigCenter(this, multiConfigBean -> {
            if (multiConfigBean == null) {
                return;
            }
            mMultiConfigBean = multiConfigBean;
            setAgreement();
        });
        // Renders the text without waiting for the callback, so the screen never shows an empty
        // agreement view.
        setAgreement();
        spWelcome = new SharedPreferencesUtils(this, "welcome");
        sp = new SharedPreferencesUtils(this, "select_type_new20261031");
        spBrowse = new SharedPreferencesUtils(this, "browseMode");
        isBrowsing = getIntent().getBooleanExtra("isBrowsing", false);
        isLogining = getIntent().getIntExtra("isLogining", 0);
        // Leaves this screen at once when consent was stored earlier, or when browse mode is on
        // and the caller did not set isBrowsing. Passing isBrowsing=true is the way to show the
        // screen again to a browsing user.
        if (spWelcome.getInt("agree") > 0 || (AppConfig.isBrowseMode(this) && !isBrowsing)) {
            // Same routing as goNextHandler: a non-blank saved discipline opens the main screen
            // with "splash", and a blank or missing one opens discipline selection.
            String discipline = SpStore.INSTANCE.getLastDiscipline(this).getString("localDiscipline", "");
            if (!StringUtils.isBlank(discipline)) {
                MainActivity.start(this, "splash");
            } else {
                SelectDisciplineActivity.instance.start(this);
            }
            // Finishing here means back navigation from the next screen does not return to the
            // consent screen.
            finish();
        }
    }

    /**
     * Puts the privacy-policy and user-agreement links on the two titles. The link movement method
     * is what lets the TextView pass taps to the ClickableSpans; without it the links would not
     * respond.
     */
    private void setAgreement() {
        agreement.setText(getClickableSpan(view -> RouterActivity.start(this, AppConfig.USER_PRIVACY),
                view -> RouterActivity.start(this, AppConfig.USER_SERVER)));
        agreement.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Opens the screen with no extras, so isBrowsing is false and isLogining is 0.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, WelcomeActivity.class));
    }

    /**
     * isBrowsing=true keeps the screen open even when browse mode is already on, instead of
     * skipping ahead in initData.
     */
    public static void start(Context context, boolean isBrowsing) {
        Intent intent = new Intent(context, WelcomeActivity.class);
        intent.putExtra("isBrowsing", isBrowsing);
        context.startActivity(intent);
    }

    /**
     * With isLogining=1, accepting also opens the login screen after routing.
     */
    public static void start(Context context, int isLogining) {
        Intent intent = new Intent(context, WelcomeActivity.class);
        intent.putExtra("isLogining", isLogining);
        context.startActivity(intent);
    }

    /**
     * Both buttons end by routing onward and finishing. Accept stores agree=1 and isBrowse=false;
     * refuse first shows a dialog.
     */
    @OnClick({R.id.tv_next, R.id.tv_refuse})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.tv_next:
                spWelcome.put("agree", 1);
                spBrowse.put("isBrowse", false);
                // The login screen is started after the routing target, so it is launched last and
                // opens over it.
                goNextHandler();
                if (isLogining == 1) {
                    LoginActivity_kt.instance.start(this);
                }
                finish();
                break;
            case R.id.tv_refuse:
                // The fast-double-click guard stops repeated taps from stacking several dialogs.
                if (!ClickUtils.isFastDoubleClick()) {
                    // The first listener does exactly what accept does, including the login step
                    // when isLogining is 1.
                    DialogUtils.browseDialog(this, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            spBrowse.put("isBrowse", false);
                            spWelcome.put("agree", 1);
                            goNextHandler();
                            if (isLogining == 1) {
                                LoginActivity_kt.instance.start(WelcomeActivity.this);
                            }
                            finish();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Browse choice: stores isBrowse=true and agree=0, so the agree check
                            // in initData fails next time and only browse mode can skip the
                            // screen. No login is started on this path.
                            spBrowse.put("isBrowse", true);
                            spWelcome.put("agree", 0);
                            goNextHandler();
                            finish();
                        }
                    });

                }
                break;
        }
    }

    /**
     * Routes by the saved last discipline. A blank value, as with the empty default, means none
     * was chosen, so discipline selection opens; otherwise the main screen opens with "splash".
     */
    private void goNextHandler() {
        String discipline = SpStore.INSTANCE.getLastDiscipline(this).getString("localDiscipline", "");
        if (!StringUtils.isBlank(discipline)) {
            MainActivity.start(this, "splash");
        } else {
            SelectDisciplineActivity.instance.start(this);
        }
    }

    /**
     * Builds the consent text and places spans by character offsets computed from the same
     * literals. Any edit to the text must be mirrored in the matching length() expressions, or
     * links and bold land on the wrong characters. Each Chinese character here is one UTF-16 char,
     * so length() equals the visible character count.
     */
    private CharSequence getClickableSpan(View.OnClickListener listener1, View.OnClickListener listener2) {
        String body;

        // With a bean, its firstInstallOpenWindowContent becomes item 2 and the clipboard item
        // moves to 3. Because every later offset adds body.length(), both variants keep the spans
        // aligned.
        if (mMultiConfigBean != null) {
            body = ("帮助你了解我们如何收集、处理个人信息。\n" +
                    "\n" +
                    "1.我们可能会申请系统设备权限收集唯一设备识别码以及其他设备信息如网络设备硬件地址、日志信息、用于识别设备，进行信息推送和产品服务功能，并申请存储权限，用于下载及缓存相关文件\n" +
                    "\n" +
                    "2." + mMultiConfigBean.firstInstallOpenWindowContent + "\n" +
                    "\n" +
                    "3.为实现信息分享、参加相关活动、综合统计分析等目的所必需，我们可能会调用剪切板并使用与功能相关最小必要信息（链接、统计参数等）");
        } else {
            body = ("帮助你了解我们如何收集、处理个人信息。\n" +
                    "\n" +
                    "1.我们可能会申请系统设备权限收集唯一设备识别码以及其他设备信息如网络设备硬件地址、日志信息、用于识别设备，进行信息推送和产品服务功能，并申请存储权限，用于下载及缓存相关文件\n" +
                    "\n" +
                    "2.为实现信息分享、参加相关活动、综合统计分析等目的所必需，我们可能会调用剪切板并使用与功能相关最小必要信息（链接、统计参数等）");
        }

        SpannableString string = new SpannableString("尊敬的用户，本个人信息保护指引将通过《隐私政策》和《用户协议》" +
                body +

                "\n\nAPP 规范类型\n" +
                "【软考通】属于 教育学习类 APP，核心提供软考刷题和学习服务。\n" +
                "\n" +
                "APP 基本业务功能\n" +
                "1.用户登录后可进行刷题练习、收藏题目、记录错题，形成个人学习记录。\n" +
                "2.提供在线模拟考试，并展示成绩、答案解析和统计数据。\n" +
                "3.提供各科目历年真题的浏览与练习。\n" +
                "4.提供免费或付费课程、学习资料的浏览与观看。\n" +
                "我们仅为实现上述功能收集必要的个人信息。\n" +
                "\n" +
                "必要个人信息范围（仅限实现核心功能所必需）\n" +
                "注册手机号\n" +
                "用于创建账号、验证身份、保障账号安全（如验证码登录/找回密码）。\n" +
                "设备信息（设备型号、系统版本等）\n" +
                "用于保障基础功能正常运行，提升兼容性与安全性。\n" +
                "学习记录（练习数据、错题、收藏、考试记录等）\n" +
                "用于为您保存学习进度、统计结果，实现跨设备同步。\n" +
                "日志信息（操作日志、崩溃记录等）\n" +
                "用于排查问题、改进和提升产品稳定性。\n" +
                "\n" +
                "必要性说明\n" +
                "账号创建与安全：手机号是创建唯一用户账号、验证身份、保护账号安全的必要信息。\n" +
                "账号创建与安全：手机号是创建唯一用户账号、验证身份、保护账号安全的必要信息。\n" +
                "运行安全与体验：设备信息和日志信息用于确保 App 在不同设备上稳定运行并持续优化。\n" +
                "\n" +
                "非必要权限说明（另行征得授权）\n" +
                "在使用通知、存储等非核心功能前，我们可能另行弹窗征求您的授权；不授权仅会影响对应功能，不影响刷题和课程等核心服务。\n\n");
        // Link spans on the two agreement titles, then bold spans on each section heading;
        // the extra 1 in the offsets accounts for the "和" between the two titles.
        string.setSpan(new Clickable(listener1), "尊敬的用户，本个人信息保护指引将通过".length(),
                "尊敬的用户，本个人信息保护指引将通过".length() + "《隐私政策》".length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Worked offsets: the prefix is 18 chars and "《隐私政策》" is 6, so the privacy link and its
        // blue color cover [18, 24). Clickable also sets its own grey, underlined paint on this
        // range.
        string.setSpan(new ForegroundColorSpan(0xFF0C82FE), "尊敬的用户，本个人信息保护指引将通过".length(),
                "尊敬的用户，本个人信息保护指引将通过".length() + "《隐私政策》".length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Starts one past the first title for the "和", so the user-agreement link covers [25, 31).
        string.setSpan(new Clickable(listener2), "尊敬的用户，本个人信息保护指引将通过".length() + "《隐私政策》".length() + 1,
                "尊敬的用户，本个人信息保护指引将通过".length() + "《隐私政策》".length() + 1 + "《用户协议》".length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        string.setSpan(new ForegroundColorSpan(0xFF0C82FE), "尊敬的用户，本个人信息保护指引将通过".length() + "《隐私政策》".length() + 1,
                "尊敬的用户，本个人信息保护指引将通过".length() + "《隐私政策》".length() + 1 + "《用户协议》".length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The bold start adds the prefix, both titles, body and the "和" (the +1), which lands on
        // the first newline after the body. The end adds "\n\nAPP 规范类型", so the span covers the
        // two newlines plus that heading.
        string.setSpan(new StyleSpan(Typeface.BOLD), "尊敬的用户，本个人信息保护指引将通过".length() + "《隐私政策》".length() + "《用户协议》".length() + body.length() + 1,
                "尊敬的用户，本个人信息保护指引将通过".length() + "《隐私政策》".length() + "《用户协议》".length() + body.length() + "\n\nAPP 规范类型".length() + 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Each later bold span starts where the previous heading ended plus the length of the
        // paragraph after it. Every segment is measured with its leading newline so the sums stay
        // contiguous; this one bolds "APP 基本业务功能".
        string.setSpan(new StyleSpan(Typeface.BOLD), "尊敬的用户，本个人信息保护指引将通过".length() + "《隐私政策》".length() + "《用户协议》".length() + body.length() + "\n\nAPP 规范类型".length()
                + "\n【软考通】属于 教育学习类 APP，核心提供软考刷题和学习服务。".length() + 1,
                "尊敬的用户，本个人信息保护指引将通过".length() + "《隐私政策》".length() + "《用户协议》".length() + body.length() + "\n\nAPP 规范类型".length()
                        + "\n【软考通】属于 教育学习类 APP，核心提供软考刷题和学习服务。".length() + "\n\nAPP 基本业务功能".length() + 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Adds the four-item feature list and closing sentence before it, then bolds the
        // necessary-information heading.
        string.setSpan(new StyleSpan(Typeface.BOLD), "尊敬的用户，本个人信息保护指引将通过".length() + "《隐私政策》".length() + "《用户协议》".length() + body.length() + "\n\nAPP 规范类型".length()
                        + "\n【软考通】属于 教育学习类 APP，核心提供软考刷题和学习服务。".length() + "\n\nAPP 基本业务功能".length()
                        + ("\n1.用户登录后可进行刷题练习、收藏题目、记录错题，形成个人学习记录。\n" +
                        "2.提供在线模拟考试，并展示成绩、答案解析和统计数据。\n" +
                        "3.提供各科目历年真题的浏览与练习。\n" +
                        "4.提供免费或付费课程、学习资料的浏览与观看。\n" +
                        "我们仅为实现上述功能收集必要的个人信息。").length() + 1,
                "尊敬的用户，本个人信息保护指引将通过".length() + "《隐私政策》".length() + "《用户协议》".length() + body.length()
                        + "\n\nAPP 规范类型".length() + "\n【软考通】属于 教育学习类 APP，核心提供软考刷题和学习服务。".length()
                        + "\n\nAPP 基本业务功能".length() + ("\n" +
                        "1.用户登录后可进行刷题练习、收藏题目、记录错题，形成个人学习记录。\n" +
                        "2.提供在线模拟考试，并展示成绩、答案解析和统计数据。\n" +
                        "3.提供各科目历年真题的浏览与练习。\n" +
                        "4.提供免费或付费课程、学习资料的浏览与观看。\n" +
                        "我们仅为实现上述功能收集必要的个人信息。").length() + "\n\n必要个人信息范围（仅限实现核心功能所必需）".length() + 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Adds the four information entries before it, then bolds the necessity heading.
        string.setSpan(new StyleSpan(Typeface.BOLD), "尊敬的用户，本个人信息保护指引将通过".length() + "《隐私政策》".length() + "《用户协议》".length() + body.length()
                        + "\n\nAPP 规范类型".length() + "\n【软考通】属于 教育学习类 APP，核心提供软考刷题和学习服务。".length()
                        + "\n\nAPP 基本业务功能".length() + ("\n" +
                        "1.用户登录后可进行刷题练习、收藏题目、记录错题，形成个人学习记录。\n" +
                        "2.提供在线模拟考试，并展示成绩、答案解析和统计数据。\n" +
                        "3.提供各科目历年真题的浏览与练习。\n" +
                        "4.提供免费或付费课程、学习资料的浏览与观看。\n" +
                        "我们仅为实现上述功能收集必要的个人信息。").length()
                        + "\n\n必要个人信息范围（仅限实现核心功能所必需）".length()
                        + ("\n注册手机号\n" +
                        "用于创建账号、验证身份、保障账号安全（如验证码登录/找回密码）。\n" +
                        "设备信息（设备型号、系统版本等）\n" +
                        "用于保障基础功能正常运行，提升兼容性与安全性。\n" +
                        "学习记录（练习数据、错题、收藏、考试记录等）\n" +
                        "用于为您保存学习进度、统计结果，实现跨设备同步。\n" +
                        "日志信息（操作日志、崩溃记录等）\n" +
                        "用于排查问题、改进和提升产品稳定性。").length() + 1,
                "尊敬的用户，本个人信息保护指引将通过".length() + "《隐私政策》".length() + "《用户协议》".length() + body.length()
                        + "\n\nAPP 规范类型".length() + "\n【软考通】属于 教育学习类 APP，核心提供软考刷题和学习服务。".length()
                        + "\n\nAPP 基本业务功能".length() + ("\n" +
                        "1.用户登录后可进行刷题练习、收藏题目、记录错题，形成个人学习记录。\n" +
                        "2.提供在线模拟考试，并展示成绩、答案解析和统计数据。\n" +
                        "3.提供各科目历年真题的浏览与练习。\n" +
                        "4.提供免费或付费课程、学习资料的浏览与观看。\n" +
                        "我们仅为实现上述功能收集必要的个人信息。").length()
                        + "\n\n必要个人信息范围（仅限实现核心功能所必需）".length()
                        + ("\n注册手机号\n" +
                        "用于创建账号、验证身份、保障账号安全（如验证码登录/找回密码）。\n" +
                        "设备信息（设备型号、系统版本等）\n" +
                        "用于保障基础功能正常运行，提升兼容性与安全性。\n" +
                        "学习记录（练习数据、错题、收藏、考试记录等）\n" +
                        "用于为您保存学习进度、统计结果，实现跨设备同步。\n" +
                        "日志信息（操作日志、崩溃记录等）\n" +
                        "用于排查问题、改进和提升产品稳定性。").length() + "\n\n必要性说明".length() + 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Adds the three necessity lines before it, then bolds the last heading about
        // non-essential permissions. There are five bold spans in all, one per section heading.
        string.setSpan(new StyleSpan(Typeface.BOLD), "尊敬的用户，本个人信息保护指引将通过".length() + "《隐私政策》".length() + "《用户协议》".length() + body.length()
                        + "\n\nAPP 规范类型".length() + "\n【软考通】属于 教育学习类 APP，核心提供软考刷题和学习服务。".length()
                        + "\n\nAPP 基本业务功能".length() + ("\n" +
                        "1.用户登录后可进行刷题练习、收藏题目、记录错题，形成个人学习记录。\n" +
                        "2.提供在线模拟考试，并展示成绩、答案解析和统计数据。\n" +
                        "3.提供各科目历年真题的浏览与练习。\n" +
                        "4.提供免费或付费课程、学习资料的浏览与观看。\n" +
                        "我们仅为实现上述功能收集必要的个人信息。").length()
                        + "\n\n必要个人信息范围（仅限实现核心功能所必需）".length()
                        + ("\n注册手机号\n" +
                        "用于创建账号、验证身份、保障账号安全（如验证码登录/找回密码）。\n" +
                        "设备信息（设备型号、系统版本等）\n" +
                        "用于保障基础功能正常运行，提升兼容性与安全性。\n" +
                        "学习记录（练习数据、错题、收藏、考试记录等）\n" +
                        "用于为您保存学习进度、统计结果，实现跨设备同步。\n" +
                        "日志信息（操作日志、崩溃记录等）\n" +
                        "用于排查问题、改进和提升产品稳定性。").length() + "\n\n必要性说明".length()
                        + ("\n账号创建与安全：手机号是创建唯一用户账号、验证身份、保护账号安全的必要信息。\n" +
                        "账号创建与安全：手机号是创建唯一用户账号、验证身份、保护账号安全的必要信息。\n" +
                        "运行安全与体验：设备信息和日志信息用于确保 App 在不同设备上稳定运行并持续优化。").length() + 1,
                "尊敬的用户，本个人信息保护指引将通过".length() + "《隐私政策》".length() + "《用户协议》".length() + body.length()
                        + "\n\nAPP 规范类型".length() + "\n【软考通】属于 教育学习类 APP，核心提供软考刷题和学习服务。".length()
                        + "\n\nAPP 基本业务功能".length() + ("\n" +
                        "1.用户登录后可进行刷题练习、收藏题目、记录错题，形成个人学习记录。\n" +
                        "2.提供在线模拟考试，并展示成绩、答案解析和统计数据。\n" +
                        "3.提供各科目历年真题的浏览与练习。\n" +
                        "4.提供免费或付费课程、学习资料的浏览与观看。\n" +
                        "我们仅为实现上述功能收集必要的个人信息。").length()
                        + "\n\n必要个人信息范围（仅限实现核心功能所必需）".length()
                        + ("\n注册手机号\n" +
                        "用于创建账号、验证身份、保障账号安全（如验证码登录/找回密码）。\n" +
                        "设备信息（设备型号、系统版本等）\n" +
                        "用于保障基础功能正常运行，提升兼容性与安全性。\n" +
                        "学习记录（练习数据、错题、收藏、考试记录等）\n" +
                        "用于为您保存学习进度、统计结果，实现跨设备同步。\n" +
                        "日志信息（操作日志、崩溃记录等）\n" +
                        "用于排查问题、改进和提升产品稳定性。").length() + "\n\n必要性说明".length()
                        + ("\n账号创建与安全：手机号是创建唯一用户账号、验证身份、保护账号安全的必要信息。\n" +
                        "账号创建与安全：手机号是创建唯一用户账号、验证身份、保护账号安全的必要信息。\n" +
                        "运行安全与体验：设备信息和日志信息用于确保 App 在不同设备上稳定运行并持续优化。").length()
                        + "\n\n非必要权限说明（另行征得授权）".length() + 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The same SpannableString carries all seven spans: two click spans, two color spans and
        // five bold spans.
        return string;
    }

    /**
     * Adapts a plain click listener to a ClickableSpan. LinkMovementMethod calls onClick when the
     * span is tapped, and onClick passes the tapped view on.
     */
    private class Clickable extends ClickableSpan implements View.OnClickListener {
        private final View.OnClickListener listener;

        public Clickable(View.OnClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View view) {
            listener.onClick(view);
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            // Replaces the default link paint with an underline and a grey color on the span's
            // text.
            paint.setUnderlineText(true);
            paint.setColor(0xff999999);
        }
    }
}
