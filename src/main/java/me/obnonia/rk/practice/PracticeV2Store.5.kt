package me.obnonia.rk.practice

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.Gson
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

/** 使用独立数据库保存本地 V3 的答案和恢复索引。 */
class PracticeV2Store(context: Context) : SQLiteOpenHelper(context, "keatop_practice_v2.db", null, 3) {
    private val gson = Gson()

    companion object {
        // Shared by all instances in the process.
        private val localRunWrites = AtomicLong()
    }

    fun localBaseline(owner: String, scope: PracticeScope, exercise: String): List<PracticeAnswer> = legacyRows(owner, scope).filter { it.stringOrNull("exerciseOpenId") == exercise }
        .map { PracticeAnswer(exercise, it.stringOrNull("answer"), null, "UNGRADED", null, false) }.distinctBy { it.answer }

    fun scopeLegacyValues(owner: String, scope: PracticeScope): Map<String, List<String>> = legacyRows(owner, scope)
        .mapNotNull { item -> val id = item.stringOrNull("exerciseOpenId"); val answer = item.stringOrNull("answer"); if (id.isNullOrBlank() || answer.isNullOrBlank()) null else id to answer }
        .groupBy({ it.first }, { it.second }).mapValues { it.value.distinct() }

    fun scopeHistory(owner: String, scope: PracticeScope): List<HistoryRecord> {
        val runs = mutableSetOf<String>(); val result = mutableListOf<HistoryRecord>()
        readableDatabase.rawQuery("SELECT payload FROM revision_state WHERE owner=? AND type IN ('LOCAL_RUN','RUN')", arrayOf(owner)).use { while (it.moveToNext()) { val run = gson.fromJson(it.getString(0), PracticeRun::class.java); if (run.scopeKey in setOf(localScope(scope), scope.key)) runs += run.runId } }
        // Sequential mode also pulls every paged run of the subject, regardless of scope key.
        if (scope.businessMode == "SEQUENTIAL") readableDatabase.rawQuery("SELECT id FROM run WHERE owner=? AND subject=?", arrayOf(owner, scope.subject)).use { while (it.moveToNext()) runs += it.getString(0) }
        readableDatabase.rawQuery("SELECT type,id,payload FROM revision_state WHERE owner=? AND type IN ('LOCAL_ANSWER','LOCAL_HISTORY') ORDER BY type,id", arrayOf(owner)).use { while (it.moveToNext()) {
            // A row is kept only if its id begins with a collected run id followed by a colon;
            // rows from other runs are skipped.
            val key = it.getString(1); val run = runs.firstOrNull { run -> key.startsWith("$run:") } ?: continue
            // Rows with no answer, no draft and no submission carry nothing to show and are
            // dropped.
            val answer = gson.fromJson(it.getString(2), PracticeAnswer::class.java).takeIf { answer -> !answer.answer.isNullOrBlank() || !answer.draftAnswer.isNullOrBlank() || answer.submitted } ?: continue
            result += HistoryRecord(key, run, if (it.getString(0) == "LOCAL_HISTORY") "原题归档" else "本机轮次", answer)
        } }
        // Run ids are bound in batches of 200, so each query binds at most 201 parameters
        // including the owner and stays under SQLite's host-parameter limit.
        runs.toList().chunked(200).forEach { ids -> val marks = ids.joinToString(",") { "?" }; readableDatabase.rawQuery("SELECT run,exercise,payload FROM answer WHERE owner=? AND run IN ($marks)", (listOf(owner) + ids).toTypedArray()).use { while (it.moveToNext()) result += HistoryRecord("answer:${it.getString(0)}:${it.getString(1)}", it.getString(0), "旧分页轮次", gson.fromJson(it.getString(2), PracticeAnswer::class.java)) } }
        // The inner join keeps only contexts with a contextRun mapping, and that mapped run must
        // belong to this scope.
        readableDatabase.rawQuery("SELECT r.id,r.payload,m.v FROM revision_state r JOIN meta m ON m.owner=r.owner AND m.k='contextRun:'||r.id WHERE r.owner=? AND r.type IN ('CONTEXT','DRAFT_ARCHIVE') ORDER BY r.id", arrayOf(owner)).use { while (it.moveToNext()) { val run = it.getString(2); if (run !in runs) continue
            // The stored body is reserialized as the snapshot when present; otherwise the answer's
            // own snapshot is kept.
            val context = gson.fromJson(it.getString(1), PracticeContext::class.java); val body = context.body?.let(gson::toJson) ?: context.answer.resultSnapshot
            result += HistoryRecord("context:${it.getString(0)}", run, "旧原题归档", context.answer.copy(resultSnapshot = body)) } }
        for (raw in legacyRows(owner, scope)) {
            val id = raw.stringOrNull("exerciseOpenId") ?: continue; val value = raw.stringOrNull("answer") ?: continue
            result += HistoryRecord("legacy:${sha256(raw.toString())}", null, if (scope.businessMode == "CHAPTER") "旧版来源" else "旧共享来源（范围未知）", PracticeAnswer(id, value, null, "UNGRADED", null, false))
        }
        // The first record wins for each run, exercise, answer, draft, revision and snapshot, so
        // sources added earlier (local revisions, then paged answers, then contexts, then legacy
        // rows) take precedence over later duplicates.
        return result.distinctBy { listOf(it.runId, it.answer.exerciseOpenId, it.answer.answer, it.answer.draftAnswer, it.answer.contentRevision, it.answer.resultSnapshot) }
    }

