/*
 * UI tests P1 and P2 walk sequential and chapter practice: they log in from the home screen, open
 * an entry, wait for "题目已加载", then check counters, grading labels, answer-card colours, resume
 * after reopening, revision switching, new rounds, chapter percentages and what the settings cache
 * clear removes. The store tests build a PracticeV2Store on t.db for owner "o". They save
 * manifests made by manifest() and item(), and contents parsed from JSON by body(). Then they call
 * grade, saveLocalAnswer, the cursor methods, revision switching, applyRemote and the question
 * cache directly. loggedOut runs before and after every test, resetting login and AppConfig.isOpen
 * and closing a store left open.
 */
package me.obnonia.rk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Color;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import me.obnonia.rk.baseapp.AppConfig;
import me.obnonia.rk.baseapp.UserInfo;
import me.obnonia.rk.practice.PracticeAnswer;
import me.obnonia.rk.practice.PracticeContent;
import me.obnonia.rk.practice.PracticeManifest;
import me.obnonia.rk.practice.PracticeManifestItem;
import me.obnonia.rk.practice.PracticeRun;
import me.obnonia.rk.practice.PracticeScope;
import me.obnonia.rk.practice.PracticeV2Store;
import me.obnonia.rk.practice.PracticeV2Sync;

/** P1 sequential and P2 chapter practice, and the store rules they rest on. A tall screen keeps each question whole on it. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class PracticeTest {
    private final AppDriver app = new AppDriver();
    { app.lifecycle = true; }

    /** App statics outlive a test's fresh install in one sandbox: start and leave logged out. */
    @Before
    @After
    public void loggedOut() {
        // JUnit gives each test a new instance, so store is still null in the before pass and is
        // only closed after a store test.
        if (store != null) store.close();
        UserInfo.clearUserInfo(RuntimeEnvironment.getApplication());
        AppConfig.isOpen = false;
    }

    /**
     * Tapping fghome_stlx while logged out opens the login screen, which app.login completes.
     */
    private void login(String mobile) {
        app.launch();
        app.click("tv_next");
        app.click("计算机技术资格（中级）");
        app.click("fghome_stlx");
        app.login(mobile);
    }

    /** Taps an entry and waits for the store and the server (a background thread) to show the questions. */
    private void open(String entry) {
        app.click(entry);
        // Loading happens on a background thread, so this settles up to 60 times until the loaded
        // marker text shows.
        for (int i = 0; i < 60 && !app.shows("题目已加载"); i++) app.settle();
    }

    private void expect(String... texts) {
        for (String text : texts) assertTrue(text + " in " + app.texts(), app.shows(text));
    }

    /** Taps a chapter header of the home tab's knowledge tree. */
    private void expand(String chapter) {
        // The chapter name is only used to wait for the tree and to find the list by walking up
        // the view parents. The click always goes to flat position 0, so the named chapter has to
        // be the first group.
        for (int i = 0; i < 60 && !app.shows(chapter); i++) app.settle();
        View v = app.find(chapter);
        while (!(v instanceof ExpandableListView)) v = (View) v.getParent();
        ((ExpandableListView) v).performItemClick(((ExpandableListView) v).getChildAt(0), 0, 0);
        app.settle();
    }

    /** Picks an item of the list dialog on screen. */
    private void pick(String text) {
        // Every showing androidx AlertDialog is searched, and each list row whose text equals the
        // given text is clicked.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d instanceof androidx.appcompat.app.AlertDialog) {
                ListView list = ((androidx.appcompat.app.AlertDialog) d).getListView();
                for (int i = 0; i < list.getCount(); i++) if (text.equals(String.valueOf(list.getItemAtPosition(i)))) list.performItemClick(null, i, i);
            }
        app.settle();
    }

    @Test
    public void p1_sequentialPracticeSavesGradesResumesSwitchesRevisionAndStartsANewRound() {
        login("13900000211");
        // The past-paper screen keeps a pick of the first question the old way.
        app.run("click:fghome_lnzt;click:2023年上半年 综合知识;click:A;wait:600;back;back");
        open("fghome_stlx");
        expect("顺序练习", "1/12", "旧版作答：A（仅供参考）");
        app.click("A");
        expect("回答错误 · 试题解析", "正确答案：C");
        // practice_primary moves to the next question; choices A, B and D then submitted grade as
        // correct.
        app.run("click:practice_primary;click:A;click:B;click:D;click:practice_question_submit");
        expect("2/12", "回答正确 · 试题解析");
        app.run("click:practice_primary;type:practice_question_input=信息资源;click:practice_question_submit");
        // A typed fill answer is saved but not graded.
        expect("3/12", "答案已保存 · 未自动判分");
        // Single-choice taps move on by themselves after the 600 ms wait: A moves from 4 to 5, and
        // B from 5 to 6.
        app.run("click:practice_primary;click:A;wait:600");
        expect("5/12");
        app.run("click:B;wait:600");
        expect("6/12");
        // practice_recite shows the analysis and the key for this question; the second tap turns
        // it off again.
        app.click("practice_recite");
        expect("试题解析", "正确答案：系统规划");
        app.click("practice_recite");
        app.click("practice_collect");
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        expect("已收藏");
        app.click("practice_feedback");
        pick("答案错误");
        assertEquals("已收到您的反馈", ShadowToast.getTextOfLatestToast());
        app.run("type:practice_question_input=规划分析设计实施运维;click:practice_question_submit");
        expect("答案已保存 · 未自动判分");
        app.run("click:practice_card;click:5");
        app.back();
        // Reopened: back at question 5 with the answers kept; the server has revised that question since.
        open("fghome_stlx");
        expect("5/12", "回答正确 · 试题解析", "确定系统“做什么”的阶段是");
        app.click("practice_card");
        // Red marks question 1, answered wrongly, and green marks question 2, answered correctly;
        // the ungraded fills carry an "answered" content description instead.
        assertEquals(Color.parseColor("#E94A48"), ((TextView) app.find("1")).getCurrentTextColor());
        assertEquals(Color.parseColor("#04C785"), ((TextView) app.find("2")).getCurrentTextColor());
        assertEquals("第3题，已答", app.find("3").getContentDescription());
        assertEquals("第6题，已答", app.find("6").getContentDescription());
        app.click("5");
        // Switching to the new revision drops the old grading, and question 5 can then be answered
        // again.
        app.click("本题已更新，点击查看新版");
        expect("回答系统“做什么”的是哪个阶段");
        assertFalse(app.shows("回答正确 · 试题解析"));
        app.click("C");
        expect("回答错误 · 试题解析");
        app.run("click:practice_card;click:12;type:practice_question_input=项目是产品的一部分;click:practice_question_submit;click:practice_primary");
        // Questions 1 to 6 and 12 are answered, which gives the 7/12 in the round-end banner.
        expect("本轮已完成（已答 7/12 题），点击开始新一轮");
        open("practice_status");
        expect("1/12");
        // A new round starts at 1/12 without the old round's grading.
        assertFalse(app.shows("回答错误 · 试题解析"));
    }

    @Test
    public void p2_chapterPracticeShowsProgressOnHomeAndGoesOnAfterSettingsClearCache() {
        login("13900000212");
        expand("第一章 信息化基础");
        // No question of section 1.2 has been reached yet, so it shows 0%.
        expect("1.2 信息系统生命周期", "0%");
        open("1.2 信息系统生命周期");
        expect("章节练习", "1/3", "下图表示系统各模块的调用关系");
        File images = new File(app.current().getCacheDir(), "practice-images");
        for (int i = 0; i < 40 && (images.list() == null || images.list().length == 0); i++) app.settle();
        // Exactly one image file is cached for the picture question, and up to 40 settles are
        // allowed for its download.
        assertEquals(1, images.list().length);
        app.run("click:A;wait:600");
        expect("2/3");
        app.back();
        expand("第一章 信息化基础");
        // 66% matches the cursor at 2 of 3 with the fraction truncated (2 x 100 / 3 = 66), though
        // only one answer was given.
        expect("66%");
        app.run("click:我的;click:mine_sz;click:setting_clear_cache;click:dialog_iscontinue_continue");
        // The clear empties the image directory and every question_cache row, for all owners.
        expect("0K");
        assertTrue(images.list() == null || images.list().length == 0);
        assertEquals(0, count(PracticeV2Sync.INSTANCE.getStore(), null));
        app.run("back;click:首页");
        expand("第一章 信息化基础");
        open("1.2 信息系统生命周期");
        // The cursor and the answer survive the clear: the section resumes at 2/3 and question 1
        // is still graded correct.
        expect("2/3", "信息系统生命周期中");
        app.run("click:B;wait:600");
        expect("3/3");
        app.run("click:practice_card;click:1");
        expect("回答正确 · 试题解析");
    }

    // ---- the store's rules ----

    private final Gson gson = new Gson();
    /**
     * Only the store tests set this; a store built on t.db is opened directly, without the UI.
     */
    private PracticeV2Store store;
    private final PracticeScope subject = new PracticeScope("s1", "SEQUENTIAL", "SUBJECT", null);

    private PracticeContent body(String id, String revision, String type, String answer) {
        // Gson parses the single-quoted JSON. The question text "Q " plus the revision lets a test
        // tell which revision's body it got back.
        return gson.fromJson("{exerciseOpenId:'" + id + "',status:'AVAILABLE',contentRevision:'" + revision + "',question:'Q " + revision
                + "',optionA:'a',optionB:'b',optionC:'c',answer:'" + answer + "',type:'" + type + "'}", PracticeContent.class);
    }

    private static PracticeManifestItem item(int ordinal, String type) {
        // The exercise id is "e" followed by the ordinal, so item(2, ...) is e2.
        return new PracticeManifestItem(ordinal, "e" + ordinal, type, null, null);
    }

    private static PracticeManifest manifest(PracticeScope scope, PracticeManifestItem... items) {
        // The manifest id is always m1, and its business mode, scope type and layer are copied
        // from the scope.
        return new PracticeManifest("m1", null, items.length, Arrays.asList(items), null, 1, scope.getBusinessMode(), scope.getScopeType(), null, scope.getLayerOpenId());
    }

    private PracticeRun run(PracticeScope scope, PracticeManifest manifest) {
        store.saveManifest("o", scope.getSubject(), manifest);
        // false keeps an active run if there is one; resumeIndex... shows the same call returning
        // the existing run id, while true starts a new round.
        return store.createLocalRun("o", scope, manifest, false);
    }

    /**
     * A null owner counts rows of all owners.
     */
    private static int count(PracticeV2Store store, String owner) {
        try (android.database.Cursor c = owner == null ? store.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM question_cache", null)
                : store.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM question_cache WHERE owner=?", new String[]{owner})) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    private static void fails(Runnable action) {
        // Only IllegalStateException or IllegalArgumentException counts as a refusal; any other
        // exception escapes and fails the test, and no exception fails it with "accepted".
        try {
            action.run();
            fail("accepted");
        } catch (IllegalStateException | IllegalArgumentException expected) {
        }
    }

    @Test
    public void gradingComparesLetterSetsOfChoiceTypesOnlyAndASubmissionIsFinal() {
        // Choice answers compare as sets of letters, ignoring case, order and commas, so "d,b,a"
        // matches ABD and AB does not.
        assertEquals("CORRECT", PracticeV2Store.Companion.grade("MULTIPLE_CHOICE", "ABD", "d,b,a"));
        assertEquals("WRONG", PracticeV2Store.Companion.grade("MULTIPLE_CHOICE", "ABD", "AB"));
        assertEquals("CORRECT", PracticeV2Store.Companion.grade("SINGLE_CHOICE", "C", "c"));
        // FILL, and any question with an empty key, stays UNGRADED even when the texts are equal.
        assertEquals("UNGRADED", PracticeV2Store.Companion.grade("FILL", "信息资源", "信息资源"));
        assertEquals("UNGRADED", PracticeV2Store.Companion.grade("SINGLE_CHOICE", "", "A"));
        store = new PracticeV2Store(RuntimeEnvironment.getApplication(), "t.db");
        PracticeManifestItem single = item(0, "SINGLE_CHOICE");
        PracticeRun run = run(subject, manifest(subject, single));
        PracticeContent b = body("e0", "r1", "SINGLE_CHOICE", "B");
        // A save that is not submitted stays UNGRADED, whatever the choice.
        assertEquals("UNGRADED", store.saveLocalAnswer("o", subject, run, single, b, "A", false).getClientResult());
        PracticeAnswer answer = store.saveLocalAnswer("o", subject, run, single, b, "B", true);
        assertEquals("CORRECT", answer.getClientResult());
        assertEquals(answer, store.localAnswers("o", run.getRunId(), true).get("e0"));
        // After a submission, saving again for the same question is refused.
        fails(() -> store.saveLocalAnswer("o", subject, run, single, b, "A", true));
    }

    @Test
    public void resumeIndexFollowsTheSavedCursorUntilANewRoundAndNeverLeavesTheManifest() {
        store = new PracticeV2Store(RuntimeEnvironment.getApplication(), "t.db");
        PracticeScope chapter = new PracticeScope("s1", "CHAPTER", "LAYER", "L1");
        PracticeManifest data = manifest(chapter, item(0, "FILL"), item(1, "FILL"), item(2, "FILL"));
        PracticeRun run = run(chapter, data);
        assertEquals("e0", run.getCurrentExerciseId());
        // Layer L2 has no cursor, so it reports position 0.
        assertEquals(0, store.chapterPosition("o", "s1", "L2", 0).getPosition());
        store.localCursor("o", chapter, run, "e2");
        assertEquals("e2", store.resumeLocalCursor("o", chapter, run).getCurrentExerciseId());
        // Without a new round, the existing run is returned with its saved cursor on e2.
        assertEquals(run.getRunId(), store.createLocalRun("o", chapter, data, false).getRunId());
        PracticeV2Store.PracticePosition position = store.chapterPosition("o", "s1", "L1", 3);
        assertEquals(3, position.getPosition());
        // With the cursor on e2, the last of three exercises, the layer reports position 3 of a
        // total of 3.
        assertEquals(3, position.getTotal());
        PracticeRun next = store.createLocalRun("o", chapter, data, true);
        assertEquals("e0", store.resumeLocalCursor("o", chapter, next).getCurrentExerciseId());
        // Once the new round starts, the old run refuses cursor moves.
        fails(() -> store.localCursor("o", chapter, run, "e1"));
        store.localCursor("o", chapter, next, "gone");
        // A cursor on an id not in the manifest can be saved, but resuming from it is refused.
        fails(() -> store.resumeLocalCursor("o", chapter, next));
    }

    @Test
    public void anAnswerKeepsItsOwnRevisionUntilSwitchedAndTheSwitchArchivesIt() {
        store = new PracticeV2Store(RuntimeEnvironment.getApplication(), "t.db");
        PracticeManifestItem single = item(0, "SINGLE_CHOICE");
        PracticeRun run = run(subject, manifest(subject, single));
        PracticeContent r1 = body("e0", "r1", "SINGLE_CHOICE", "B"), r2 = body("e0", "r2", "SINGLE_CHOICE", "C");
        PracticeAnswer draft = store.saveLocalAnswer("o", subject, run, single, r1, "B", false);
        // The cache is updated to revision r2 while the answer was saved on r1.
        store.cache("o", "m1", Collections.singletonList(r2), store.cacheGeneration());
        assertEquals("r2", store.content("o", "m1", "e0").getContentRevision());
        assertEquals("Q r1", store.originalBody(store.localAnswers("o", run.getRunId(), true).get("e0")).getQuestion());
        // Submitting against r2 is refused while the answer still belongs to r1; it has to be
        // switched first.
        fails(() -> store.saveLocalAnswer("o", subject, run, single, r2, "C", true));
        PracticeAnswer reset = store.switchLocalRevision("o", subject, run, single, r2);
        assertEquals("r2", reset.getContentRevision());
        assertFalse(reset.getSubmitted());
        // The switch returns an unsubmitted answer on r2 and moves the r1 draft into the history.
        assertEquals(Collections.singletonList(draft), store.localHistory("o", run.getRunId(), "e0"));
        assertEquals("CORRECT", store.saveLocalAnswer("o", subject, run, single, r2, "C", true).getClientResult());
    }

    @Test
    public void aRunTombstoneWithoutPayloadStillArchivesTheRunAndFreesTheActiveSlot() {
        store = new PracticeV2Store(RuntimeEnvironment.getApplication(), "t.db");
        // A RUN change with a payload becomes the active run for owner "o" and subject s1.
        store.applyRemote("o", "s1", Collections.singletonList(gson.fromJson("{entityType:'RUN',entityId:'r1',payload:{manifestId:'m1'}}", com.google.gson.JsonObject.class)), null);
        assertEquals("r1", store.activeRun("o", "s1").getRunId());
        // A deleted change with no payload still clears the active run.
        store.applyRemote("o", "s1", Collections.singletonList(gson.fromJson("{entityType:'RUN',entityId:'r1',deleted:true}", com.google.gson.JsonObject.class)), null);
        assertNull(store.activeRun("o", "s1"));
    }

    @Test
    public void questionCacheKeepsTheNewest1000RowsAnd32MiBPerOwnerAndDropsWritesFromBeforeAClear() throws Exception {
        store = new PracticeV2Store(RuntimeEnvironment.getApplication(), "t.db");
        store.cache("p", "m1", Collections.singletonList(body("x", "r1", "FILL", "")), store.cacheGeneration());
        List<PracticeContent> many = new ArrayList<>();
        for (int i = 0; i < 1000; i++) many.add(body("e" + i, "r1", "FILL", ""));
        store.cache("o", "m1", many, store.cacheGeneration());
        // The sleeps make each write land later than the one before.
        Thread.sleep(5);
        store.cache("o", "m1", Collections.singletonList(body("new", "r1", "FILL", "")), store.cacheGeneration());
        // Owner "o" holds at most 1000 rows: the 1001st write keeps the count at 1000, the new row
        // is kept, and owner "p" still has its own row.
        assertEquals(1000, count(store, "o"));
        assertEquals("r1", store.content("o", "m1", "new").getContentRevision());
        assertEquals(1, count(store, "p"));
        // 20 << 20 is 20,971,520 one-byte characters, so each huge row holds over 20 MiB and two
        // of them exceed the 32 MiB a single owner may keep.
        char[] big = new char[20 << 20];
        Arrays.fill(big, 'x');
        String huge = gson.toJson(body("big1", "r1", "FILL", "")).replace("Q r1", new String(big));
        store.cache("q", "m1", Collections.singletonList(gson.fromJson(huge, PracticeContent.class)), store.cacheGeneration());
        Thread.sleep(5);
        store.cache("q", "m1", Collections.singletonList(body("small", "r1", "FILL", "")), store.cacheGeneration());
        Thread.sleep(5);
        store.cache("q", "m1", Collections.singletonList(gson.fromJson(huge.replace("big1", "big2"), PracticeContent.class)), store.cacheGeneration());
        List<String> kept = new ArrayList<>();
        try (android.database.Cursor c = store.getReadableDatabase().rawQuery("SELECT exercise FROM question_cache WHERE owner='q' ORDER BY exercise", null)) {
            while (c.moveToNext()) kept.add(c.getString(0));
        }
        // Writing big2 pushes out the older big1, leaving big2 and small in name order.
        assertEquals(Arrays.asList("big2", "small"), kept);
        long generation = store.cacheGeneration();
        store.clearRebuildableCache();
        // Each clear raises the cache generation by exactly one.
        assertEquals(generation + 1, store.cacheGeneration());
        // A write tagged with the generation from before the clear is dropped, so the table stays
        // empty.
        store.cache("o", "m1", Collections.singletonList(body("late", "r1", "FILL", "")), generation);
        assertEquals(0, count(store, null));
        assertNull(store.content("o", "m1", "late"));
    }
}
