/*
 * Holds an exercise question whose options, answer and analysis may all be null; only optionF has
 * a default.
 */
package me.obnonia.rk.bean.engbeans

data class ExerciseContent(
    val openId: String,
    val question: String,
    val optionA: String?,
    val optionB: String?,
    val optionC: String?,
    val optionD: String?,
    var optionE: String?,
    val answer: String?,
    val analysis: String?,
    val optionF: String? = null,
)
