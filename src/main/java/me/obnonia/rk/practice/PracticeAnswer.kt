/*
 * Holds one exercise's answer, draft, client result, revision and submitted flag; the last four
 * nullable fields default to null, so callers may omit them.
 */
package me.obnonia.rk.practice

data class PracticeAnswer(
        val exerciseOpenId: String,
        val answer: String?,
        val draftAnswer: String?,
        val clientResult: String,
        val contentRevision: String?,
        val submitted: Boolean,
        val resultSnapshot: String? = null,
        val contentContextId: String? = null,
        val snapshotRef: String? = null,
        val grantId: String? = null,
)
