/*
 * Merges a page of remote change items into local tables for one owner and subject, then saves the
 * paging cursor. Each item is first offered to applyRevisionRemote; if that returns true, nothing
 * else is written for it. Otherwise the raw entity is upserted into remote, and its entityType
 * decides further writes to answer, run, the active-run meta, scope revision or collection meta.
 * Most of these writes are skipped while the outbox holds a matching local event, and those outbox
 * checks read through store.readableDatabase rather than db.
 */
package me.obnonia.rk.practice

import android.database.sqlite.SQLiteDatabase
import com.google.gson.JsonObject

internal class ApplyRemoteTransaction(
    private val items: List<JsonObject>,
    private val cursor: String?,
    private val store: PracticeV2Store,
    private val owner: String,
    private val subject: String,
) : (SQLiteDatabase) -> Unit {
    override fun invoke(db: SQLiteDatabase) {
        items.forEach entityLoop@{ item ->
            if (store.applyRevisionRemote(owner, subject, item)) return@entityLoop
            // Items lacking an entity type or id are dropped without writing anything.
            val type = item["entityType"]?.asString ?: return@entityLoop
            val entityId = item["entityId"]?.asString ?: return@entityLoop
            // A missing or false deleted field counts as 0.
            val deleted = if (item["deleted"]?.asBoolean == true) 1 else 0
            // A missing payload becomes an empty object, so later field lookups yield null instead
            // of throwing.
            val payload = item.getAsJsonObject("payload") ?: JsonObject()
            db.execSQL(
                "INSERT OR REPLACE INTO remote(owner,type,id,payload,deleted) VALUES(?,?,?,?,?)",
                arrayOf(owner, type, entityId, payload.toString(), deleted),
            )
            if (type == "ANSWER_STATE" || type == "ANSWER") {
                val run = payload["runId"]?.asString ?: return@entityLoop
                val exercise = payload["exerciseOpenId"]?.asString ?: return@entityLoop
                // A queued answer edit for this run and exercise takes precedence, so the local
                // answer is neither overwritten nor deleted.
                val waitingFor = store.readableDatabase.rawQuery(
                    "SELECT 1 FROM outbox WHERE owner=? AND run=? AND exercise=? AND event_type IN ('SUBMIT_ANSWER','SAVE_DRAFT') LIMIT 1",
                    arrayOf(owner, run, exercise),
                ).use { cursor -> cursor.moveToFirst() }
                if (!waitingFor && deleted == 0) {
                    // A missing clientResult defaults to UNGRADED, submitted is true only for
                    // answerStatus SUBMITTED, and a JSON null resultSnapshot becomes null.
                    val answer = PracticeAnswer(
                        exercise,
                        PracticeV2Store.stringOrNull(payload, "submittedAnswer"),
                        PracticeV2Store.stringOrNull(payload, "draftAnswer"),
                        PracticeV2Store.stringOrNull(payload, "clientResult") ?: "UNGRADED",
                        PracticeV2Store.stringOrNull(payload, "contentRevision"),
                        PracticeV2Store.stringOrNull(payload, "answerStatus") == "SUBMITTED",
                        payload["resultSnapshot"]?.takeUnless { it.isJsonNull }?.toString(),
                    )
                    // Remotely sourced answers are stored with seq 0.
                    db.execSQL(
                        "INSERT OR REPLACE INTO answer(owner,run,exercise,payload,seq) VALUES(?,?,?,?,0)",
                        arrayOf(owner, run, exercise, store.gson.toJson(answer)),
                    )
                }
                if (!waitingFor && deleted != 0) {
                    db.delete("answer", "owner=? AND run=? AND exercise=?", arrayOf(owner, run, exercise))
                }
            }
            if (type == "RUN") {
                val manifest = PracticeV2Store.stringOrNull(payload, "manifestId")
                val runId = PracticeV2Store.stringOrNull(payload, "runId") ?: entityId
                // A run counts as archived when deleted or when its state is ARCHIVED; e.g.
                // deleted 0 with state ACTIVE gives 0.
                val archived = if (deleted == 0 && PracticeV2Store.stringOrNull(payload, "state") != "ARCHIVED") 0 else 1
                val waitingFor = store.readableDatabase.rawQuery(
                    "SELECT 1 FROM outbox WHERE owner=? AND run=? AND event_type IN ('CREATE_RUN','MOVE_CURSOR','ARCHIVE_RUN','SUBMIT_ANSWER') LIMIT 1",
                    arrayOf(owner, runId),
                ).use { cursor -> cursor.moveToFirst() }
                // Pending local mutations of this run keep the remote RUN from overwriting it.
                if (archived == 1) {
                    // Archiving is applied even while local run events are pending, unlike the
                    // upsert below.
                    db.execSQL("UPDATE run SET archived=1 WHERE owner=? AND id=?", arrayOf(owner, runId))
                    // Remove the archived run from the active slot.
                    db.delete("meta", "owner=? AND k=? AND v=?", arrayOf(owner, "active:$subject", runId))
                } else if (!waitingFor && manifest != null) {
                    val cursorId = PracticeV2Store.stringOrNull(payload, "currentExerciseId")
                    // A missing serverRevision is stored as 0.
                    val runRevision = payload["serverRevision"]?.asLong ?: 0L
                    db.execSQL(
                        "INSERT OR REPLACE INTO run(owner,subject,id,manifest,cursor,revision,archived) VALUES(?,?,?,?,?,?,?)",
                        arrayOf(owner, subject, runId, manifest, cursorId, runRevision, archived),
                    )
                    // Only claim the active slot for an unarchived run when no run is active yet.
                    if (archived == 0 && store.activeRun(owner, subject) == null) {
                        store.putMeta(db, owner, "active:$subject", runId)
                    }
                }
            }
            // A SCOPE tombstone detaches its run from the active slot.
            if (type == "SCOPE" && deleted != 0) {
                val deletedRunId = PracticeV2Store.stringOrNull(payload, "runId")
                if (deletedRunId != null) {
                    db.delete("meta", "owner=? AND k=? AND v=?", arrayOf(owner, "active:$subject", deletedRunId))
                }
            }
            if (type == "SCOPE" && deleted == 0) {
                // A live SCOPE records its run as cloudRun and its revision as scopeRevision, and
                // takes the active slot unless the current active run still has a CREATE_RUN in
                // the outbox.
                val newRun = PracticeV2Store.stringOrNull(payload, "runId") ?: return@entityLoop
                store.putMeta(db, owner, "cloudRun:$subject", newRun)
                val activeRun = store.activeRun(owner, subject)
                // Any CREATE_RUN row for the active run counts here, whatever its status.
                val hasUnacknowledgedLocalRun = activeRun != null &&
                    store.readableDatabase.rawQuery(
                        "SELECT 1 FROM outbox WHERE owner=? AND run=? AND event_type='CREATE_RUN' LIMIT 1",
                        arrayOf(owner, activeRun.runId),
                    ).use { cursor -> cursor.moveToFirst() }
                val revision = payload["serverRevision"]?.asLong ?: 0L
                store.putMeta(db, owner, "scopeRevision:$subject", revision.toString())
                if (!hasUnacknowledgedLocalRun) store.putMeta(db, owner, "active:$subject", newRun)
            }
            if (type == "USER_STATE") {
                val exercise = PracticeV2Store.stringOrNull(payload, "exerciseOpenId") ?: return@entityLoop
                // Pending collection or wrong-state edits for this exercise keep the local collect
                // flag.
                val hasPendingUserMutation = store.readableDatabase.rawQuery(
                    "SELECT 1 FROM outbox WHERE owner=? AND exercise=? AND event_type IN ('SET_COLLECTION','SET_WRONG_STATE') LIMIT 1",
                    arrayOf(owner, exercise),
                ).use { cursor -> cursor.moveToFirst() }
                if (!hasPendingUserMutation) {
                    // A missing collection field is written as false.
                    store.putMeta(db, owner, "collect:$exercise", (payload["collection"]?.asBoolean ?: false).toString())
                }
            }
        }
        // The cursor is saved only after all items; an r1: cursor goes under changesR1: and any
        // other under changes:, e.g. r1:abc is stored as changesR1:<subject>.
        if (cursor != null) {
            val prefix = if (cursor.startsWith("r1:")) "changesR1:" else "changes:"
            store.putMeta(db, owner, prefix + subject, cursor)
        }
    }
}
