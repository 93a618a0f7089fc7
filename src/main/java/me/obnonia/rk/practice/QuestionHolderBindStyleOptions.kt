/*
 * Repaints every option view from the shared answer buffer, the correct answer, and whether the
 * answer is locked by submission or recite mode.
 */
package me.obnonia.rk.practice

import android.view.View
import android.widget.TextView

internal class QuestionHolderBindStyleOptions(
    private val optionViews: List<Triple<View, String, TextView>>,
    private val activity: SequentialPracticeV2Activity,
    private val current: StringBuilder,
    private val question: PracticeContent,
    private val data: PracticeManifestItem,
    private val displayedType: String
) : () -> Unit {
    override fun invoke() {
        // Matching is by substring: with current "AC" and answer "AB", option A is selected and
        // correct, C selected but wrong, B correct but unselected.
        optionViews.forEach { (wrap, code, _) -> activity.styleOption(
            wrap,
            code,
            current.contains(code),
            question.answer.orEmpty().contains(code),
            activity.answers[data.exerciseOpenId]?.submitted == true || activity.recite,
            displayedType == "MULTIPLE_CHOICE"
        ) }
    }
}
