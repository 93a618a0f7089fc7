/*
 * Summarises one mock exam entry, where gotScore may be null but gotScoreFloat and passScore never
 * are.
 */
package me.obnonia.rk.bean.engbeans

data class MockList(
    val mockOpenId: String,
    val subjectName: String,
    val createTime: String,
    val gotScore: Int?,
    val passScore: Int,
    val gotScoreFloat: Float
)
