package me.obnonia.rk.ui.activity

import android.widget.TextView

import androidx.viewpager2.widget.ViewPager2

import com.google.gson.Gson

import java.lang.reflect.Type
import java.util.ArrayList

import me.obnonia.rk.R
import me.obnonia.rk.api.ApiCallback
import me.obnonia.rk.api.HttpResponse
import me.obnonia.rk.bean.engbeans.ExerciseContent
import me.obnonia.rk.util.StringUtils

class GetExerciseContentObserver(
    private val activity: ExerciseActivity,
    private val blockPosition: Int
) : ApiCallback<HttpResponse<*>?>(activity) {
    override fun onSuccess(model: String) {
        val type: Type = ExerciseContentListType().type
        val exerciseContentList = Gson().fromJson<List<ExerciseContent>>(model, type)
        val newExerciseContentList = ArrayList<ExerciseContent>()
        newExerciseContentList.addAll(exerciseContentList)
        // A lone item whose analysis is "ini" is ignored. Nothing is written and the progress
        // dialog stays shown.
        if (newExerciseContentList.size == 1 && newExerciseContentList[0].analysis == "ini") {
            return
        }
        // Contents fill consecutive list slots starting at blockPosition, one slot per item.
        var i = blockPosition
        for (exerciseContent in newExerciseContentList) {
            activity.listOfExercise[i].question = exerciseContent.question
            activity.listOfExercise[i].optionA = exerciseContent.optionA
            activity.listOfExercise[i].optionB = exerciseContent.optionB
            activity.listOfExercise[i].optionC = exerciseContent.optionC
            activity.listOfExercise[i].optionD = exerciseContent.optionD
            activity.listOfExercise[i].optionE = exerciseContent.optionE
            activity.listOfExercise[i].optionF = exerciseContent.optionF
            activity.listOfExercise[i].answer = exerciseContent.answer
            // A blank analysis gets a placeholder message instead.
            if (StringUtils.isBlank(exerciseContent.analysis)) {
                activity.listOfExercise[i].analysis = "本题暂无解析，老师正在整理补充，请耐心等待~"
            } else {
                activity.listOfExercise[i].analysis = exerciseContent.analysis
            }
            i++
        }
        activity.fragments = activity.getNormalFragments()
        activity.reciteFragments = activity.getReciteFragments()
        val text = activity.findViewById<TextView>(R.id.ex_cutover).text
        // The pager shows recite fragments under one label and normal fragments under the other.
        // Any other text leaves the pager unchanged.
        if (text == "刷题模式") {
            activity.setExDetail(activity.reciteFragments)
        } else if (text == "背题模式") {
            activity.setExDetail(activity.fragments)
        }
        // Returns to the current question without animation after the fragments are replaced.
        activity.findViewById<ViewPager2>(R.id.ex_detail)
            .setCurrentItem(activity.localPosition, false)
        activity.hideProgressDialog()
    }
}
