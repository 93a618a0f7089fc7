/*
 * Robolectric tests of the mock exam flow on a tall 360dp-wide screen, driven through AppDriver.
 * app.run takes semicolon-separated steps such as click:id, back and type:id=text. Each test logs
 * in through the home mock entry with openMockPre, starts paper m1 and checks screens with on()
 * and result numbers with text(). The first start of a user opens the paper at once. Later starts
 * go through a confirm dialog and are then made to open by GDTAdSdk.failNext or by advancing 5200
 * ms. The result screen's four numbers are checked against the paper in the class comment: 10
 * points over 6 questions, pass at 6.
 */
package me.obnonia.rk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import me.obnonia.rk.baseapp.UserInfo;
import me.obnonia.rk.ui.activity.ExerciseActivity;
import me.obnonia.rk.ui.activity.MainActivity;
import me.obnonia.rk.ui.activity.MockActivity;
import me.obnonia.rk.ui.activity.MockPreActivity;
import me.obnonia.rk.ui.activity.MockResultActivity;
import me.obnonia.rk.ui.activity.WebActivity;
import me.obnonia.rk.util.StudyStatisticsManager;

/** M1-M4 on paper m1 of the server's catalogue (q1 C, q2 ABD, q5 B, q7 D, q8 ABC, q6 subjective; 1+2+1+1+2+3 points, pass 6). */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class MockTest {
    private final AppDriver app = new AppDriver();

    /** The app's statics outlive a test's fresh install: each test starts logged out. */
    @Before
    public void loggedOut() {
        // Logging out before each test matters because openMockPre expects the mock entry to lead
        // to the login screen.
        UserInfo.clearUserInfo(RuntimeEnvironment.getApplication());
    }

    /** Fresh install, exam picked, logged in through the home "模拟考试" entry, which then opens the mock info page. */
    private void openMockPre(String mobile) {
        app.lifecycle = true;
        app.launch();
        // The mock entry tapped while logged out opens login, so after app.login the entry is
        // tapped again to reach MockPreActivity.
        app.run("click:tv_next;click:计算机技术资格（中级）;click:fghome_mnks");
        app.login(mobile);
        app.click("fghome_mnks");
    }

    /**
     * The visible texts are joined with "|" and each expected text only has to be a substring, so
     * partial strings like "/6" match.
     */
    private void on(Class<?> screen, String... texts) {
        assertEquals(screen, app.current().getClass());
        String all = String.join("|", app.texts());
        for (String t : texts) assertTrue(t + " in " + all, all.contains(t));
    }

    /**
     * The ids' texts are joined with single spaces; for the four result ids a pass gives "8 10 6
     * 5": score, total score, question count, right count.
     */
    private String text(String... ids) {
        StringBuilder out = new StringBuilder();
        for (String id : ids) out.append(out.length() > 0 ? " " : "").append(((TextView) app.find(id)).getText());
        return out.toString();
    }

    private void submitNow() {
        // Backing out of the exam opens the leave dialog; its straight-submit button hands in the
        // paper as answered so far.
        app.run("back;click:dialog_mock_straight_submit");
    }

    /**
     * Down, move and up events share one timestamp at x=100. The finger starts at y=500 and ends
     * at 500+dy, so pull(-400) drags up to y=100 and pull(400) drags down to y=900; then 100 ms
     * are advanced.
     */
    private void pull(int dy) {
        View v = app.find("mock_record_refresh");
        long t = SystemClock.uptimeMillis();
        for (int a : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, a, 100, a == MotionEvent.ACTION_DOWN ? 500 : 500 + dy, 0));
        app.advance(100);
    }

    @Test
    public void m1InfoPageShowsThePaperAndTheFirstMockOfTheDayStartsAtOnce() throws InterruptedException {
        // The stored value starts with another sub key, so only an upload for this user can make
        // it equal this user's key plus "true".
        StudyStatisticsManager.INSTANCE.getSp().put("MOCK_EXERCISES", "u0_s0true"); // another user's upload on this device
        openMockPre("13910000001");
        on(MockPreActivity.class, "系统集成项目管理工程师 模拟考试（一）", "90分钟", "10分", "6道", "主观题作答即得分");
        app.click("mockpre_start");
        String uploaded = StudyStatisticsManager.INSTANCE.getSubKey() + "true";
        // This polls in real time, up to 50 sleeps of 100 ms, for the stored value to change.
        for (int i = 0; i < 50 && !uploaded.equals(StudyStatisticsManager.INSTANCE.getSp().getString("MOCK_EXERCISES", "")); i++) Thread.sleep(100);
        assertEquals(uploaded, StudyStatisticsManager.INSTANCE.getSp().getString("MOCK_EXERCISES", ""));
        // The first start skips the dialog and opens the paper with the full 90:00 on the clock.
        on(MockActivity.class, "90:00", "/6", "信息的基本特征不包括");
    }

    @Test
    public void laterStartsNeedAnAdUnlessItFailsOrANoAdWindowIsOpen() {
        openMockPre("13910000002");
        app.click("mockpre_start");
        submitNow();
        // The second start stays on the info page with a 60-minute offer; cancelling returns to
        // the main screen, and confirming then tapping AD also ends there.
        app.run("click:mock_result_again;click:mockpre_start");
        on(MockPreActivity.class, "60分钟", "无", "观看一段视频广告即可继续使用");
        app.click("tv_cancel");
        on(MainActivity.class);
        app.run("click:fghome_mnks;click:mockpre_start;click:tv_confirm;click:AD");
        on(MainActivity.class);
        // With the next ad made to fail, confirming opens the exam, with 60:00 on the clock.
        com.qq.e.comm.managers.GDTAdSdk.failNext = true;
        app.run("click:fghome_mnks;click:mockpre_start;click:tv_confirm");
        on(MockActivity.class, "60:00");
        submitNow();
        app.run("click:mock_result_again;click:mockpre_start;click:tv_confirm");
        // Confirming and then waiting 5200 ms opens the exam with the full 90:00.
        app.advance(5200);
        on(MockActivity.class, "90:00");
        submitNow();
        app.run("click:mock_result_again;click:mockpre_start");
        // The start right after that opens at once, with 60:00.
        on(MockActivity.class, "60:00");
    }

    @Test
    public void m2TakingAMockCollectsReportsJumpsRetakesAndSubmitsAtTimeOut() {
        openMockPre("13910000003");
        app.click("mockpre_start");
        // Answering question 1 moves on to the multiple-choice question by itself, after the wait.
        app.clickThenWait("永久性");
        on(MockActivity.class, "多选题", "下列属于信息化基础设施的有");
        app.click("ex_collect");
        assertEquals("已收藏", ShadowToast.getTextOfLatestToast());
        app.run("click:ex_ctfk;click:错别字;click:试题内容;click:tv_btn");
        assertEquals("已收到您的反馈", ShadowToast.getTextOfLatestToast());
        app.run("click:ex_answersheet;click:6");
        on(MockActivity.class, "简答题", "交卷");
        // A retake from the leave dialog goes through the same confirm and 5200 ms wait, then
        // shows a fresh paper from question 1.
        app.run("back;click:重新考试;click:tv_confirm");
        app.advance(5200);
        on(MockActivity.class, "信息的基本特征不包括");
        app.click("ex_answersheet");
        // A blue answer-sheet item would mean question 1 counted as answered; on the new paper it
        // must not.
        assertFalse(((TextView) app.find("1")).getCurrentTextColor() == android.graphics.Color.parseColor("#4185F6")); // the old paper's pick is gone
        app.click("close_dialog");
        // 91 minutes is past the 90-minute limit, so the paper is handed in without a tap. With
        // nothing answered the result reads 0 of 10, 6 questions, 0 right, below the pass of 6.
        app.advance(91L * 60 * 1000);
        on(MockResultActivity.class, "很遗憾", "成绩不合格");
        assertEquals("0 10 6 0", text("mock_result_score", "mock_result_totalscore", "mock_result_totalcount", "mock_result_rightcount"));
        app.click("iv_banner_pic");
        on(WebActivity.class);
    }

    @Test
    public void m3SubmitCardCountsAnswersAndTheServerScoresThePaper() {
        openMockPre("13910000004");
        app.click("mockpre_start");
        app.clickThenWait("永久性");
        app.run("click:通信网络;click:数据中心;click:云计算平台;click:ex_next");
        app.advance(600);
        app.clickThenWait("系统分析");
        app.clickThenWait("重复性");
        app.run("click:范围;click:ex_next");
        app.advance(600);
        app.run("type:fill_input=规划、分析、设计、实施、运维;click:ex_next;click:mock_submit");
        // All six questions count as answered, the subjective one included, because the fill text
        // was typed.
        assertEquals("6 0", text("answered", "not_answered"));
        // Going back from the submit dialog and opening it again keeps the counts unchanged.
        app.run("click:dialog_mock_exit_back;click:ex_next;click:mock_submit");
        assertEquals("6 0", text("answered", "not_answered"));
        app.click("dialog_mock_exit_continue");
        on(MockResultActivity.class, "恭喜", "成绩合格");
        assertFalse(app.texts().contains("确定交卷吗？"));
        // 8 of 10 points with 5 of 6 right clears the pass mark of 6, so the banner is hidden.
        assertEquals("8 10 6 5", text("mock_result_score", "mock_result_totalscore", "mock_result_totalcount", "mock_result_rightcount"));
        assertEquals(View.GONE, app.find("iv_banner_pic").getVisibility());
        app.click("mock_result_check");
        on(ExerciseActivity.class, "模拟考卷", "你的答案：C 正确答案：C");
        app.run("back;click:mock_result_again");
        // A retake after a handed-in paper moves on to the next paper.
        on(MockPreActivity.class, "系统集成项目管理工程师 模拟考试（二）");
    }

    @Test
    public void scoringJudgesChoicesByTheKeyCountsFilledSubjectiveAnswersAndPassesAtThePassMark() {
        openMockPre("13910000005");
        app.click("mockpre_start");
        app.clickThenWait("永久性");
        app.run("click:通信网络;click:数据中心;click:云计算平台;click:ex_next");
        app.advance(600);
        app.clickThenWait("系统规划");
        app.click("ex_next");
        app.advance(600);
        app.run("click:范围;click:进度;click:成本;click:天气;click:ex_next");
        app.advance(600);
        app.type("fill_input", "见教材");
        submitNow();
        on(MockResultActivity.class, "恭喜");
        assertFalse(app.texts().contains("确定要离开考试吗？"));
        // 6 points meets the pass mark of 6 exactly, so the paper passes with only 3 right.
        assertEquals("6 10 6 3", text("mock_result_score", "mock_result_totalscore", "mock_result_totalcount", "mock_result_rightcount"));
    }

    @Test
    public void leavingForNowKeepsAnswersAndTimeForContinueWhileRetakeStartsAFreshPaper() {
        openMockPre("13910000006");
        app.click("mockpre_start");
        app.clickThenWait("时效性");
        // Leaving for now (暂离) keeps the paper open, so the mock entry then offers to continue it
        // or to start over.
        app.run("back;click:暂离;click:fghome_mnks");
        on(MockActivity.class, "你有未完成的考试，是否继续？");
        app.click("重新考试");
        on(MockPreActivity.class, "90分钟");
        app.run("click:mockpre_start;click:tv_confirm");
        app.advance(5200);
        app.clickThenWait("永久性");
        app.run("click:ex_answersheet;click:6;type:fill_input=规划");
        // Ten minutes pass inside the exam before it is left again, so after continuing the clock
        // reads 90 - 10 = 80 minutes.
        app.advance(10L * 60 * 1000);
        app.run("back;click:暂离");
        on(MainActivity.class);
        app.run("click:fghome_mnks;click:继续考试");
        app.advance(1000);
        on(MockActivity.class, "简答题", "规划");
        assertTrue(text("mock_resttime").startsWith("80:0"));
        app.run("click:ex_next;click:mock_submit");
        assertEquals("2 4", text("answered", "not_answered"));
        app.click("dialog_mock_exit_continue");
        // Two answered questions giving 4 points fits only question 1's 1 point plus the
        // subjective question's 3.
        assertEquals("4 10 6 2", text("mock_result_score", "mock_result_totalscore", "mock_result_totalcount", "mock_result_rightcount"));
    }

    @Test
    public void reviewShowsTheKeyOfAnUnansweredFillWithoutTakingItAsTheAnswer() {
        openMockPre("13910000008");
        app.click("mockpre_start");
        submitNow();
        app.run("back;click:我的;click:mine_mkjl;click:item_mockrecord_view;click:ex_answersheet;click:6");
        on(ExerciseActivity.class, "简答题", "系统规划、系统分析、系统设计、系统实施、系统运行与维护。");
        app.click("ex_answersheet");
        // The review shows the key text of the unanswered fill, yet its answer-sheet item keeps
        // the plain col_222 colour, not the answered one.
        assertEquals(app.current().getColor(R.color.col_222), ((TextView) app.find("6")).getCurrentTextColor());
    }

    @Test
    public void m4RecordsPageSubmittedMocksRefreshAndOpenTheirReview() {
        openMockPre("13910000007");
        app.click("mockpre_start");
        submitNow();
        // Only this second start needs the dialog and the 5200 ms wait; the nine loop starts open
        // at once. That makes 11 handed-in papers, the last one scoring 1.0 from question 1.
        app.run("click:mock_result_again;click:mockpre_start;click:tv_confirm");
        app.advance(5200);
        for (int i = 0; i < 9; i++) {
            submitNow();
            app.run("click:mock_result_again;click:mockpre_start");
        }
        app.clickThenWait("永久性");
        submitNow();
        app.run("back;click:我的;click:mine_mkjl");
        on(me.obnonia.rk.ui.activity.mine.MockRecordActivity.class, "模考记录", "考试成绩:1.0分", "考试时间:");
        RecyclerView list = (RecyclerView) app.find("mock_record_list");
        // 11 records exist but the first load shows 10.
        assertEquals(10, list.getAdapter().getItemCount());
        list.scrollToPosition(9);
        app.advance(100);
        // Pulling up at the end of the list loads the 11th record; pulling down at the top reloads
        // only the first 10.
        pull(-400);
        assertEquals(11, list.getAdapter().getItemCount());
        list.scrollToPosition(0);
        app.advance(100);
        pull(400);
        assertEquals(10, list.getAdapter().getItemCount());
        app.click("item_mockrecord_view");
        on(ExerciseActivity.class, "模拟考卷", "你的答案：C 正确答案：C");
    }
}
