package me.obnonia.rk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** Runs the app as Android would under Robolectric: follows started activities, lets the main looper and the app's
 * background work run until the app rests, and reads or taps what is on screen. Shared by the start and the tests. */
public class AppDriver {
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Intents the app started for other apps (no screen of its own): dialer, installer, browser. */
    public final List<Intent> outside = new ArrayList<>();
    /** Opt-in: a new screen pauses and stops the one it covers, which restarts and resumes when the screens above it
     * finish (finished screens are destroyed), as Android does. */
    public boolean lifecycle;
    private final java.util.Set<Activity> stopped = new java.util.HashSet<>();

    private static AppDriver last;

    /** Each test is a fresh install: the screens a previous test left alive are destroyed, and no user is logged in. */
    public AppDriver() {
        if (last != null) {
            for (ActivityController<? extends Activity> c : last.stack) {
                try {
                    if (!c.get().isDestroyed()) c.pause().stop().destroy();
                } catch (Throwable ignored) {
                    // a screen that can no longer be stopped is left to the collector
                }
            }
        }
        last = this;
        me.obnonia.rk.baseapp.UserInfo.clearUserInfo(RuntimeEnvironment.getApplication());
    }

    /** The server stand-in that AppTestRunner started before the app booted. */
    public static StubServer server() {
        return AppTestRunner.server();
    }

