/*
 * Hosts the four bottom tabs over a ViewPager2 with swiping turned off, so pages change only
 * through tabClick. initData finds the views, sets up the SDKs, builds the tab buttons and
 * adapter, and requests a remote tab config. When that config arrives, applyAppTabsConfig decides
 * whether the course tab shows and whether the third tab is a web project page or a hot-news page.
 * The fragments array is shared by the adapter and tabClick; a slot is nulled when its config
 * changes, so the next creation reads the new URL. Login-gated tabs store the requested tab in
 * pendingTabAfterLogin and reopen it on the "login_success" event.
 */
package me.obnonia.rk.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.supplier.IIdentifierListener;
import com.bun.supplier.IdSupplier;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.tauth.Tencent;
import com.umeng.socialize.UMShareAPI;

import io.reactivex.functions.Consumer;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import me.obnonia.rk.R;
import me.obnonia.rk.api.ApiCallback;
import me.obnonia.rk.api.HttpResponse;
import me.obnonia.rk.base.BaseActivity;
import me.obnonia.rk.baseapp.AppConfig;
import me.obnonia.rk.baseapp.AppManager;
import me.obnonia.rk.baseapp.BaseApplication;
import me.obnonia.rk.baseapp.UserInfo;
import me.obnonia.rk.bean.AppTabsConfigBean;
import me.obnonia.rk.bean.oldbeans.ErrorBean;
import me.obnonia.rk.bean.oldbeans.UpdateBean;
import me.obnonia.rk.ui.fragment.CourseFragment;
import me.obnonia.rk.ui.fragment.HomeNewFragment;
import me.obnonia.rk.ui.fragment.HotPointFragment;
import me.obnonia.rk.ui.fragment.MineFragment;
import me.obnonia.rk.ui.fragment.ProjectManageFragment;
import me.obnonia.rk.util.DataPointUtils;
import me.obnonia.rk.util.DialogUtils;
import me.obnonia.rk.util.PermissionUtils;
import me.obnonia.rk.util.PushHelper;
import me.obnonia.rk.util.StringUtils;
import me.obnonia.rk.util.StudyStatisticsManager;
import me.obnonia.rk.util.SystemUtils;
import me.obnonia.rk.widget.AsnTabButton;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.LitePal;

public class MainActivity extends BaseActivity implements AsnTabButton.OnBottomTabClickListener
{
    /**
     * Tab indexes are positions in mTabButtons, fragments and the pager at once; for home and mine
     * they are also the adapter item ids.
     */
    private static final int TAB_HOME = 0;

    private static final int TAB_COURSE = 1;
    private static final int TAB_RECOMMEND = 2;
    private static final int TAB_MINE = 3;

    /**
     * Item id bases for the adapter. An enabled web tab adds a masked URL hash to its base, so a
     * changed URL gives a new id, and the adapter then drops the old fragment and creates a fresh
     * one.
     */
    private static final long TAB_RECOMMEND_PROJECT_ID_BASE = 1_000_000_000L;
    private static final long TAB_RECOMMEND_HOT_ID = 2_000_000_000L;
    private static final long TAB_COURSE_HIDDEN_ID = 3_000_000_000L;
    private static final long TAB_COURSE_ENABLED_ID_BASE = 4_000_000_000L;


    /**
     * Lets onWindowFocusChanged run the update check only on this instance's first focus gain.
     */
    boolean isFirstFocus = true;
    /**
     * Tab to open after the "login_success" event; -1 means none.
     */
    private int pendingTabAfterLogin = -1;
    /**
     * Only applyAppTabsConfig writes the enabled flags and URLs; a URL stays "" while its tab is
     * disabled and is trimmed otherwise.
     */
    private boolean projectTabEnabled = false;
    private String projectTabUrl = "";
    private boolean courseTabEnabled = false;
    private String courseTabUrl = "";
    /**
     * Last config received, kept so a subject change can reapply it; while it is null,
     * applyAppTabsConfig treats both tabs as disabled.
     */
    private AppTabsConfigBean currentTabsConfig;



