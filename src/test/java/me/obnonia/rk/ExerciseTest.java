/*
 * Drives the exercise screen on past papers through AppDriver. Each test uses paper() to log in
 * through the past-papers home entry and open one paper. It then taps options, next, the mode
 * button and the answer sheet, and checks the question counter, the texts shown, toasts and the
 * screens reached. at() reads the counter, and page() gives the view of the question on screen so
 * tests can reach widgets inside the pager. report() reads the study tracker's stored string
 * directly to see when its report flag flips.
 */
package me.obnonia.rk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.text.Layout;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import me.obnonia.rk.baseapp.UserInfo;
import me.obnonia.rk.ui.activity.ExerciseActivity;
import me.obnonia.rk.ui.activity.HistoryActivity;
import me.obnonia.rk.ui.activity.WrongActivity;
import me.obnonia.rk.util.StudyStatisticsManager;

/** P3-P5: the exercise screen on past papers (sets from the wrong book and collections: ListsTest). */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class ExerciseTest {
    /**
     * JUnit builds a new test instance per method, so each test gets its own driver and nothing on
     * its stack carries over.
     */
    private final AppDriver app = new AppDriver();

    /** App statics outlive a test in this JVM: log out as a fresh process would be. */
    @After
    public void endSession() {
        // Runs after every test, passed or failed, so the next test starts logged out.
        UserInfo.clearUserInfo(RuntimeEnvironment.getApplication());
    }

    /** Logs in through the past-papers entry and opens a paper. */
    private void paper(String mobile, String tab, String name, String first) throws Exception {
        app.lifecycle = true;
        app.launch();
        // Leaves the guide, picks the intermediate exam and taps past papers. That entry needs
        // login when logged out, so the login screen comes next.
        app.run("click:tv_next;click:计算机技术资格（中级）;click:fghome_lnzt");
        app.login(mobile);
        // Login returns to home, so the entry is tapped again, then the paper's kind tab and the
        // paper by title.
        app.run("click:fghome_lnzt;click:" + tab + ";click:" + name);
        // Waits for the first question's text, which shows only once the paper has loaded. For a
        // paper with no questions, the caller passes the title instead.
        app.await(first);
    }

    /**
     * The one-based number of the question on screen: the first question reads "1", next to a
     * total such as "/7".
     */
    private String at() {
        return ((TextView) app.find("process_now")).getText().toString();
    }

    private View page() {
        // The fragment at the activity's local position is the page the pager shows now. Lookups
        // go through its view so they find this question's widgets and not a neighbouring page's.
        ExerciseActivity a = (ExerciseActivity) app.current();
        return a.getFragments().get(a.getLocalPosition()).requireView();
    }

    @Test
    public void pastPaperShowsItsQuestionsAndTheAnswerSheetJumpsToOne() throws Exception {
        paper("13600500001", "综合", "2023年上半年 综合知识", "信息的基本特征不包括");
        assertEquals(ExerciseActivity.class, app.current().getClass());
        // The mode button names the mode a tap switches to, so reading recite mode here means the
        // paper opened in answering mode.
        assertTrue(app.texts().containsAll(java.util.List.of("2023年上半年 综合知识", "1", "/7", "单选题", "永久性", "背题模式")));
        app.clickThenWait("ex_answersheet");
        assertTrue(app.texts().containsAll(java.util.List.of("答题卡", "多选题")));
        // Tapping cell 5 of the sheet jumps the pager to question 5, and the counter follows.
        app.clickThenWait("5");
        app.await("项目的特点不包括");
        assertEquals("5", at());
    }

    @Test
    public void reciteModeShowsAnswersAndContentLoadsInBlocksOfTen() throws Exception {
        paper("13600500002", "综合", "2022年下半年 综合知识", "信息的基本特征不包括");
        // Question 11's text is absent at the start and appears only once the pager reaches it.
        assertFalse(app.shows("矩阵型组织"));
        app.clickThenWait("ex_cutover");
        assertTrue(app.texts().contains("刷题模式"));
        // In recite mode the current question already shows its correct answer, with no pick
        // needed.
        assertTrue(app.shows("正确答案：C"));
        // Each next moves one question without answering, so ten taps go from 1 to 11.
        for (int i = 0; i < 10; i++) app.clickThenWait("ex_next");
        app.await("矩阵型组织的优点有");
        assertEquals("11", at());
        assertTrue(app.shows("正确答案：ABD"));
        // Switching back hides the answer of the current question again, and the button names
        // recite mode once more.
        app.clickThenWait("ex_cutover");
        assertTrue(app.texts().contains("背题模式"));
        assertFalse(app.shows("正确答案：ABD"));
    }

    @Test
    public void wrongSingleAnswerGoesToTheWrongBookAndARightOneMovesOn() throws Exception {
        paper("13600500003", "综合", "2023年上半年 综合知识", "信息的基本特征不包括");
        // Clears earlier toasts so the checks below see only those raised by these taps.
        ShadowToast.reset();
        // A right single pick moves on at once, from 1 to 2, with no wrong-book toast.
        app.clickThenWait("永久性");
        assertEquals("2", at());
        assertNotEquals("已添加错题本", ShadowToast.getTextOfLatestToast());
        app.clickThenWait("ex_next");
        // On question 3, the option labelled "2" is answer B, a wrong pick.
        app.clickThenWait("2");
        // A wrong single pick keeps the pager on the question, shows both answers and raises the
        // wrong-book toast.
        assertEquals("3", at());
        assertEquals("已添加错题本", ShadowToast.getTextOfLatestToast());
        assertTrue(app.shows("你的答案：B 正确答案：A"));
        // One back leaves the paper for the paper list and the second reaches home, where the
        // wrong-book entry is.
        app.back();
        app.back();
        app.click("fghome_ctb");
        assertEquals(WrongActivity.class, app.current().getClass());
        // Only question 3's chapter is listed, with one question. Question 1, answered right, adds
        // no chapter.
        assertTrue(app.texts().containsAll(java.util.List.of("1道", "1.2 信息系统生命周期", "共1题")));
        assertFalse(app.texts().contains("1.1 信息与信息化"));
    }

    @Test
    public void inTheWrongBookAWrongPickIsNotAddedAgainAndRightOnesLeaveOnlyWhenConfirmed() throws Exception {
        paper("13600500010", "综合", "2023年上半年 综合知识", "信息的基本特征不包括");
        // Wrong on question 1, then two nexts and a wrong pick on question 3, so the book holds
        // two questions.
        app.clickThenWait("客观性");
        app.clickThenWait("ex_next");
        app.clickThenWait("ex_next");
        app.clickThenWait("2");
        app.back();
        app.back();
        app.click("fghome_ctb");
        assertTrue(app.texts().contains("2道"));
        app.click("全部错题");
        app.await("信息的基本特征不包括");
        ShadowToast.reset();
        app.clickThenWait("普遍性");
        // Null means no toast at all after the reset: a repeated wrong pick inside the wrong book
        // raises nothing.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        // No right answer was given, so back leaves the set without the removal dialog.
        app.back();
        assertEquals(WrongActivity.class, app.current().getClass());
        app.click("全部错题");
        app.await("信息的基本特征不包括");
        app.clickThenWait("永久性");
        app.back();
        assertTrue(app.texts().contains("是否将本次答对的题目移出错题本？"));
        // The restart button declines the removal, so both questions and chapter 1.1 stay.
        app.clickThenWait("dialog_iscontinue_restart");
        assertTrue(app.texts().containsAll(java.util.List.of("2道", "1.1 信息与信息化")));
        app.click("全部错题");
        app.await("信息的基本特征不包括");
        app.clickThenWait("永久性");
        app.back();
        // Clicks directly, then sleeps and settles, so work started by the confirm has time to
        // finish before the toast and counts are checked.
        app.find("dialog_iscontinue_continue").performClick();
        Thread.sleep(500);
        app.settle();
        assertEquals("错题已移除", ShadowToast.getTextOfLatestToast());
        assertEquals(WrongActivity.class, app.current().getClass());
        assertTrue(app.texts().containsAll(java.util.List.of("1道", "1.2 信息系统生命周期")));
        assertFalse(app.texts().contains("1.1 信息与信息化"));
    }

    @Test
    public void multipleChoiceAndFillShowTheAnswerOnFirstNextAndMoveOnTheSecond() throws Exception {
        paper("13600500004", "综合", "2022年下半年 综合知识", "信息的基本特征不包括");
        // Next on unanswered question 1 just moves on to question 2, a multiple-choice one.
        app.clickThenWait("ex_next");
        app.clickThenWait("通信网络");
        app.clickThenWait("办公桌椅");
        // The first next after picking options grades them: the pager stays on 2 and shows both
        // answers.
        app.clickThenWait("ex_next");
        assertEquals("2", at());
        assertTrue(app.shows("你的答案：AC 正确答案：ABD"));
        assertEquals("已添加错题本", ShadowToast.getTextOfLatestToast());
        // The second next leaves the graded question.
        app.clickThenWait("ex_next");
        assertEquals("3", at());
        ((EditText) page().findViewById(R.id.fill_input)).setText("信息资源");
        app.clickThenWait("ex_next");
        // As with multiple choice, the first next on a fill question stays and shows the analysis;
        // the second moves to 4.
        assertEquals("3", at());
        assertTrue(app.shows("信息资源的开发和利用是信息化的核心任务。"));
        app.clickThenWait("ex_next");
        assertEquals("4", at());
    }

    @Test
    public void reopeningAPaperOffersToContinueFromTheLastAnsweredQuestion() throws Exception {
        paper("13600500005", "综合", "2023年上半年 综合知识", "信息的基本特征不包括");
        app.clickThenWait("客观性");
        app.clickThenWait("ex_next");
        app.clickThenWait("ex_next");
        app.clickThenWait("2");
        // A single back from the paper lands on the paper list.
        app.back();
        assertEquals(HistoryActivity.class, app.current().getClass());
        app.click("2023年上半年 综合知识");
        // The last answered question was 3, with a wrong pick that kept the pager there, so the
        // prompt names question 3.
        app.await("上次做到第3题，是否继续？");
        app.clickThenWait("dialog_iscontinue_continue");
        app.await("下图表示系统各模块");
        assertEquals("3", at());
    }

    @Test
    public void anEmptyPaperSaysNoQuestionsAndCloses() throws Exception {
        // The case paper has no questions, so the title is awaited in place of a first question.
        paper("13600500006", "案例", "2022年下半年 案例分析", "2022年下半年 案例分析");
        assertEquals("暂无题目", ShadowToast.getTextOfLatestToast());
        // After the no-questions toast the exercise screen closes, back to the paper list.
        assertEquals(HistoryActivity.class, app.current().getClass());
    }

    @Test
    public void collectTogglesAndFeedbackIsSent() throws Exception {
        paper("13600500007", "综合", "2023年上半年 综合知识", "信息的基本特征不包括");
        app.clickThenWait("ex_collect");
        assertEquals("已收藏", ShadowToast.getTextOfLatestToast());
        // A second tap undoes the first, so the toasts alternate.
        app.clickThenWait("ex_collect");
        assertEquals("取消收藏", ShadowToast.getTextOfLatestToast());
        app.clickThenWait("ex_ctfk");
        assertTrue(app.texts().contains("纠错反馈"));
        // Two feedback kinds are picked before sending, and the dialog closes once the feedback is
        // received.
        app.clickThenWait("错别字");
        app.clickThenWait("试题答案");
        app.clickThenWait("tv_btn");
        assertEquals("已收到您的反馈", ShadowToast.getTextOfLatestToast());
        assertFalse(app.texts().contains("纠错反馈"));
    }

    @Test
    public void inlineImageComesFromTheServerAndATapOpensTheFullScreenPreview() throws Exception {
        paper("13600500008", "综合", "2023年上半年 综合知识", "信息的基本特征不包括");
        app.clickThenWait("ex_next");
        app.clickThenWait("ex_next");
        // Question 3 holds an inline image, reached with two nexts from question 1.
        TextView question = page().findViewById(R.id.single_question);
        ImageSpan[] images = new ImageSpan[0];
        // Polls up to 50 times, 100 ms apart (about five seconds), settling each time. It stops
        // once the question text has an image span whose drawable is at least 100 px wide, so the
        // check covers the loaded image and not just the span.
        for (int i = 0; i < 50 && (images.length == 0 || images[0].getDrawable().getBounds().width() < 100); i++) {
            Thread.sleep(100);
            app.settle();
            Spanned text = (Spanned) question.getText();
            images = text.getSpans(0, text.length(), ImageSpan.class);
        }
        // The span's source is a path on the server, so the image comes from there.
        assertTrue(images[0].getSource().endsWith("/files/diagram.png"));
        assertTrue(images[0].getDrawable().getBounds().width() >= 100);
        Layout layout = question.getLayout();
        int start = ((Spanned) question.getText()).getSpanStart(images[0]);
        // The touch lands 5 px inside the image's top-left corner. The layout gives the span's x
        // and its line's top in text coordinates, and the total padding shifts them into the
        // view's coordinates.
        float x = layout.getPrimaryHorizontal(start) + question.getTotalPaddingLeft() + 5;
        float y = layout.getLineTop(layout.getLineForOffset(start)) + question.getTotalPaddingTop() + 5;
        // A down and an up at the same point, 10 ms apart, form the tap the question's touch
        // handling turns into opening the preview.
        question.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        question.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        app.settle();
        assertTrue(app.find("question_image_preview_image").isShown());
        // Closing the preview returns to the exercise screen, not past it.
        app.clickThenWait("question_image_preview_close");
        assertEquals(ExerciseActivity.class, app.current().getClass());
    }

    @Test
    public void studyReportIsSentOnceAfterTheConfiguredNumberOfAnswers() throws Exception {
        paper("13600500009", "综合", "2023年上半年 综合知识", "信息的基本特征不包括");
        app.clickThenWait("客观性");
        app.clickThenWait("ex_next");
        app.clickThenWait("ex_next");
        app.clickThenWait("1");
        // Two answers so far, on questions 1 and 3, so the count is 2 and no report has gone out.
        assertEquals("2:false", report());
        app.clickThenWait("系统分析");
        // The third answer reaches the configured number, so the flag turns true.
        assertEquals("3:true", report());
        app.clickThenWait("重复性");
        // A further answer changes neither part, so the report is not sent a second time.
        assertEquals("3:true", report());
    }

    /** The tracker's state "count:reported" for this user and course, read from the store it writes. */
    private String report() {
        // The logged-in session's open id is part of the key.
        String user = UserInfo.getSessionSnapshot(RuntimeEnvironment.getApplication()).openId;
        // The key joins the tracker's prefix, the id's length, the id and the course key as it
        // stands. Null means the tracker has stored nothing yet.
        return StudyStatisticsManager.INSTANCE.getSp().getString("EXERCISES_3:v2:" + user.length() + ":" + user + ":s-sim", null);
    }
}
