package me.obnonia.rk.bean.engbeans

/**
 * One submitted mock answer.
 */
data class Answer(
    val openId: String,
    val submitAnswer: String
)
