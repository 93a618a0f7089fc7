/*
 * Applies a sync response's per-event results to the outbox through the given database. For each
 * result it first loads the queued event payload. ACK or DUPLICATE results record revision
 * metadata and then delete the row. CONFLICT or REJECTED results keep the row and mark it with the
 * status and reason. After the loop, collected run/exercise pairs may get their authoritative head
 * restored, and scopes whose CREATE_RUN was acknowledged may move the active slot to the remote
 * scope's run.
 */
package me.obnonia.rk.practice

import android.database.sqlite.SQLiteDatabase
import com.google.gson.JsonObject

internal class AcknowledgeTransaction(
    private val response: PracticeSyncResponse,
    private val owner: String,
    private val store: PracticeV2Store,
) : (SQLiteDatabase) -> Unit {
    override fun invoke(db: SQLiteDatabase) {
        // Run/exercise pairs touched by any protocol-3 result, whatever its status; the linked set
        // drops repeats and keeps result order for the restores below.
        val affected = LinkedHashSet<Pair<String, String>>()
        // Scope keys of acknowledged protocol-3 CREATE_RUN events, used after the loop to settle
        // the active run.
        val createdScopeKeys = LinkedHashSet<String>()
        response.results.forEach {
            // The payload is read before any delete below; a missing row yields null, which skips
            // all protocol-3 bookkeeping for that result.
            val headEvent = db.rawQuery("SELECT payload FROM outbox WHERE owner=? AND id=?", arrayOf(owner, it.eventId)).use { c ->
                if (c.moveToFirst()) store.gson.fromJson(c.getString(0), PracticeEvent::class.java) else null
            }
            if (headEvent?.protocolVersion == 3 && headEvent.exerciseOpenId != null) {
                affected += headEvent.runId to headEvent.exerciseOpenId
            }
            if (it.status == "ACK" || it.status == "DUPLICATE") {
                if (
                    headEvent?.protocolVersion == 3 &&
                    headEvent.eventType == "CREATE_RUN"
                ) {
                    createdScopeKeys += headEvent.scopeKey
                }
                val acknowledged = db.rawQuery("SELECT payload FROM outbox WHERE owner=? AND id=?", arrayOf(owner, it.eventId)).use { c ->
                    if (c.moveToFirst()) store.gson.fromJson(c.getString(0), PracticeEvent::class.java) else null
                }
                if (acknowledged?.eventType == "CREATE_RUN" && it.revision != null) {
                    // Protocol 3 keys the scope revision by scope key and older protocols by
                    // subject; e.g. scope key s1 gives scopeRevision3:s1.
                    val key = if (acknowledged.protocolVersion >= 3) {
                        "scopeRevision3:${acknowledged.scopeKey}"
                    } else {
                        "scopeRevision:${acknowledged.subjectOpenId}"
                    }
                    store.putRevisionMeta(db, owner, key, it.revision)
                }
                if (
                    acknowledged != null &&
                    acknowledged.protocolVersion >= 3 &&
                    acknowledged.exerciseOpenId != null &&
                    it.revision != null &&
                    acknowledged.eventType in setOf("SAVE_DRAFT", "SUBMIT_ANSWER", "SWITCH_CONTENT_CONTEXT")
                ) {
                    val current = store.authoritativeHead(db, owner, acknowledged.runId, acknowledged.exerciseOpenId)
                    // A head revision is stored for every SWITCH_CONTENT_CONTEXT, or when no
                    // authoritative head exists, or when the head's contentContextId equals the
                    // event's, so a revision from another content context is not attached to the
                    // current head.
                    if (
                        acknowledged.eventType == "SWITCH_CONTENT_CONTEXT" ||
                        current == null ||
                        PracticeV2Store.stringOrNull(current, "contentContextId") == acknowledged.contentContextId
                    ) {
                        store.putRevisionMeta(
                            db,
                            owner,
                            "headRevision:${acknowledged.runId}:${acknowledged.exerciseOpenId}",
                            it.revision,
                        )
                    }
                }
                // The delete comes after the revision writes, which depend on the payload read
                // from this row.
                db.execSQL("DELETE FROM outbox WHERE owner=? AND id=?", arrayOf(owner, it.eventId))
            } else if (it.status == "CONFLICT" || it.status == "REJECTED") {
                // Conflicting or rejected rows stay in the outbox with their status and reason
                // rather than being removed.
                db.execSQL(
                    "UPDATE outbox SET status=?,reason=? WHERE owner=? AND id=?",
                    arrayOf(it.status, it.reason, owner, it.eventId),
                )
                val event = db.rawQuery("SELECT payload FROM outbox WHERE owner=? AND id=?", arrayOf(owner, it.eventId)).use { c ->
                    if (c.moveToFirst()) store.gson.fromJson(c.getString(0), PracticeEvent::class.java) else null
                }
                // A refused context switch puts back the authoritative head for that exercise.
                if (event?.eventType == "SWITCH_CONTENT_CONTEXT" && event.exerciseOpenId != null) {
                    store.restoreAuthoritativeHead(db, owner, event.runId, event.exerciseOpenId)
                }
            }
        }
        affected.forEach { (runId, exerciseOpenId) ->
            val context = store.context(owner, runId, exerciseOpenId)
            // Heads are restored only when no context change is still pending and the stored
            // context, if any, has its generation equal to its materialized value.
            if (
                !store.hasPendingContext(db, owner, runId, exerciseOpenId) &&
                (context == null || context.generation == context.materialized)
            ) {
                store.restoreAuthoritativeHead(db, owner, runId, exerciseOpenId, false)
            }
        }
        createdScopeKeys.forEach { scopeKey ->
            val remoteScope = store.revision(owner, "REMOTE_SCOPE", scopeKey, JsonObject::class.java)
            val runId = remoteScope?.let { PracticeV2Store.stringOrNull(it, "runId") }
            // A missing remote scope or serverRevision counts as revision 0.
            val remoteScopeRevision = remoteScope?.get("serverRevision")?.asLong ?: 0L
            // With no active run recorded, an empty string is used as the run id for the
            // pending-create lookup.
            val activeRun = store.meta(owner, "active3:$scopeKey") ?: ""
            val hasPendingCreate = db.rawQuery(
                "SELECT 1 FROM outbox WHERE owner=? AND run=? AND event_type='CREATE_RUN' AND status='PENDING' LIMIT 1",
                arrayOf(owner, activeRun),
            ).use { it.moveToFirst() }
            // The active slot moves to the remote scope's run only when the scope is not marked
            // deleted, the active run has no pending CREATE_RUN, the remote revision is at least
            // the stored scopeRevision3 (remote 5 against stored 4 passes, 3 fails), and a RUN
            // revision record exists.
            if (
                runId != null &&
                store.meta(owner, "scopeDeleted3:$scopeKey") != "true" &&
                !hasPendingCreate &&
                remoteScopeRevision >= (store.meta(owner, "scopeRevision3:$scopeKey")?.toLongOrNull() ?: 0L) &&
                store.revision(owner, "RUN", runId, PracticeRun::class.java) != null
            ) {
                store.putMeta(db, owner, "active3:$scopeKey", runId)
            }
        }
    }
}
