package me.obnonia.rk.practice

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import me.obnonia.rk.util.PracticePreferences

class PracticeV2Store(context: Context, name: String, version: Int) : SQLiteOpenHelper(context, name, null, version) {
    data class PracticePosition(val position: Int, val total: Int)

    private val gson = Gson()

    // Pending answer events for this exercise, ignoring contexts whose switch was refused by the server.
    private fun hasPendingContext(db: SQLiteDatabase, owner: String, run: String, exercise: String): Boolean = db.rawQuery(
        "SELECT 1 FROM outbox o WHERE owner=? AND run=? AND exercise=? AND status='PENDING' AND event_type IN ('SAVE_DRAFT','SUBMIT_ANSWER','SWITCH_CONTENT_CONTEXT') AND NOT EXISTS (SELECT 1 FROM outbox failed WHERE failed.owner=o.owner AND failed.context=o.context AND failed.event_type='SWITCH_CONTENT_CONTEXT' AND failed.status IN ('CONFLICT','REJECTED')) LIMIT 1",
        arrayOf(owner, run, exercise)
    ).use { it.moveToFirst() }

    // The remote head with the highest server revision for this exercise.
    private fun authoritativeHead(db: SQLiteDatabase, owner: String, run: String, exercise: String): JsonObject? {
        val heads = mutableListOf<JsonObject>()
        db.rawQuery("SELECT payload FROM revision_state WHERE owner=? AND type='REMOTE_ANSWER_HEAD'", arrayOf(owner)).use { cursor ->
            while (cursor.moveToNext()) {
                val head = gson.fromJson(cursor.getString(0), JsonObject::class.java)
                if (head.stringOrNull("runId") == run && head.stringOrNull("exerciseOpenId") == exercise) heads.add(head)
            }
        }
        // A head without serverRevision ranks as 0, and on a tie the first row read wins; with no
        // matching head this returns null.
        return heads.maxByOrNull { it.get("serverRevision")?.asLong ?: 0L }
    }

    private fun restoreAuthoritativeHead(
        db: SQLiteDatabase,
        owner: String,
        run: String,
        exercise: String,
        force: Boolean = true
    ) {
        val head = authoritativeHead(db, owner, run, exercise) ?: return
        // When not forced, a head older than the recorded headRevision is skipped, but an equal
        // revision is applied again. A missing or unparsable local value counts as 0.
        if (!force) {
            val headRevision = head.get("serverRevision")?.asLong ?: 0L
            val localRevision = meta(owner, "headRevision:$run:$exercise")?.toLongOrNull() ?: 0L
            if (headRevision < localRevision) return
        }
        // A head without contentContextId leaves the stored pointers untouched.
        val contextId = head.stringOrNull("contentContextId") ?: return
        // The context is rebuilt from remote payloads only when none is stored yet. If several
        // payloads match, each overwrites the last, so the last row read wins.
        if (revision(owner, "CONTEXT", contextId, PracticeContext::class.java) == null) {
            db.rawQuery("SELECT payload FROM revision_state WHERE owner=? AND type='REMOTE_ANSWER_CONTEXT'", arrayOf(owner)).use { cursor ->
                while (cursor.moveToNext()) {
                    val payload = gson.fromJson(cursor.getString(0), JsonObject::class.java)
                    if (payload.stringOrNull("runId") != run || payload.stringOrNull("exerciseOpenId") != exercise || payload.stringOrNull("contentContextId") != contextId) continue
                    // clientResult defaults to "UNGRADED", and the answer counts as submitted only
                    // when answerStatus is exactly "SUBMITTED".
                    val answer = PracticeAnswer(exercise, payload.stringOrNull("submittedAnswer"), payload.stringOrNull("draftAnswer"), payload.stringOrNull("clientResult") ?: "UNGRADED", payload.stringOrNull("contentRevision"), payload.stringOrNull("answerStatus") == "SUBMITTED", null, contextId, payload.stringOrNull("snapshotRef"), payload.stringOrNull("grantId"))
                    putRevision(db, owner, "CONTEXT", contextId, PracticeContext(answer, null))
                    putMeta(db, owner, "contextRun:$contextId", run)
                }
            }
        }
        // The head pointer and its revision are written even when no matching context payload was
        // found above.
        putMeta(db, owner, "head3:$run:$exercise", contextId)
        putMeta(db, owner, "headRevision:$run:$exercise", (head.get("serverRevision")?.asLong ?: 0L).toString())
    }

    fun selectCloudRevisionRun(owner: String, scope: PracticeScope): Boolean = transaction { db ->
        if (meta(owner, "scopeDeleted3:${scope.key}") == "true") return@transaction false
        // Returns false, leaving the active run unchanged, when the scope was deleted, no cloud
        // run is recorded, or that run's row is missing.
        val run = meta(owner, "cloud3:${scope.key}") ?: return@transaction false
        if (revision(owner, "RUN", run, PracticeRun::class.java) == null) return@transaction false
        putMeta(db, owner, "active3:${scope.key}", run)
        true
    }

