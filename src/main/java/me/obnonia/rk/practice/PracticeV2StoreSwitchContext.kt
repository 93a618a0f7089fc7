/*
 * Switches one exercise of a protocol-3 run to new content inside a caller-supplied database
 * transaction. It first checks that the run, scope, content and manifest item agree. It then
 * archives the current context as DRAFT_ARCHIVE and stores a fresh CONTEXT under a random id. Next
 * it records which run owns that id and repoints the head3 key for the exercise. Finally it queues
 * a SWITCH_CONTENT_CONTEXT event that carries both the new and the previous context fields.
 */
package me.obnonia.rk.practice

import android.database.sqlite.SQLiteDatabase
import java.util.UUID

internal class PracticeV2StoreSwitchContext(
    private val run: PracticeRun,
    private val scope: PracticeScope,
    private val next: PracticeContent,
    private val item: PracticeManifestItem,
    private val store: PracticeV2Store,
    private val owner: String,
) : (SQLiteDatabase) -> PracticeAnswer {
  override fun invoke(db: SQLiteDatabase): PracticeAnswer {
    require(run.protocolVersion == 3 && run.scopeKey == scope.key &&
        next.exerciseOpenId == item.exerciseOpenId && PracticeRevisionPolicy.complete(next)) { "原题或练习范围不匹配" }
    require(!next.snapshotRef.isNullOrBlank() && !next.grantId.isNullOrBlank())
    // Fails with IllegalStateException before any write if the exercise has no existing context.
    val current = store.context(owner, run.runId, item.exerciseOpenId) ?: error("无原上下文")
    store.materializeDirty(db, owner)
    val contentContextId = UUID.randomUUID().toString()
    val answer = PracticeAnswer(item.exerciseOpenId, null, "", "UNGRADED",
        next.contentRevision, false, store.gson.toJson(next), contentContextId,
        next.snapshotRef, next.grantId)
    // The double-bang throws if the current answer has no context id, so the old context must
    // already carry one.
    store.putRevision(db, owner, "DRAFT_ARCHIVE", current.answer.contentContextId!!, current)
    // The stored context keeps the content separately, so the answer drops its serialized copy.
    store.putRevision(db, owner, "CONTEXT", contentContextId,
        PracticeContext(answer.copy(resultSnapshot = null), next))
    store.putMeta(db, owner, "contextRun:$contentContextId", run.runId)
    store.putMeta(db, owner, "head3:${run.runId}:${item.exerciseOpenId}", contentContextId)
    // The event sequence comes from nextSeq on the same db, and baseRevision falls back to 0 when
    // headRevision is absent or not a number.
    store.queue(db, owner, store.event(run, scope, "SWITCH_CONTENT_CONTEXT", store.nextSeq(db))
        .copy(exerciseOpenId = item.exerciseOpenId, contentRevision = next.contentRevision,
            baseRevision = store.meta(owner, "headRevision:${run.runId}:${item.exerciseOpenId}")
                ?.toLongOrNull() ?: 0L, contentContextId = contentContextId,
            snapshotRef = next.snapshotRef, grantId = next.grantId,
            previousContextId = current.answer.contentContextId, previousDraftAnswer = current.answer.draftAnswer ?: "",
            previousSnapshotRef = current.answer.snapshotRef, previousGrantId = current.answer.grantId,
            previousContentRevision = current.answer.contentRevision))
    return answer
  }
}
