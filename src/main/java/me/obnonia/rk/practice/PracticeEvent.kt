/*
 * Holds one practice event as an immutable value, pairing each current context, draft, snapshot,
 * grant and revision field with a matching previous one.
 */
package me.obnonia.rk.practice

/**
 * Only the first five fields are required. clientAnsweredAt defaults to the wall-clock time at
 * construction, so two otherwise identical events built at different moments are not equal, while
 * copy() keeps the original timestamp unless it is overridden.
 */
data class PracticeEvent(
    val eventId: String,
    val eventType: String,
    val deviceSeq: Long,
    val runId: String,
    val subjectOpenId: String,
    val manifestId: String?,
    val scopeType: String = "SUBJECT",
    val scopeKey: String = "",
    val exerciseOpenId: String? = null,
    val layerOpenId: String? = null,
    val attemptId: String? = null,
    val answer: String? = null,
    val draftAnswer: String? = null,
    val contentRevision: String? = null,
    val clientResult: String = "UNGRADED",
    val resultSnapshot: Map<String, Any?>? = null,
    val clientAnsweredAt: Long = System.currentTimeMillis(),
    val baseRevision: Long = 0L,
    val currentExerciseId: String? = null,
    val collection: Boolean? = null,
    val wrong: Boolean? = null,
    val protocolVersion: Int = 2,
    val businessMode: String = "SEQUENTIAL",
    val contentContextId: String? = null,
    val snapshotRef: String? = null,
    val grantId: String? = null,
    val payload: Map<String, Any?>? = null,
    val previousContextId: String? = null,
    val previousDraftAnswer: String? = null,
    val previousSnapshotRef: String? = null,
    val previousGrantId: String? = null,
    val previousContentRevision: String? = null
)