    fun retainRevisionBody(owner: String, run: String, exercise: String, body: PracticeContent): Unit = transaction { db ->
        val current = context(owner, run, exercise) ?: return@transaction
        // This throws if the body's revision or snapshot differs from the stored answer, so a body
        // is only attached to the revision it was fetched for.
        require(current.answer.contentRevision == body.contentRevision && current.answer.snapshotRef == body.snapshotRef)
        putRevision(db, owner, "CONTEXT", current.answer.contentContextId!!, current.copy(body = body))
    }

    fun contextHistory(owner: String, run: String, exercise: String): List<PracticeContext> = readableDatabase.rawQuery("SELECT id,payload FROM revision_state WHERE owner=? AND type IN ('CONTEXT','DRAFT_ARCHIVE')", arrayOf(owner)).use { cursor ->
        val rows = mutableListOf<PracticeContext>()
        while (cursor.moveToNext()) {
            // The run comes from the contextRun meta entry, not from the payload. Rows without
            // that entry are dropped, and each row costs one meta lookup.
            if (meta(owner, "contextRun:${cursor.getString(0)}") != run) continue
            val row = gson.fromJson(cursor.getString(1), PracticeContext::class.java)
            if (row.answer.exerciseOpenId != exercise) continue
            // A row without a body borrows the stored context body while it still matches the row's revision.
            val body = row.body ?: row.answer.contentContextId?.let { revision(owner, "CONTEXT", it, PracticeContext::class.java)?.body }?.takeIf { it.contentRevision == row.answer.contentRevision && it.snapshotRef == row.answer.snapshotRef }
            rows.add(row.copy(body = body))
        }
        // Rows with the same context id, submitted answer, draft and content revision collapse to
        // the first one kept. Body and other fields play no part.
        rows.distinctBy { listOf(it.answer.contentContextId, it.answer.answer, it.answer.draftAnswer, it.answer.contentRevision) }
    }

    fun revisionAnsweredIds(owner: String, run: String): Set<String> = readableDatabase.rawQuery(
        "SELECT id,payload FROM revision_state WHERE owner=? AND type='CONTEXT'",
        arrayOf(owner)
    ).use { cursor ->
        val ids = linkedSetOf<String>()
        while (cursor.moveToNext()) {
            if (meta(owner, "contextRun:${cursor.getString(0)}") != run) continue
            val row = gson.fromJson(cursor.getString(1), PracticeContext::class.java)
            // Only submitted answers count. The linked set keeps first-seen order and lists each
            // exercise once.
            if (row.answer.submitted) ids.add(row.answer.exerciseOpenId)
        }
        ids
    }

    fun retainContextBody(owner: String, id: String, body: PracticeContent): Unit = transaction { db ->
        val current = revision(owner, "CONTEXT", id, PracticeContext::class.java) ?: return@transaction
        // Same guard as retainRevisionBody, but it looks up the context by id and does not check
        // the run or exercise.
        require(current.answer.snapshotRef == body.snapshotRef && current.answer.contentRevision == body.contentRevision)
        putRevision(db, owner, "CONTEXT", id, current.copy(body = body))
    }

    fun preserveLegacy(context: Context, owner: String, discipline: String, subject: String): Unit = transaction { preserveLegacyBaseline(it, context, owner, discipline, subject) }

    fun preserveChapterLegacy(context: Context, owner: String, scope: PracticeScope, discipline: String = PracticePreferences.subjectFor(context)): Unit = transaction { preserveChapterLegacyBaseline(it, context, owner, discipline, scope) }

    /**
     * Only unacknowledged rows are returned, and the subject must be the third colon-separated
     * segment of the source.
     */
    fun legacy(owner: String, subject: String): List<JsonObject> = readableDatabase.rawQuery(
        "SELECT source,hash,payload FROM legacy WHERE owner=? AND (source LIKE ? OR source LIKE ?) AND acked=0",
        arrayOf(
            owner,
            "android_shared:%:$subject:%",
            "android_chapter:%:$subject:%"
        )
    ).use { cursor ->
        val items = mutableListOf<JsonObject>()
        while (cursor.moveToNext()) {
            items.add(JsonObject().apply {
                addProperty("source", cursor.getString(0))
                addProperty("sourceHash", cursor.getString(1))
                add("baselineRows", gson.fromJson(cursor.getString(2), JsonArray::class.java))
            })
        }
        items
    }

    fun acknowledgeLegacy(owner: String, source: String, hash: String, unresolved: Boolean): Unit = transaction {
        // A hash starting with "subset:" records the partial-retention message. Any other
        // unresolved hash records the unconfirmed message.
        if (unresolved) putFault(it, owner, "legacy", source, null, if (hash.startsWith("subset:")) "部分旧答案已保留" else "旧答案仍无法确认")
        // acked_at is stored in epoch milliseconds.
        it.update("legacy", android.content.ContentValues().apply { put("acked", 1); put("acked_at", System.currentTimeMillis()) }, "owner=? AND source=? AND hash=?", arrayOf(owner, source, hash))
    }

    fun applyRemote(owner: String, subject: String, items: List<JsonObject>, token: String?): Unit = transaction { applyRemoteProjection(it, owner, subject, items, token) }
}
