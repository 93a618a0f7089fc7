/*
 * Holds app-wide LiveData streams: the user, the consent flag, discipline and subject lists and
 * choices, knowledge and history layers, banners, wrong-question data, and the practice and mock
 * exam state. Each setter goes through set, which writes at once on the main thread and posts from
 * any other thread. The mock and exercise streams start with placeholder values built by the ini
 * factories, and the clear methods restore them. ensurePracticeOwner ties the practice and mock
 * state to one user and resets it when the user changes.
 */
package me.obnonia.rk.ui;

import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.obnonia.rk.bean.engbeans.Answer;
import me.obnonia.rk.bean.engbeans.Banner;
import me.obnonia.rk.bean.engbeans.Discipline;
import me.obnonia.rk.bean.engbeans.ExerciseContent;
import me.obnonia.rk.bean.engbeans.ExerciseDatabaseBean;
import me.obnonia.rk.bean.engbeans.Layer;
import me.obnonia.rk.bean.engbeans.Mock;
import me.obnonia.rk.bean.engbeans.MockPre;
import me.obnonia.rk.bean.engbeans.MockSubmit;
import me.obnonia.rk.bean.engbeans.Subject;
import me.obnonia.rk.bean.engbeans.Wrong;
import me.obnonia.rk.bean.oldbeans.BannerHomeBean;
import me.obnonia.rk.bean.oldbeans.UserInfoBean;

/**
 * 全局共享数据（由BaseApplication持有一份）。"ini"占位值表示尚无数据，观察者会忽略它。
 */
public class GlobalViewModel {

    /**
     * Streams created without a value read null from getValue until they are first set; only the
     * mock, answer and exercise streams below start filled.
     */
    private final MutableLiveData<UserInfoBean> userInfoBean = new MutableLiveData<>();
    private final MutableLiveData<Boolean> isAgreed = new MutableLiveData<>();
    private final MutableLiveData<List<Discipline>> listOfDiscipline = new MutableLiveData<>();
    private final MutableLiveData<Discipline> localDiscipline = new MutableLiveData<>();
    private final MutableLiveData<List<Subject>> listOfSubject = new MutableLiveData<>();
    private final MutableLiveData<Subject> localSubject = new MutableLiveData<>();
    private final MutableLiveData<List<Layer>> listOfKnowledge = new MutableLiveData<>();
    private final MutableLiveData<List<Banner>> listOfBanner = new MutableLiveData<>();
    private final MutableLiveData<BannerHomeBean> homeBanner = new MutableLiveData<>();
    private final MutableLiveData<List<Layer>> listOfHistory = new MutableLiveData<>();
    private final MutableLiveData<Wrong> wrong = new MutableLiveData<>();
    private final MutableLiveData<Object> mockRecord = new MutableLiveData<>();
    /**
     * Starts with the placeholder, so observers receive it on first subscribe instead of nothing.
     */
    private final MutableLiveData<MockPre> mockPre = new MutableLiveData<>(iniMockPre());
    private final MutableLiveData<Mock> mock = new MutableLiveData<>(iniMock());
    private final MutableLiveData<MockSubmit> mockSubmit = new MutableLiveData<>(iniMockSubmit());
    /**
     * Starts as an empty mutable list rather than null.
     */
    private final MutableLiveData<List<Answer>> answerCollection = new MutableLiveData<>(new ArrayList<>());
    private final MutableLiveData<List<ExerciseDatabaseBean>> exercisePageData = new MutableLiveData<>(iniExercisePageData());
    private final MutableLiveData<List<ExerciseContent>> newestExerciseContent = new MutableLiveData<>(iniExerciseContent());

    /**
     * Owner of the current practice data; it is null until the first ensurePracticeOwner call,
     * which therefore always resets.
     */
    private String practiceOwner;

    private static MockPre iniMockPre() {
        // explain set to "ini" marks this as the placeholder; the duration and counts are zero.
        return new MockPre("", 0L, 0, 0, "ini", false);
    }

    private static Mock iniMock() {
        return new Mock("ini", 0L, 0L, new ArrayList<>());
    }

    private static MockSubmit iniMockSubmit() {
        // ini true marks the placeholder result; all scores and counts are zero.
        return new MockSubmit(true, false, 0, 0, 0, 0, "");
    }

    private static List<ExerciseDatabaseBean> iniExercisePageData() {
        List<ExerciseDatabaseBean> list = new ArrayList<>();
        // A one-item mutable list whose entry carries "ini" in place of real question data.
        list.add(new ExerciseDatabaseBean(null, null, "", "", "", "", null, null, null, null, null, null, "ini",
                0, false, null, ExerciseDatabaseBean.ExercisePreformType.FILL, null));
        return list;
    }

    private static List<ExerciseContent> iniExerciseContent() {
        // Unlike the page-data placeholder, this list is immutable, so code must replace it rather
        // than add to it.
        return Collections.singletonList(new ExerciseContent("", "", null, null, null, null, null, null, "ini", null));
    }

