package me.obnonia.rk.ui.activity

import com.google.gson.Gson

import java.lang.reflect.Type
import java.util.ArrayList

import me.obnonia.rk.api.ApiCallback
import me.obnonia.rk.api.HttpResponse
import me.obnonia.rk.baseapp.AppConfig
import me.obnonia.rk.bean.engbeans.ExerciseDatabaseBean
import me.obnonia.rk.bean.engbeans.ExerciseDatabaseBean.ExercisePreformType.FILL
import me.obnonia.rk.bean.engbeans.ExerciseDatabaseBean.ExercisePreformType.MULTIPLE
import me.obnonia.rk.bean.engbeans.ExerciseDatabaseBean.ExercisePreformType.SINGLE
import me.obnonia.rk.bean.engbeans.ExerciseFrame
import me.obnonia.rk.util.PracticePreferences
import me.obnonia.rk.util.SharedPreferencesUtils
import me.obnonia.rk.util.SpStore
import me.obnonia.rk.util.StringUtils

/**
 * Builds the page list from question frames. Question text, options, answer and analysis start
 * empty; only ids, type and the collect flag come from the frame.
 */
class GetExerciseObserver(
    private val activity: ExerciseActivity,
    private val layersOpenId: String,
    private val subjectOpenId: String
) : ApiCallback<HttpResponse<*>?>(activity) {
    override fun onSuccess(model: String) {
        val typeList: Type = ExerciseFrameListType().type
        val exerciseFrameList = Gson().fromJson<List<ExerciseFrame>>(model, typeList)
        val exerciseData = ArrayList<ExerciseDatabaseBean>()
        // Stays empty unless the screen was entered from a knowledge point or an exam, so no
        // answer is restored otherwise.
        var restoredAnswer = ""
        // Passed post-incremented, so frames get positions 0, 1, 2 and onward in list order.
        var position = 0
        for (frame in exerciseFrameList) {
            val exerciseRememberedSp = SharedPreferencesUtils.practice(activity,
                PracticePreferences.subjectFor(activity) + "ExerciseRemembered")
            val exerciseFillRememberedSp = SharedPreferencesUtils.practice(activity,
                PracticePreferences.subjectFor(activity) + "ExerciseRemembered_Fill")
            //从知识点或考试进入时，读取上次的作答记录
            if (activity.from == AppConfig.KNOWLEDGE_ENTER||activity.from == AppConfig.EXAM_ENTER) {
                val otherExerciseSp = SpStore.getLastKnowledgeExercise(activity, layersOpenId)
                restoredAnswer = otherExerciseSp.getString(frame.openId, "")!!
            }
            // Every frame with a non-blank restored answer counts as done.
            if (!StringUtils.isBlank(restoredAnswer)) activity.numOfDone++
            val exerciseDatabase = ExerciseDatabaseBean(
                subjectOpenId,
                layersOpenId,
                frame.openId,
                frame.type,
                frame.typeDisplay,
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                position++,
                frame.collect.toBoolean(),
                restoredAnswer
            )
            exerciseData.add(exerciseDatabase)
            // Copies restored answers into subject-scoped stores. Single and multiple choice share
            // one store, fill-in uses its own, and other types are not stored.
            if (activity.from == AppConfig.KNOWLEDGE_ENTER||activity.from == AppConfig.EXAM_ENTER) {
                when (exerciseDatabase.preformType) {
                    SINGLE -> exerciseRememberedSp.put(frame.openId, restoredAnswer)
                    MULTIPLE -> exerciseRememberedSp.put(frame.openId, restoredAnswer)
                    FILL -> exerciseFillRememberedSp.put(frame.openId, restoredAnswer)
                    else -> {}
                }
            }
        }
        activity.viewModel.setExercisePageData(exerciseData)
    }

}
