/*
 * Fills the answer-card grid inside a dialog with one cell per exercise, styles each cell by the
 * answer stored for that exercise, and jumps the ViewPager2 to it on a tap. bindData picks the
 * preference stores, sets the cell text, then dispatches on preformType to a colour method. The
 * single, multiple and fill methods each hand off to setMockColor when isMock is set. Stored
 * answers are read by exerciseOpenId: single and multiple choices share one store, and fill
 * answers live in a separate _Fill store.
 */
package me.obnonia.rk.adapter

import android.app.Dialog
import android.graphics.Color
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import me.obnonia.rk.R
import me.obnonia.rk.bean.engbeans.ExerciseDatabaseBean
import me.obnonia.rk.util.PracticePreferences
import me.obnonia.rk.util.SharedPreferencesUtils
import me.obnonia.rk.util.StringUtils
import me.obnonia.rk.util.adapter.RecyclerViewAdapter
import me.obnonia.rk.util.adapter.ViewHolder

/**
 * @des 练习题选择答案框的adapter,用于点击选择
 * @param viewPager2 ViewPager2
 */
class ExCardDialogAdapter(val activity: AppCompatActivity,mRecyclerView: RecyclerView,dataLists:List<ExerciseDatabaseBean>,layoutId:Int,val viewPager2: ViewPager2,
                          val dialog: Dialog,val foreSize: Int,val isMock: Boolean = false):RecyclerViewAdapter<ExerciseDatabaseBean>(mRecyclerView,dataLists,layoutId) {
    /**
     * Both stores are reassigned on every bind from the current subject plus a suffix, so they are
     * set before any colour method reads them.
     */
    lateinit var sharedPreferencesUtil: SharedPreferencesUtils
    lateinit var sharedPreferencesUtilFill: SharedPreferencesUtils

    override fun bindData(holder: ViewHolder?, data: ExerciseDatabaseBean?, position: Int) {
        if(data == null || holder == null){return}
        if (isMock == false){
            // The keys differ between practice and mock, so the two modes keep separate remembered
            // answers for each subject.
            sharedPreferencesUtil = SharedPreferencesUtils.practice(activity, PracticePreferences.subjectFor(activity) + "ExerciseRemembered")
            sharedPreferencesUtilFill = SharedPreferencesUtils.practice(activity,PracticePreferences.subjectFor(activity) + "ExerciseRemembered_Fill")
        }else{
            sharedPreferencesUtil = SharedPreferencesUtils.practice(activity,PracticePreferences.subjectFor(activity) + "MockExerciseRemembered")
            sharedPreferencesUtilFill = SharedPreferencesUtils.practice(activity,PracticePreferences.subjectFor(activity) + "MockExerciseRemembered_Fill")
        }
        val numberText = holder.getView<TextView>(R.id.item_card_position)
        // Cells show a one-based number, so a sort of 0 reads 1.
        numberText.text = (data.sort+1).toString()
        val questionText = holder.getView<TextView>(R.id.item_card_title)
        // Both views are reset first because cells are recycled; a sort of -1 then shows the
        // question text in place of the number.
        questionText.visibility = View.GONE
        numberText.visibility = View.VISIBLE
        if(data.sort == -1){
            questionText.text = data.question
            questionText.visibility = View.VISIBLE
            numberText.visibility = View.GONE
        }
        when(data.preformType){
            ExerciseDatabaseBean.ExercisePreformType.SINGLE -> {
                setSingleColor(data, numberText,sharedPreferencesUtil)
            }
            ExerciseDatabaseBean.ExercisePreformType.MULTIPLE -> {
                setMultipleColor(data, numberText,sharedPreferencesUtil)
            }
            ExerciseDatabaseBean.ExercisePreformType.FILL -> {
                setFillColor(data, numberText,sharedPreferencesUtilFill)
            }
        }


        // The pager jumps without animation to the index equal to sort, and then the dialog
        // closes.
        numberText.setOnClickListener {
            viewPager2.setCurrentItem(data.sort,false)
            dialog.dismiss()
        }
    }

    private fun setSingleColor(data: ExerciseDatabaseBean, text: TextView, sharedPreferencesUtil: SharedPreferencesUtils){
        if(isMock == true){
            setMockColor(data,text,sharedPreferencesUtil)
            return
        }
        // A blank stored answer means unanswered and gets the normal style; otherwise the stored
        // string must equal data.answer exactly to be marked right.
        if(StringUtils.isBlank(sharedPreferencesUtil.getString(data.exerciseOpenId,""))){
            text.setTextColor(ContextCompat.getColor(text.context, R.color.col_222))
            text.setBackgroundResource(R.drawable.btn_option_normal)
        }else{
            if(data.answer == sharedPreferencesUtil.getString(data.exerciseOpenId,"")){
                text.setTextColor(Color.parseColor("#04C785"))
                text.setBackgroundResource(R.drawable.btn_option_right)
            }else{
                text.setTextColor(Color.parseColor("#E94A48"))
                text.setBackgroundResource(R.drawable.btn_option_wrong)
            }
        }
    }

    private fun setMultipleColor(data: ExerciseDatabaseBean, text: TextView,sharedPreferencesUtil: SharedPreferencesUtils){
        // Splits the correct answer and the stored choice into one-character strings, so "AC"
        // becomes [A, C]; a blank answer leaves its list empty.
        val list = mutableListOf<String>()
        if(!(StringUtils.isBlank(data.answer))){
            val answerChars = data.answer?.toCharArray()
            if(!StringUtils.isBlank(answerChars)){
                for(i in answerChars!!){
                    list.add(i.toString())
                }
            }
        }
        val chosenOptionList = mutableListOf<String>()
        val chosenOption = sharedPreferencesUtil.getString(data.exerciseOpenId, "")
        val chosenChars = chosenOption.toCharArray()
        if(!StringUtils.isBlank(chosenChars)){
            for (i in chosenChars){
                chosenOptionList.add(i.toString())
            }
        }
        if(isMock == true){
            setMockColor(data,text,sharedPreferencesUtil)
            return
        }
        if(StringUtils.isBlank(sharedPreferencesUtil.getString(data.exerciseOpenId,""))){
            text.setTextColor(ContextCompat.getColor(text.context, R.color.col_222))
            text.setBackgroundResource(R.drawable.btn_option_normal)
        }else{
            // Order is ignored here, so a stored "CA" against an answer of "AC" is marked right.
            if(listsAreEqual(chosenOptionList,list)){
                text.setTextColor(Color.parseColor("#1AB086"))
                text.setBackgroundResource(R.drawable.btn_option_right)
            }else{
                text.setTextColor(Color.parseColor("#EC6355"))
                text.setBackgroundResource(R.drawable.btn_option_wrong)
            }
        }
    }

    /**
     * Compares only the sizes and mutual containment, so order is ignored and repeats are not
     * counted: [A, A, B] and [A, B, B] compare equal, while [A, B] and [A, C] do not.
     */
    fun <T> listsAreEqual(list1: List<T>, list2: List<T>): Boolean {
        return list1.size == list2.size && list1.containsAll(list2) && list2.containsAll(list1)
    }

    private fun setFillColor(data: ExerciseDatabaseBean, text: TextView,sharedPreferencesUtil: SharedPreferencesUtils){

        if(isMock == true){
            setMockColor(data,text,sharedPreferencesUtil)
            return
        }
        // Fill answers are not checked against data.answer, so any non-blank stored value gets the
        // right style.
        if(StringUtils.isBlank(sharedPreferencesUtil.getString(data.exerciseOpenId,""))){
            text.setTextColor(ContextCompat.getColor(text.context, R.color.col_222))
            text.setBackgroundResource(R.drawable.btn_option_normal)
        }else{
            text.setTextColor(Color.parseColor("#1AB086"))
            text.setBackgroundResource(R.drawable.btn_option_right)
        }
    }
    /**
     * Mock cells show only whether an answer is stored, never whether it is right.
     */
    private fun setMockColor(data: ExerciseDatabaseBean, text: TextView,sharedPreferencesUtil: SharedPreferencesUtils){
        if(!StringUtils.isBlank(sharedPreferencesUtil.getString(data.exerciseOpenId,""))){
            text.setTextColor(Color.parseColor("#4185F6"))
            text.setBackgroundResource(R.drawable.btn_option_mock)
        }else{
            text.setTextColor(ContextCompat.getColor(text.context, R.color.col_222))
            text.setBackgroundResource(R.drawable.btn_option_normal)
        }
    }
}
