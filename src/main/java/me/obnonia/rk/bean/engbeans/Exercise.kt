/*
 * Holds one exercise: question, required options A to D, nullable optionE and optionF, answer,
 * analysis and collect text.
 */
package me.obnonia.rk.bean.engbeans

data class Exercise(
    val openId: String,
    val type: String,
    val typeDisplay: String,
    val question: String,
    val optionA: String,
    val optionB: String,
    val optionC: String,
    val optionD: String,
    var optionE: String?,
    val answer: String,
    val analysis: String,
    val collect: String,
    val optionF: String? = null,
)
