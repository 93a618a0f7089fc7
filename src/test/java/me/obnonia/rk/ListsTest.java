/*
 * Checks the wrong-question book, the collections and the past-papers list. open() logs in through
 * a home entry that needs login and opens it. firstPaperQuestion() makes a wrong answer or a
 * collection on the first past paper's first question. set() opens one set from a list and checks
 * its title and one-question total before going back. The book and the collections are shown empty
 * first, then with counts and chapters.
 */
package me.obnonia.rk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import me.obnonia.rk.baseapp.UserInfo;
import me.obnonia.rk.ui.activity.CollectActivity;
import me.obnonia.rk.ui.activity.ExerciseActivity;
import me.obnonia.rk.ui.activity.HistoryActivity;
import me.obnonia.rk.ui.activity.WrongActivity;

/** L1-L3: wrong-question book, collections and past papers, each list opening its sets. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class ListsTest {
    private final AppDriver app = new AppDriver();

    /** App statics outlive a test in this JVM: log out as a fresh process would be. */
    @After
    public void endSession() {
        // Runs after every test, so the next one starts logged out.
        UserInfo.clearUserInfo(RuntimeEnvironment.getApplication());
    }

    /** Logs in through a login-gated home entry, then opens it. */
    private void open(String mobile, String entry) {
        app.lifecycle = true;
        app.launch();
        app.run("click:tv_next;click:计算机技术资格（中级）;click:" + entry);
        // Login returns to home, so the entry is tapped again after it.
        app.login(mobile);
        app.click(entry);
    }

    /** From home, opens the first past paper and taps an option of its first question (a wrong one, or collect). */
    private void firstPaperQuestion(String tap) throws Exception {
        // Back from the list screen to home, where the past-papers entry is.
        app.back();
        app.click("fghome_lnzt");
        app.click("2023年上半年 综合知识");
        app.await("信息的基本特征不包括");
        app.clickThenWait(tap);
        // Two backs leave the question and the paper list, ending on home.
        app.back();
        app.back();
    }

    /** Opens a set from a list screen: its title, then the question in it. */
    private void set(String button, String title) throws Exception {
        app.click(button);
        app.await("信息的基本特征不包括");
        assertEquals(ExerciseActivity.class, app.current().getClass());
        assertEquals(title, ((TextView) app.find("process_title")).getText().toString());
        // Each set holds the one question added, so the total reads /1.
        assertTrue(app.texts().contains("/1"));
        app.back();
    }

    @Test
    public void wrongBookShowsEmptyThenCountsAndChaptersThatOpenTheirSets() throws Exception {
        open("13600600001", "fghome_ctb");
        assertEquals(WrongActivity.class, app.current().getClass());
        assertTrue(app.find("wrong_empty").isShown());
        // A wrong pick on the first question adds it to the book, under chapter 1.1.
        firstPaperQuestion("客观性");
        app.click("fghome_ctb");
        assertTrue(app.texts().containsAll(List.of("错题本", "1道", "1.1 信息与信息化", "共1题")));
        set("最近错题", "最近错题");
        set("全部错题", "全部错题");
        set("1.1 信息与信息化", "1.1 信息与信息化");
        // Every set returns to the book when closed.
        assertEquals(WrongActivity.class, app.current().getClass());
    }

    @Test
    public void collectionsShowEmptyThenCountsAndChaptersThatOpenTheirSets() throws Exception {
        open("13600600002", "fghome_scj");
        assertEquals(CollectActivity.class, app.current().getClass());
        assertTrue(app.find("collect_empty").isShown());
        firstPaperQuestion("ex_collect");
        app.click("fghome_scj");
        assertTrue(app.texts().containsAll(List.of("收藏夹", "1道", "1.1 信息与信息化", "共1题")));
        set("最近收藏", "最近收藏");
        set("全部收藏", "全部收藏");
        app.click("1.1 信息与信息化");
        app.await("信息的基本特征不包括");
        // Uncollecting the only question empties the collection, so back shows the empty view
        // again.
        app.clickThenWait("ex_collect");
        assertEquals("取消收藏", ShadowToast.getTextOfLatestToast());
        app.back();
        assertEquals(CollectActivity.class, app.current().getClass());
        assertTrue(app.find("collect_empty").isShown());
    }

    @Test
    public void pastPapersAreTabbedByKindOpenTheirSetsAndACourseWithoutAnySaysSo() throws Exception {
        open("13600600003", "fghome_lnzt");
        assertEquals(HistoryActivity.class, app.current().getClass());
        assertTrue(app.texts().containsAll(List.of("历年真题", "综合", "案例", "2023年上半年 综合知识", "2022年下半年 综合知识")));
        app.click("案例");
        assertTrue(app.texts().containsAll(List.of("2023年上半年 案例分析", "2022年下半年 案例分析")));
        app.click("2023年上半年 案例分析");
        app.await("信息化的核心是");
        // The case paper opens with four questions.
        assertEquals("/4", ((TextView) app.find("process_total")).getText().toString());
        app.back();
        app.back();
        // Two backs reach home, where another course without past papers is picked. Its entry
        // gives a no-papers toast and opens no list, so no tab is shown.
        app.click("网络工程师");
        app.click("fghome_lnzt");
        assertEquals("暂无真题", ShadowToast.getTextOfLatestToast());
        assertTrue(!app.texts().contains("综合"));
    }
}
