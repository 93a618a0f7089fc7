/*
 * Resets one exercise of a protocol-1 local run to new content. It proceeds only while the run is
 * still the active local run for its scope. The existing LOCAL_ANSWER is copied into
 * LOCAL_HISTORY, then replaced by a blank ungraded answer for the new revision, which is returned.
 */
package me.obnonia.rk.practice

import android.database.sqlite.SQLiteDatabase
import java.util.UUID

internal class PracticeV2StoreSwitchLocalRevision(
    private val run: PracticeRun, private val store: PracticeV2Store, private val scope: PracticeScope,
    private val next: PracticeContent, private val item: PracticeManifestItem,
    private val owner: String,
) : (SQLiteDatabase) -> PracticeAnswer {
  override fun invoke(db: SQLiteDatabase): PracticeAnswer {
    require(run.protocolVersion == 1 && run.scopeKey == store.localScopeKey(scope) &&
        next.exerciseOpenId == item.exerciseOpenId && PracticeRevisionPolicy.complete(next))
    require(store.meta(owner, "localActive:${store.localScopeKey(scope)}") == run.runId) { "练习轮次已切换" }
    val old = store.revision(owner, "LOCAL_ANSWER", "${run.runId}:${item.exerciseOpenId}",
        PracticeAnswer::class.java) ?: error("无原记录")
    // The random suffix gives each switch its own history row, so earlier copies are never
    // overwritten.
    store.putRevision(db, owner, "LOCAL_HISTORY",
        "${run.runId}:${item.exerciseOpenId}:${UUID.randomUUID()}", old)
    val reset = PracticeAnswer(item.exerciseOpenId, null, "", "UNGRADED",
        next.contentRevision, false, store.gson.toJson(next))
    store.putRevision(db, owner, "LOCAL_ANSWER", "${run.runId}:${item.exerciseOpenId}", reset)
    return reset
  }
}