    private fun putRevision(db: SQLiteDatabase, owner: String, type: String, id: String, value: Any) {
        db.execSQL("INSERT OR REPLACE INTO revision_state(owner,type,id,payload) VALUES(?,?,?,?)", arrayOf(owner, type, id, gson.toJson(value)))
        if (type == "LOCAL_RUN") localRunWrites.incrementAndGet()
    }

    private fun <T> revision(owner: String, type: String, id: String, klass: Class<T>): T? =
        readableDatabase.rawQuery("SELECT payload FROM revision_state WHERE owner=? AND type=? AND id=?", arrayOf(owner, type, id)).use { if (it.moveToFirst()) gson.fromJson(it.getString(0), klass) else null }

    fun revisionRun(owner: String, scope: PracticeScope): PracticeRun? = meta(owner, "active3:${scope.key}")?.let { revision(owner, "RUN", it, PracticeRun::class.java) }

    fun createRevisionRun(owner: String, scope: PracticeScope, manifest: PracticeManifest): PracticeRun = transaction { db ->
        val run = PracticeRun(runId = UUID.randomUUID().toString(), scopeKey = scope.key, manifestId = manifest.manifestId)
        // The run row is written before the active pointer that names it.
        putRevision(db, owner, "RUN", run.runId, run)
        db.execSQL("INSERT OR REPLACE INTO meta(owner,k,v) VALUES(?,?,?)", arrayOf(owner, "active3:${scope.key}", run.runId))
        run
    }

    private fun event(run: PracticeRun, scope: PracticeScope, type: String, seq: Long): PracticeEvent =
        PracticeEvent(UUID.randomUUID().toString(), type, seq, run.runId, scope.subject, run.manifestId, scope.scopeType, scope.key, layerOpenId = scope.layerOpenId, schemaVersion = 3, businessMode = scope.businessMode)

    fun context(owner: String, run: String, exercise: String): PracticeContext? = meta(owner, "head3:$run:$exercise")?.let { revision(owner, "CONTEXT", it, PracticeContext::class.java) }

    fun contextById(owner: String, id: String): PracticeContext? = revision(owner, "CONTEXT", id, PracticeContext::class.java)

    fun revisionAnswers(owner: String, run: String): Map<String, PracticeAnswer> =
        readableDatabase.rawQuery("SELECT payload FROM revision_state WHERE owner=? AND type='CONTEXT'", arrayOf(owner)).use { cursor ->
            val result = LinkedHashMap<String, PracticeAnswer>()
            // Every context of the owner is scanned, with one meta lookup per row, and only head
            // contexts are returned.
            while (cursor.moveToNext()) {
                val context = gson.fromJson(cursor.getString(0), PracticeContext::class.java)
                // 只取每道题当前指向的上下文
                if (meta(owner, "head3:$run:${context.answer.exerciseOpenId}") == context.answer.contentContextId) result[context.answer.exerciseOpenId] = context.answer.copy(resultSnapshot = null)
            }
            result
        }

    fun saveRevisionAnswer(owner: String, scope: PracticeScope, run: PracticeRun, item: PracticeManifestItem, body: PracticeContent, value: String, submit: Boolean, expectedContextId: String? = null): PracticeAnswer = transaction { db ->
        val exercise = item.exerciseOpenId
        val head = meta(owner, "head3:${run.runId}:$exercise")
        val current = head?.let { contextById(owner, it) }
        // 调用方持有的上下文已不是当前版本时，保留当前版本
        if (expectedContextId != null && current != null && expectedContextId != head) return@transaction current.answer
        val contextId = UUID.randomUUID().toString()
        // The draft always takes the new value, but the answer only changes on submit; a later
        // draft save also resets submitted to false.
        val answer = (current?.answer ?: PracticeAnswer(exercise, null, null, "UNGRADED", null, false))
            .copy(answer = if (submit) value else current?.answer?.answer, draftAnswer = value, submitted = submit, contentContextId = contextId)
        // firstDirty is kept from the earliest save and set to the current time only when missing
        // or not positive.
        putRevision(db, owner, "CONTEXT", contextId, PracticeContext(answer = answer, body = body, firstDirty = current?.firstDirty?.takeIf { it > 0L } ?: System.currentTimeMillis()))
        db.execSQL("INSERT OR REPLACE INTO meta(owner,k,v) VALUES(?,?,?)", arrayOf(owner, "head3:${run.runId}:$exercise", contextId))
        // This reverse mapping lets scopeHistory attribute superseded contexts to their run after
        // the head has moved on.
        db.execSQL("INSERT OR REPLACE INTO meta(owner,k,v) VALUES(?,?,?)", arrayOf(owner, "contextRun:$contextId", run.runId))
        answer
    }

    private fun contextEvent(run: PracticeRun, scope: PracticeScope, row: PracticeContext, type: String, seq: Long): PracticeEvent {
        val payload = mapOf(
            "type" to row.body?.type,
            "snapshotRef" to row.answer.snapshotRef,
            "selectedOptionCodes" to (row.answer.answer ?: row.answer.draftAnswer ?: "").filter { it in 'A'..'F' },
        )
        return event(run, scope, type, seq).copy(
            exerciseOpenId = row.answer.exerciseOpenId, draftAnswer = row.answer.draftAnswer, contentRevision = row.answer.contentRevision, payload = payload,
            occurredAt = if (row.firstDirty > 0L) row.firstDirty else System.currentTimeMillis(), exerciseId = row.answer.exerciseOpenId,
            contentContextId = row.answer.contentContextId, snapshotRef = row.answer.snapshotRef, grantId = row.answer.grantId,
        )
    }
}
