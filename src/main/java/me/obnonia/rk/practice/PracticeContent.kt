/*
 * Holds one exercise's status, optional revision, question, up to six options, answer, analysis
 * and type. Only snapshotRef and the fields after it default to null.
 */
package me.obnonia.rk.practice

data class PracticeContent(
    val exerciseOpenId: String,
    val status: String,
    val contentRevision: String?,
    val question: String?,
    val optionA: String?,
    val optionB: String?,
    val optionC: String?,
    val optionD: String?,
    val optionE: String?,
    val answer: String?,
    val analysis: String?,
    val type: String?,
    val typeDisplay: String?,
    val snapshotRef: String? = null,
    val grantId: String? = null,
    val collected: Boolean? = null,
    val optionF: String? = null,
)
