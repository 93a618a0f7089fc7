/*
 * Parses the success body as a JSON array of mock review items and maps each one onto an
 * ExerciseDatabaseBean tied to the activity's current subject and layer. A non-blank submitted
 * answer is also copied into a subject-scoped practice store chosen by the bean's question form.
 * Only after the loop is the list given to the view model.
 */
package me.obnonia.rk.ui.activity

import com.google.gson.Gson

import java.util.ArrayList

import me.obnonia.rk.api.ApiCallback
import me.obnonia.rk.api.HttpResponse
import me.obnonia.rk.bean.engbeans.ExerciseDatabaseBean
import me.obnonia.rk.bean.engbeans.ExerciseDatabaseBean.ExercisePreformType.FILL
import me.obnonia.rk.bean.engbeans.ExerciseDatabaseBean.ExercisePreformType.MULTIPLE
import me.obnonia.rk.bean.engbeans.ExerciseDatabaseBean.ExercisePreformType.SINGLE
import me.obnonia.rk.bean.engbeans.MockReview
import me.obnonia.rk.util.PracticePreferences
import me.obnonia.rk.util.SharedPreferencesUtils
import me.obnonia.rk.util.StringUtils

/**
 * Builds pages from mock review items, which carry full question content and the submitted answer.
 * The finished list replaces the page data in one call.
 */
class GetMockReviewObserver(private val activity: ExerciseActivity) : ApiCallback<HttpResponse<*>?>(activity) {
    public override fun onSuccess(model: String) {
        // The type token keeps the element type that a plain List class would lose to erasure, so
        // Gson builds MockReview_item objects.
        val typeList = MockReviewItemListType().type
        val mockReviewItemList = Gson().fromJson<List<MockReview.MockReview_item>>(model, typeList)
        val exerciseData: MutableList<ExerciseDatabaseBean> = ArrayList()
        // Pages follow the order of the JSON array.
        for (reviewItem in mockReviewItemList) {
            // Every item is given position 0.
            val exerciseDatabase = ExerciseDatabaseBean(
                activity.localSubjectOpenId,
                activity.layersOpenId,
                reviewItem.openId,
                reviewItem.type,
                reviewItem.typeDisplay,
                reviewItem.question,
                reviewItem.optionA,
                reviewItem.optionB,
                reviewItem.optionC,
                reviewItem.optionD,
                reviewItem.optionE,
                reviewItem.answer,
                reviewItem.analysis,
                0,
                reviewItem.collect.toBoolean(),
                reviewItem.submitAnswer,
                optionF = reviewItem.optionF
            )
            // The bean is added before the answer check, so items with no submitted answer still
            // get a page.
            exerciseData.add(exerciseDatabase)
            // Only non-blank submitted answers are remembered, in subject-scoped stores. Single
            // and multiple choice share one store, fill-in has its own, and other types are
            // skipped.
            if (!StringUtils.isBlank(reviewItem.submitAnswer)) {
                // Both store names are the subjectFor result plus a fixed suffix, so each subject
                // keeps its own remembered answers. Both stores are reopened for every item that
                // has an answer.
                val exerciseRememberedSp = SharedPreferencesUtils.practice(
                    activity,
                    PracticePreferences.subjectFor(activity) + "ExerciseRemembered"
                )
                val exerciseFillRememberedSp = SharedPreferencesUtils.practice(
                    activity,
                    PracticePreferences.subjectFor(activity) + "ExerciseRemembered_Fill"
                )
                // preformType comes from the bean built above, not from the raw review item.
                when (exerciseDatabase.preformType) {
                    // Stores are keyed by the exercise openId, so a later item with the same
                    // openId overwrites the earlier answer.
                    SINGLE -> exerciseRememberedSp.put(reviewItem.openId, reviewItem.submitAnswer)
                    MULTIPLE -> exerciseRememberedSp.put(reviewItem.openId, reviewItem.submitAnswer)
                    FILL -> exerciseFillRememberedSp.put(reviewItem.openId, reviewItem.submitAnswer)
                    else -> {}
                }
            }
        }
        // An empty array still replaces the page data, with an empty list.
        activity.viewModel.setExercisePageData(exerciseData)
    }

}
