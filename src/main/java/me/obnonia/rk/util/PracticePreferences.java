package me.obnonia.rk.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import me.obnonia.rk.baseapp.AppConfig;
import me.obnonia.rk.baseapp.UserInfo;

/**
 * 做题记录按用户（owner）分区：页面绑定打开时的用户，用户变化后页面不再读写。
 */
public final class PracticePreferences {
    private static final String EXTRA_OWNER = "practiceOwner";

    /** 绑定用户已不是当前用户时，写入被放弃。 */
    public static class PersistenceException extends RuntimeException {
        public PersistenceException(String message) {
            super(message);
        }
    }

    private PracticePreferences() {
    }

    /** The owner an activity was bound to, or null when the context is not a bound activity. */
    private static String bound(Context context) {
        return context instanceof Activity && ((Activity) context).getIntent() != null
                ? ((Activity) context).getIntent().getStringExtra(EXTRA_OWNER) : null;
    }

    private static String current(Context context) {
        return UserInfo.getSessionSnapshot(context).openId;
    }

    /** The user's openId: the bound one for a bound activity, else the signed-in one ("" when logged out). */
    public static String ownerFor(Context context) {
        String bound = bound(context);
        return bound != null ? bound : current(context);
    }

    /** The discipline (exam) id. */
    public static String subjectFor(Context context) {
        String discipline = AppConfig.SUBJECT_OPENID;
        return StringUtils.isBlank(discipline) ? SpStore.INSTANCE.getLastDiscipline(context).getString("localDiscipline", "") : discipline;
    }

    /** The subject (course) id. */
    public static String majorFor(Context context) {
        String subject = AppConfig.MAJOR_OPENID;
        return StringUtils.isBlank(subject) ? SpStore.INSTANCE.getLocalSubjectStore(context).getString("localSubject", "") : subject;
    }

    /**
     * Binds the activity to the signed-in user the first time; a recreated activity whose bound
     * user is no longer signed in is refused.
     */
    public static boolean bindOwner(Activity activity) {
        String bound = bound(activity);
        if (bound == null) {
            activity.getIntent().putExtra(EXTRA_OWNER, current(activity));
            return true;
        }
        return bound.equals(current(activity));
    }

    /** True for unbound contexts and while logged out; otherwise the bound user must be the signed-in one. */
    public static boolean isCurrentOwner(Context context) {
        String bound = bound(context);
        String current = current(context);
        return bound == null || current.isEmpty() || bound.equals(current);
    }

    public static boolean canContinue(Activity activity, boolean isFinishing) {
        return !isFinishing && isCurrentOwner(activity);
    }

    /** Records the signed-in owner as the owner of the practice files before old answers are copied. */
    public static boolean prepare(Context context) {
        String owner = ownerFor(context);
        return !owner.isEmpty() && context.getSharedPreferences("practice_owner", Context.MODE_PRIVATE)
                .edit().putString("owner", owner).commit();
    }

    /** The owner's own copy of a practice preferences file. */
    public static SharedPreferences open(Context context, String name) {
        if (!isCurrentOwner(context)) {
            throw new PersistenceException("练习用户已切换");
        }
        return context.getSharedPreferences(ownerFor(context) + name, Context.MODE_PRIVATE);
    }
}