    public <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = open(cls, intent);
        settle();
        return controller.get();
    }

    public Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return start(me.obnonia.rk.ui.activity.SplashActivity.class, intent);
    }

    /** Runs the main looper, starting each activity the app starts, until nothing happens for a while. */
    @SuppressWarnings("unchecked")
    public void settle() {
        long quietSince = System.currentTimeMillis();
        long deadline = quietSince + 20000;
        while (System.currentTimeMillis() < deadline && System.currentTimeMillis() - quietSince < 800) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Intent next = nextStarted();
            if (next != null && next.getComponent() == null) {
                System.out.println("handed to another app: " + next + " " + next.getType());
                outside.add(next);
                quietSince = System.currentTimeMillis();
                continue;
            }
            if (next != null && next.getComponent() != null) {
                try {
                    Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                    open(cls, next);
                } catch (ClassNotFoundException e) {
                    System.out.println("not an app screen: " + next);
                }
                quietSince = System.currentTimeMillis();
                continue;
            }
            if (lifecycle && reap()) {
                quietSince = System.currentTimeMillis();
                continue;
            }
            if (!Shadows.shadowOf(Looper.getMainLooper()).isIdle()) quietSince = System.currentTimeMillis();
            try { Thread.sleep(40); } catch (InterruptedException e) { return; }
        }
    }

    /** Creates and resumes a screen; its window gets focus, as on a device (apps act on the first focus). */
    private <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent) {
        Activity below = current();
        if (lifecycle && below != null && !stopped.contains(below)) controllerOf(below).pause();
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        stack.add(controller);
        controller.windowFocusChanged(true);
        if (lifecycle && below != null && stopped.add(below)) controllerOf(below).stop();
        return controller;
    }

    /** Destroys finished screens and restarts the stopped screen they uncover; true if anything changed. */
    private boolean reap() {
        boolean changed = false;
        for (ActivityController<? extends Activity> c : stack) {
            Activity a = c.get();
            if (!a.isFinishing() || a.isDestroyed()) continue;
            if (!stopped.remove(a)) c.pause().stop();
            c.destroy();
            changed = true;
        }
        Activity top = current();
        if (top != null && stopped.remove(top)) {
            controllerOf(top).restart().resume();
            changed = true;
        }
        return changed;
    }

    private ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> c : stack) if (c.get() == activity) return c;
        throw new IllegalStateException("not on the stack: " + activity);
    }

    private final java.util.ArrayDeque<Intent> started = new java.util.ArrayDeque<>();

    /** The activities started so far, oldest first (Robolectric hands out the newest first), so the last one ends on top. */
    private Intent nextStarted() {
        java.util.ArrayDeque<Intent> fresh = new java.util.ArrayDeque<>();
        for (Intent i; (i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) fresh.push(i);
        started.addAll(fresh);
        return started.poll();
    }

    /** The top activity that is not finishing. */
    public Activity current() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).get();
            if (!activity.isFinishing() && !activity.isDestroyed()) return activity;
        }
        return null;
    }

    public View root() {
        return current().getWindow().getDecorView();
    }

    public List<String> texts() {
        List<String> out = new ArrayList<>();
        collect(root(), out);
        for (View view : dialogs()) collect(view, out);
        return out;
    }

    private static List<View> dialogs() {
        List<View> out = new ArrayList<>();
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) out.add(dialog.getWindow().getDecorView());
        }
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new android.graphics.Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** Finds a shown view by id name (dialogs first) or by its text. */
    public View find(String key) {
        List<View> roots = dialogs();
        roots.add(root());
        for (View r : roots) {
            int id = r.getResources().getIdentifier(key, "id", "me.obnonia.rk");
            View found = id != 0 ? r.findViewById(id) : null;
            if (found == null) found = byText(r, key);
            if (found != null) return found;
        }
        throw new AssertionError("nothing on screen called " + key + ": " + texts());
    }

    private static View byText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equals(text)) {
            View target = view;
            while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
            return target.isClickable() ? target : view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = byText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps a view as a finger does: a view that is not enabled takes no tap. */
    public void click(String key) {
        View view = find(key);
        if (view.isEnabled()) view.performClick();
        else System.out.println("not enabled, the tap does nothing: " + key);
        settle();
    }

    /** Taps, then lets the app's clock run on by 600 ms (screens that move on after a short delay). */
    public void clickThenWait(String key) {
        click(key);
        advance(600);
    }

    /** On the login screen, signs in as a user does: the number, the SMS code the server sent, the agreement, 登录. */
    public void login(String mobile) {
        run("type:mobile=" + mobile + ";click:get_code;sms:" + mobile + ";click:cb_service;click:tv_login");
    }

    /** Whether a shown text contains part. */
    public boolean shows(String part) {
        for (String t : texts()) if (t.contains(part)) return true;
        return false;
    }

    /** Waits up to five seconds for a shown text that contains part (work on the app's background threads). */
    public void await(String part) throws InterruptedException {
        for (int i = 0; i < 50 && !shows(part); i++) { Thread.sleep(100); settle(); }
        if (!shows(part)) throw new AssertionError(part + " in " + texts());
    }

    public void type(String key, String text) {
        ((EditText) find(key)).setText(text);
        settle();
    }

    /** Lets the app's clock run on by ms (delayed posts, countdowns), then settles. */
    public void advance(long ms) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
        settle();
    }

    /** Presses the back key as on a device: it goes to the top dialog of the top screen, which it cancels if the
     * dialog is cancelable, and with no dialog showing to the screen (onKeyDown, then onBackPressed). */
    public void back() {
        android.view.Window.Callback top = current();
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && ownerOf(dialog) == current()) top = dialog;
        }
        top.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        top.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        settle();
    }

    private static Activity ownerOf(android.app.Dialog dialog) {
        android.content.Context context = dialog.getContext();
        while (!(context instanceof Activity) && context instanceof android.content.ContextWrapper) {
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /** Steps as the start takes them: click:KEY, type:KEY=TEXT, back, wait, wait:MS (the app's clock runs on by MS);
     * sms:MOBILE (types the server's last SMS code for MOBILE into the code box); KEY = an id name or a shown text. */
    public void run(String steps) {
        for (String step : steps.split(";")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            System.out.println("> " + step);
            if (step.startsWith("click:")) click(step.substring(6));
            else if (step.startsWith("type:")) type(step.substring(5, step.indexOf('=')), step.substring(step.indexOf('=') + 1));
            else if (step.equals("back")) back();
            else if (step.equals("wait")) settle();
            else if (step.startsWith("wait:")) advance(Long.parseLong(step.substring(5)));
            else if (step.startsWith("sms:")) type("code", server().lastSmsCode(step.substring(4)));
            else throw new IllegalArgumentException("unknown step " + step);
        }
    }

    public File screenshot(String name) throws Exception {
        View view = root();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
