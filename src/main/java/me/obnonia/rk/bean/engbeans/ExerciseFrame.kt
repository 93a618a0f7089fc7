/*
 * Carries an exercise's open id, type code, display label and collect value as read-only fields.
 */
package me.obnonia.rk.bean.engbeans

data class ExerciseFrame(
    val openId: String,
    val type: String,
    val typeDisplay: String,
    val collect: String
)