    private ImageView ivBrowse;
    /**
     * The clear-task and new-task flags leave this activity as the only one in its task.
     */
    public static void start(Context context) {
        Intent starter = new Intent(context, MainActivity.class);
        starter.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(starter);
    }

    public static void start(Context context, String type) {
        Intent starter = new Intent(context, MainActivity.class);
        starter.putExtra("type", type);
        starter.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(starter);
    }

    /**
     * No task flags here; the "position" extra is read in onNewIntent, where a missing or
     * too-large index falls back to the home tab.
     */
    public static void start(Context context, int index) {
        Intent starter = new Intent(context, MainActivity.class);
        starter.putExtra("position", index);
        context.startActivity(starter);
    }


    private AsnTabButton[] mTabButtons;
    private Fragment[] fragments;
    private ViewPager2 container;
    private FragmentStateAdapter pagerAdapter;
    private RelativeLayout rl_ad;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void initData()
    {
        // container must be found before initContainer; initTabs must run before it too, because
        // the adapter sizes itself from fragments and mTabButtons.
        container = findViewById(R.id.container);
        setApplication();
        initTabs();
        // Only subscribes; the result arrives later and reaches applyAppTabsConfig, by which time
        // the adapter may already be showing pages.
        fetchAppTabsConfig();
        initContainer();
        // 登录成功后，打开登录前点击的Tab
        mRxManager.on("login_success", new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                if (pendingTabAfterLogin != -1) {
                    // The target is copied and cleared before tabClick, so one login opens the tab
                    // once, and a new redirect to login inside tabClick can store a fresh target.
                    int targetTab = pendingTabAfterLogin;
                    pendingTabAfterLogin = -1;
                    tabClick(targetTab);
                }
            }
        });
        mRxManager.on("logout", new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
            }
        });


        registerSensorProperties();
        initTabs();
        // Selects home so the pager and the button states start out matching.
        tabClick(TAB_HOME);

        // Each subject change reapplies the stored config; applyAppTabsConfig returns early unless
        // the derived flags or URLs differ.
        BaseApplication.getInstance().getGlobalViewModel().getLocalSubject().observe(this, subject -> {
            applyAppTabsConfig(currentTabsConfig);
        });
    }
    private void initContainer() {
        // Keeps all four pages alive off screen, so switching tabs does not destroy and recreate
        // them.
        container.setOffscreenPageLimit(mTabButtons.length);
        // With swiping off, only tabClick moves the pager, which lets it enforce the login and
        // visibility rules.
        container.setUserInputEnabled(false);
        pagerAdapter = new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                // Reuses a fragment that tabClick already created, or creates one lazily; a slot
                // nulled by applyAppTabsConfig is rebuilt here with the current URL.
                if (fragments[position] == null) {
                    fragments[position] = initFragment(position);
                }
                return fragments[position];
            }

            @Override
            public int getItemCount() {
                return fragments.length;
            }

            @Override
            public long getItemId(int position) {
                if (position == TAB_COURSE) {
                    if (!courseTabEnabled) {
                        return TAB_COURSE_HIDDEN_ID;
                    }
                    // Example: if the URL hash is -1, masking with 0x7fffffffL gives 2147483647,
                    // so the id is 4000000000 + 2147483647 = 6147483647; the mask keeps the added
                    // part non-negative.
                    return TAB_COURSE_ENABLED_ID_BASE + (courseTabUrl.hashCode() & 0x7fffffffL);
                }
                if (position == TAB_RECOMMEND) {
                    if (!projectTabEnabled) {
                        return TAB_RECOMMEND_HOT_ID;
                    }
                    return TAB_RECOMMEND_PROJECT_ID_BASE + (projectTabUrl.hashCode() & 0x7fffffffL);
                }
                // Home and mine use their positions, 0 and 3, as ids.
                return position;
            }

            @Override
            public boolean containsItem(long itemId) {
                // Must agree with getItemId. Any id that does not match the current flags and URLs
                // returns false, and the adapter then removes that fragment; for example, the
                // hot-news id after the project tab is enabled.
                if (itemId == TAB_HOME || itemId == TAB_MINE) {
                    return true;
                }
                if (!courseTabEnabled && itemId == TAB_COURSE_HIDDEN_ID) {
                    return true;
                }
                if (courseTabEnabled && itemId == TAB_COURSE_ENABLED_ID_BASE + (courseTabUrl.hashCode() & 0x7fffffffL)) {
                    return true;
                }
                if (!projectTabEnabled) {
                    return itemId == TAB_RECOMMEND_HOT_ID;
                }
                return itemId == TAB_RECOMMEND_PROJECT_ID_BASE + (projectTabUrl.hashCode() & 0x7fffffffL);
            }
        };
        container.setAdapter(pagerAdapter);
    }

    /**
     * Collects common event properties into a local JSON object; a JSONException is printed and
     * otherwise ignored.
     */
    private void registerSensorProperties() {
        try {
            //事件公共属性
            JSONObject properties = new JSONObject();
            properties.put("$app_name", "软考通");
            properties.put("$app_id", "me.obnonia.rk");
            properties.put("$app_version", "1.7.4");
            properties.put("platform_type", "android");
            properties.put("device_id", SystemUtils.getUniqueDeviceID());
            properties.put("channel", SystemUtils.getChannelId(this));
            properties.put("current_direction", AppConfig.SUBJECT_NAME);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 应用进来时的设置
     */
    private void setApplication() {
        ivBrowse = findViewById(R.id.iv_browse);
        rl_ad = findViewById(R.id.rl_ad);

        // The browse button goes back to WelcomeActivity with true and finishes this activity.
        ivBrowse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WelcomeActivity.start(MainActivity.this, true);
                finish();
            }
        });
        LitePal.initialize(this);
        // Normal mode hides the browse button and sets up push, analytics, the sharing SDK
        // permission flag and the device identifier; browse mode skips all of these and shows the
        // button.
        if (!AppConfig.isBrowseMode(this)){
            ivBrowse.setVisibility(View.GONE);
            // Push setup runs only in the main process, on a background thread rather than the UI
            // thread.
            if (PushHelper.isMainProcess(this))
            {
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        PushHelper.init(getApplicationContext());
                        DataPointUtils.configGlobalProperties();
                    }
                }).start();
            }
            Tencent.setIsPermissionGranted(true);

            MdidSdkHelper.InitSdk(this, true, new IIdentifierListener() {
                @Override
                public void OnSupport(boolean isSupport, IdSupplier supplier) {
                    // The OAID is stored only when a supplier exists and reports support;
                    // otherwise AppConfig.OAID keeps whatever value it held.
                    if (supplier == null || !supplier.isSupported()) {
                        return;
                    }
                    AppConfig.OAID = supplier.getOAID();
                }
            });
        }else {
            ivBrowse.setVisibility(View.VISIBLE);

        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (isFirstFocus) {
            isFirstFocus = false;
            getUpdateRequest();
        }
    }

    /**
     * 请求当前应用的信息
     */
    private void getUpdateRequest() {
        // The response is parsed into UpdateBean; the dialog appears only when an update is
        // available, and isIsAppNeedUpdate is passed as its forced flag.
        addSubscription(apiStores().getAppInfo(), new ApiCallback<HttpResponse>(MainActivity.this) {
            @Override
            public void onSuccess(String result) {
                Type type = new TypeToken<UpdateBean>() {
                }.getType();
                UpdateBean updateBean = new Gson().fromJson(result, type);
                if (updateBean.isIsAppCanUpdate()) {
                    DialogUtils.updateDialog(MainActivity.this, updateBean.isIsAppNeedUpdate(), null, updateBean.getAppUpdateUrl(), updateBean.getAppCanUpdateVersion(), updateBean.getAppCanUpdateContent());
                }
            }
        });
    }

    /**
     * Failures are only logged, so the tabs keep their last state: course hidden and hot-news in
     * the third slot until a config succeeds.
     */
    private void fetchAppTabsConfig() {
        addSubscription(apiStores().getAppTabsConfig(), new ApiCallback<HttpResponse>(MainActivity.this) {
            @Override
            public void onSuccess(String result) {
                applyAppTabsConfig(new Gson().fromJson(result, AppTabsConfigBean.class));
            }

            @Override
            public void onError(Throwable e) {
                Log.w("MainActivity", "getAppTabsConfig failed: " + e.getMessage());
            }

            @Override
            public void onBusinessError(String errorCode, ErrorBean errorBean, String data) {
                Log.w("MainActivity", "getAppTabsConfig business error: " + errorCode);
            }
        });
    }

    private void applyAppTabsConfig(AppTabsConfigBean config) {
        this.currentTabsConfig = config;
        boolean newProjectEnabled = config != null && config.project != null && config.project.enabled && isValidTabUrl(config.project.url);
        String newProjectUrl = newProjectEnabled ? config.project.url.trim() : "";
        boolean newCourseEnabled = config != null && config.course != null && config.course.enabled && isValidTabUrl(config.course.url);
        String newCourseUrl = newCourseEnabled ? config.course.url.trim() : "";

        boolean enabledChanged = projectTabEnabled != newProjectEnabled;
        boolean urlChanged = !TextUtils.equals(projectTabUrl, newProjectUrl);
        boolean courseEnabledChanged = courseTabEnabled != newCourseEnabled;
        boolean courseUrlChanged = !TextUtils.equals(courseTabUrl, newCourseUrl);
        // Identical configs return here, so repeated fetches or subject changes do not rebuild any
        // fragment.
        if (!enabledChanged && !urlChanged && !courseEnabledChanged && !courseUrlChanged) {
            return;
        }

        projectTabEnabled = newProjectEnabled;
        projectTabUrl = newProjectUrl;
        courseTabEnabled = newCourseEnabled;
        courseTabUrl = newCourseUrl;
        // Only the slot whose state changed is nulled; createFragment or tabClick then rebuilds it
        // through initFragment with the new URL.
        if (enabledChanged || urlChanged) {
            fragments[TAB_RECOMMEND] = null;
        }
        if (courseEnabledChanged || courseUrlChanged) {
            fragments[TAB_COURSE] = null;
        }
        updateRecommendTabUi();
        updateCourseTabUi();
        // Needed because this method can be called before initContainer has created the adapter.
        if (pagerAdapter != null) {
            pagerAdapter.notifyDataSetChanged();
        }
        // If the user is on the third tab when it becomes the login-gated project page while
        // logged out, or on the course tab when it is hidden, the view moves to home.
        if (container != null && container.getCurrentItem() == TAB_RECOMMEND && projectTabEnabled && !UserInfo.isLogin(this)) {
            tabClick(TAB_HOME);
        }
        if (container != null && container.getCurrentItem() == TAB_COURSE && !courseTabEnabled) {
            tabClick(TAB_HOME);
        }
    }

    private boolean isValidTabUrl(String url) {
        return !TextUtils.isEmpty(url) && (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url));
    }

    private void updateRecommendTabUi() {
        // Returns early when called before initTabs or when the view is missing; otherwise the
        // label and icon pair follow projectTabEnabled.
        if (mTabButtons == null || mTabButtons.length <= TAB_RECOMMEND || mTabButtons[TAB_RECOMMEND] == null) {
            return;
        }
        if (projectTabEnabled) {
            mTabButtons[TAB_RECOMMEND].setTabInfo(
                    "项目管理认证",
                    R.mipmap.icon_tab_xmgl_selected,
                    R.mipmap.icon_tab_xmgl_normal
            );
        } else {
            mTabButtons[TAB_RECOMMEND].setTabInfo(
                    "热点资讯",
                    R.mipmap.icon_tab_hotspot_selected,
                    R.mipmap.icon_tab_hotspot_normal
            );
        }
    }

    private void updateCourseTabUi() {
        if (mTabButtons == null || mTabButtons.length <= TAB_COURSE || mTabButtons[TAB_COURSE] == null) {
            return;
        }
        // GONE removes the button from the bar's layout; the page still exists in the adapter, but
        // tabClick refuses to switch to it.
        mTabButtons[TAB_COURSE].setVisibility(courseTabEnabled ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so getIntent below returns the new one.
        setIntent(intent);

        if (!StringUtils.isBlank(fragments)){
            int position = getIntent().getIntExtra("position", -1);
            // A missing extra (-1) or an index at or past fragments.length falls back to the home
            // tab.
            if (position != -1 && position < fragments.length)
            {
                tabClick(position);
            }else
            {
                tabClick(TAB_HOME);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, and posts "refresh" so subscribers can reload their data.
        StudyStatisticsManager.refreshReportConfig();
        mRxManager.post("refresh","");


    }

    @Override
    public void tabClick(int position)
    {
        if (!StringUtils.isBlank(fragments)){
            // 在fragment数组中，找到当前fragment的位置
            if (fragments[position] == null) {

                fragments[position] = initFragment(position);
            }
            if (position == TAB_COURSE) {
                if (!courseTabEnabled) {
                    return;
                }
                if (!UserInfo.isLogin(this)) {
                    pendingTabAfterLogin = TAB_COURSE;
                    LoginActivity_kt.instance.start(this);
                    return;
                }
                StudyStatisticsManager.INSTANCE.uploadClickAd001(BaseApplication.getInstance().getGlobalViewModel());
                HashMap<String, String> properties = new HashMap();
                properties.put("tab_bar", "课程中心");
                DataPointUtils.addSensorsButtonClick(properties);
            }
            if (position == TAB_RECOMMEND && projectTabEnabled) {
                if (!UserInfo.isLogin(MainActivity.this)){
                    // 记住登录后要打开的Tab
                    pendingTabAfterLogin = TAB_RECOMMEND;
                    LoginActivity_kt.instance.start(MainActivity.this);

                    return;
                }
                StudyStatisticsManager.INSTANCE.uploadClickProjectManage(BaseApplication.getInstance().getGlobalViewModel());
                HashMap<String, String> properties = new HashMap();
                properties.put("tab_bar", "PMP");
                DataPointUtils.addSensorsButtonClick(properties);

            }
            // 切换fragment
            container.setCurrentItem(position, false);
            // 改变按钮为选中状态
            for (int i = 0; i < mTabButtons.length; i++) {
                // Marks only the button at position as selected.
                mTabButtons[i].setselect(i == position);
            }
        }
    }

    private void initTabs() {
        // Creates fresh arrays; fragments is sized from mTabButtons so indexes line up, then the
        // button visibility and labels are synced to the current flags.
        mTabButtons = new AsnTabButton[4];
        fragments = new Fragment[mTabButtons.length];
        mTabButtons[TAB_HOME] = findViewById(R.id.tabbutton_home);
        mTabButtons[TAB_COURSE] = findViewById(R.id.tabbutton_kc);
        mTabButtons[TAB_RECOMMEND] = findViewById(R.id.tabbutton_recommend);
        mTabButtons[TAB_MINE] = findViewById(R.id.tabbutton_mine);
        updateCourseTabUi();
        updateRecommendTabUi();
    }

    /**
     * Reads courseTabUrl and projectTabUrl at call time, which is why a slot is nulled when they
     * change; an unknown position gives an empty Fragment.
     */
    private Fragment initFragment(int position) {
        switch (position) {
            case TAB_HOME:
                return new HomeNewFragment();
            case TAB_COURSE:
                return CourseFragment.newInstance(courseTabUrl);
            case TAB_RECOMMEND:
                if (projectTabEnabled) {
                    return ProjectManageFragment.newInstance(projectTabUrl);
                }
                return new HotPointFragment();
            case TAB_MINE:
                return new MineFragment();
            default:
                return new Fragment();
        }
    }

    /**
     * True for two seconds after the first back press.
     */
    private boolean mBackKeyPressed;
    @Override
    public void onBackPressed() {
        if (!mBackKeyPressed) {
            showToast("再按一次退出程序");
            mBackKeyPressed = true;
            // The Timer clears the flag after 2000 ms on its own thread; a second press inside
            // that window exits through AppManager.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    mBackKeyPressed = false;
                }
            }, 2000);
        } else {
            AppManager.getAppManager().AppExit(this, false);
        }
    }

    //权限
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results go to PermissionUtils first, then to the default handling.
        PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Overrides the persistable variant with an empty body, so the superclass version is not
     * called.
     */
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards activity results to UMShareAPI, so the sharing SDK receives results from
        // screens it launched.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }
}