    /** 主线程上同步设置，其它线程post到主线程 */
    private static <T> void set(MutableLiveData<T> data, T value) {
        // setValue updates and notifies at once; postValue defers to the main thread, and several
        // posts made before it runs deliver only the last value.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            data.setValue(value);
        } else {
            data.postValue(value);
        }
    }

    /**
     * Getters return the live object itself, so callers can observe it or set it directly,
     * bypassing the thread check in set.
     */
    public MutableLiveData<UserInfoBean> getUserInfoBean() {
        return userInfoBean;
    }

    public void setUserInfoBean(UserInfoBean bean) {
        set(userInfoBean, bean);
    }

    public MutableLiveData<Boolean> getIsAgreed() {
        return isAgreed;
    }

    public void setIsAgreed(boolean agreed) {
        set(isAgreed, agreed);
    }

    public MutableLiveData<List<Discipline>> getListOfDiscipline() {
        return listOfDiscipline;
    }

    public void setDisciplineList(List<Discipline> list) {
        set(listOfDiscipline, list);
    }

    public MutableLiveData<Discipline> getLocalDiscipline() {
        return localDiscipline;
    }

    public void setLocalDiscipline(Discipline discipline) {
        set(localDiscipline, discipline);
    }

    public MutableLiveData<List<Subject>> getListOfSubject() {
        return listOfSubject;
    }

    public void setSubjectList(List<Subject> list) {
        set(listOfSubject, list);
    }

    public MutableLiveData<Subject> getLocalSubject() {
        return localSubject;
    }

    public void setLocalSubject(Subject subject) {
        set(localSubject, subject);
    }

    public MutableLiveData<List<Layer>> getListOfKnowledge() {
        return listOfKnowledge;
    }

    public void setKnowledge(List<Layer> list) {
        set(listOfKnowledge, list);
    }

    public MutableLiveData<List<Banner>> getListOfBanner() {
        return listOfBanner;
    }

    public void setListOfBanner(List<Banner> list) {
        set(listOfBanner, list);
    }

    public MutableLiveData<BannerHomeBean> getHomeBanner() {
        return homeBanner;
    }

    public void setHomeBanner(BannerHomeBean bean) {
        set(homeBanner, bean);
    }

    public MutableLiveData<List<Layer>> getListOfHistory() {
        return listOfHistory;
    }

    public void setHistory(List<Layer> list) {
        set(listOfHistory, list);
    }

    public MutableLiveData<Wrong> getWrong() {
        return wrong;
    }

    public void setWrong(Wrong bean) {
        set(wrong, bean);
    }

    /**
     * Has no setter here; writers go through the returned object.
     */
    public MutableLiveData<Object> getMockRecord() {
        return mockRecord;
    }

    public MutableLiveData<MockPre> getMockPre() {
        return mockPre;
    }

    public void setMockPre(MockPre bean) {
        set(mockPre, bean);
    }

    /**
     * A fresh placeholder is built on each clear, so changes made to an earlier placeholder do not
     * carry over.
     */
    public void clearMockPre() {
        set(mockPre, iniMockPre());
    }

    public MutableLiveData<Mock> getMock() {
        return mock;
    }

    public void setMock(Mock bean) {
        set(mock, bean);
    }

    public void clearMock() {
        set(mock, iniMock());
    }

    public MutableLiveData<MockSubmit> getMockSubmit() {
        return mockSubmit;
    }

    public void setMockSubmit(MockSubmit bean) {
        set(mockSubmit, bean);
    }

    public MutableLiveData<List<Answer>> getAnswerCollection() {
        return answerCollection;
    }

    public void setAnswerCollection(List<Answer> list) {
        set(answerCollection, list);
    }

    /**
     * A new empty list is set, so a list handed out earlier is not emptied under its holder.
     */
    public void clearAnswerCollection() {
        set(answerCollection, new ArrayList<>());
    }

    public MutableLiveData<List<ExerciseDatabaseBean>> getExercisePageData() {
        return exercisePageData;
    }

    public void setExercisePageData(List<ExerciseDatabaseBean> list) {
        set(exercisePageData, list);
    }

    public void clearExercisePageData() {
        set(exercisePageData, iniExercisePageData());
    }

    public void clearNewestExerciseContent() {
        set(newestExerciseContent, iniExerciseContent());
    }

    /**
     * 练习数据属于一个用户：用户变化时清空练习与模考的临时数据
     */
    public void ensurePracticeOwner(String owner) {
        // A null owner counts as "", the same as an empty one.
        String current = owner == null ? "" : owner;
        // Example: calling with u1 and then u1 again does nothing the second time; a later call
        // with u2 resets.
        if (current.equals(practiceOwner)) {
            return;
        }
        practiceOwner = current;
        // Resets six streams: page data, newest content, answers, mock, mock preview and, just
        // after these, the mock result. wrong, mockRecord and the other streams keep their values.
        clearExercisePageData();
        clearNewestExerciseContent();
        clearAnswerCollection();
        clearMock();
        clearMockPre();
        set(mockSubmit, iniMockSubmit());
    }
}
