/*
 * Pure predicate with no state: true only for a revealed, correct, unselected option in a
 * multiple-choice question outside recite mode.
 */
package me.obnonia.rk.util

/**
 * 选择题选项卡片的反馈规则：多选题揭示答案后，正确但未选中的选项标为漏选（背题模式下不标）。
 */
object OptionFeedbackPolicy {
    fun showMissed(
        isMultiple: Boolean,
        revealed: Boolean,
        correct: Boolean,
        selected: Boolean,
        recite: Boolean
    ): Boolean = isMultiple && revealed && correct && !selected && !recite
}
