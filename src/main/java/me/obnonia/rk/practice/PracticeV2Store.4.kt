package me.obnonia.rk.practice

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.UUID

class PracticeV2Store(
    context: Context,
    name: String,
    factory: SQLiteDatabase.CursorFactory?,
    version: Int,
) : SQLiteOpenHelper(context, name, factory, version) {
    internal val gson = Gson()

    internal fun legacyRows(owner: String, scope: PracticeScope): List<JsonObject> {
        // A frozen summary fixes the exact set of chunk sources. Without one, ownership falls back
        // to matching the source prefix.
        val knownSources = legacySummary(owner, scope)?.sources?.toSet()
        val rows = mutableListOf<JsonObject>()
        val seen = mutableSetOf<String>()
        // Ordering by source then hash keeps the row order stable between reads.
        readableDatabase.rawQuery("SELECT source,payload FROM legacy WHERE owner=? ORDER BY source,hash", arrayOf(owner)).use {
            while (it.moveToNext()) {
                val source = it.getString(0)
                // Frozen sources win; otherwise match by chapter prefix or by the shared source's subject part.
                val ownsSource = if (knownSources != null) source in knownSources
                else if (scope.businessMode == "CHAPTER") source.startsWith("android_chapter:${scope.layerOpenId}:${scope.subject}:")
                else {
                    // For shared sources, the subject is the third colon-separated field.
                    val parts = source.split(':')
                    source.startsWith("android_shared:") && parts.getOrNull(2) == scope.subject
                }
                if (!ownsSource) continue
                seen += source
                gson.fromJson(it.getString(1), JsonArray::class.java).forEach { row -> rows += row.asJsonObject }
            }
        }
        // Every chunk recorded at freeze time must still be present. A missing one fails the read
        // rather than returning a partial list.
        check(knownSources == null || seen == knownSources) { "旧来源分块缺失，原源文件仍保留" }
        return rows
    }

    internal fun freezeLegacyScope(
        db: SQLiteDatabase,
        owner: String,
        scope: PracticeScope,
        rows: List<Map<String, Any?>>,
        reported: Any?,
        cursorId: String?,
        cursorIndex: Any?,
    ) {
        val scopeKey = localScope(scope)
        // The first freeze of a scope wins. Later calls leave its chunks and summary untouched.
        if (legacySummary(owner, scope) != null) return
        // The source id comes from the scope key's hash, so the same scope always produces the
        // same chunk sources.
        val sourceId = "android_scope_v2:${sha256(scopeKey)}"
        val sources = mutableListOf<String>()
        // Rows count as duplicates only when their JSON text is identical, so equal maps with a
        // different key order both stay.
        val preserved = rows.distinctBy { gson.toJson(it) }
        PracticeV2Batching.legacyChunks(preserved).forEachIndexed { chunkIndex, chunk ->
            val source = "$sourceId:$chunkIndex"
            val text = gson.toJson(chunk)
            // OR IGNORE lets a repeated insert of the same chunk pass without adding a duplicate
            // row.
            db.execSQL("INSERT OR IGNORE INTO legacy(owner,source,hash,payload,acked) VALUES(?,?,?,?,0)", arrayOf<Any?>(owner, source, sha256(text), text))
            sources += source
        }
        putRevision(db, owner, "LOCAL_LEGACY_SOURCE", scopeKey, LegacySummary(
            owner,
            scope.subject,
            scopeKey,
            scope.businessMode,
            scope.layerOpenId,
            preserved.mapNotNull { it["exerciseOpenId"] as? String }.toSet().size,
            (reported as? Int)?.takeIf { it >= 0 },
            cursorId.takeUnless(String?::isNullOrBlank),
            (cursorIndex as? Int)?.takeIf { it >= 0 },
            sha256(gson.toJson(preserved)),
            sources,
            System.currentTimeMillis(),
            reported?.toString(),
            cursorIndex?.toString(),
            scope.businessMode == "CHAPTER",
        ))
    }

    fun chapterProgress(owner: String, subject: String, layer: String): ChapterProgress? {
        val scope = localScope(PracticeScope(subject, "CHAPTER", "LAYER", layer))
        // With no active local chapter run there is no progress to report.
        val runId = meta(owner, "localActive:$scope") ?: return null
        val run = revision(owner, "LOCAL_RUN", runId, PracticeRun::class.java)
            ?: error("本机章节轮次缺失")
        check(run.runId == runId && run.scopeKey == scope &&
                run.businessMode == "CHAPTER" && run.layerOpenId == layer)
        val manifest = manifest(owner, run.manifestId) ?: error("本机章节清单缺失")
        val ids = manifest.items.map(PracticeManifestItem::exerciseOpenId)
        // The manifest must list exactly total ids, with none repeated and none blank.
        check(manifest.total == ids.size && ids.distinct().size == ids.size && ids.none(String::isBlank))
        var complete = 0
        // Batches of 200 keep each IN query at 201 bind arguments, the owner plus the keys, within
        // SQLite's parameter limit. For example, 450 ids take three queries of 200, 200 and 50.
        ids.chunked(200).forEach { part ->
            val keys = part.map { "$runId:$it" }
            readableDatabase.rawQuery(
                "SELECT id,payload FROM revision_state WHERE owner=? AND type='LOCAL_ANSWER' AND id IN (${keys.joinToString(",") { "?" }})",
                (listOf(owner) + keys).toTypedArray()
            ).use {
                while (it.moveToNext()) {
                    val answer = gson.fromJson(it.getString(1), JsonObject::class.java)
                    val key = it.getString(0)
                    // The stored answer must belong to the exercise named in its key.
                    check(stringOrNull(answer, "exerciseOpenId") == key.removePrefix("$runId:"))
                    // Only an explicit true counts. A missing or JSON-null flag counts as not
                    // done.
                    if (answer.get("submitted")?.takeUnless { element -> element.isJsonNull }?.asBoolean == true) complete++
                }
            }
        }
        return ChapterProgress(complete, manifest.total)
    }

    fun localAnswers(owner: String, run: String, includeOriginal: Boolean = true): Map<String, PracticeAnswer> =
        mutableMapOf<String, PracticeAnswer>().also {
            readableDatabase.rawQuery("SELECT id,payload FROM revision_state WHERE owner=? AND type='LOCAL_ANSWER'", arrayOf(owner)).use { cursor ->
                while (cursor.moveToNext()) {
                    // Run membership is tested by id prefix in memory. A later row for the same
                    // exercise replaces an earlier one.
                    if (!cursor.getString(0).startsWith("$run:")) continue
                    val answer = gson.fromJson(cursor.getString(1), PracticeAnswer::class.java)
                    it[answer.exerciseOpenId] = if (includeOriginal) answer else answer.copy(resultSnapshot = null)
                }
            }
        }

    fun originalBody(answer: PracticeAnswer): PracticeContent? = answer.resultSnapshot?.let {
        // Any parse or conversion failure yields null instead of throwing.
        runCatching {
            val base = gson.fromJson(it, JsonObject::class.java)
            // Missing fields are filled from the answer or given defaults, and a body without a
            // question is rejected.
            if (stringOrNull(base, "answer").isNullOrBlank() && !stringOrNull(base, "standardAnswer").isNullOrBlank()) base.add("answer", base.get("standardAnswer"))
            if (stringOrNull(base, "exerciseOpenId").isNullOrBlank() && answer.exerciseOpenId.isNotBlank()) base.addProperty("exerciseOpenId", answer.exerciseOpenId)
            if (stringOrNull(base, "status").isNullOrBlank()) base.addProperty("status", "AVAILABLE")
            if (stringOrNull(base, "contentRevision").isNullOrBlank() && !answer.contentRevision.isNullOrBlank()) base.addProperty("contentRevision", answer.contentRevision)
            gson.fromJson(base, PracticeContent::class.java).takeUnless { content -> content.question.isNullOrBlank() }
        }.getOrNull()
    }

    fun saveLocalAnswer(owner: String, scope: PracticeScope, run: PracticeRun, item: PracticeManifestItem, body: PracticeContent, value: String, submit: Boolean): PracticeAnswer = transaction {
        // A repeat save keeps the existing history id and raises the revision by one, starting
        // from 1.
        val oldId = meta(owner, "localCurrent:${run.runId}:${item.exerciseOpenId}")
        val oldRevision = oldId?.let { answerRevision(owner, "LOCAL_ANSWER", it) }
        val objectiveComparison = body.objectiveAnswerComparison(value)
        // An objective comparison takes precedence over key-point self checks.
        val submission = when {
            objectiveComparison != null -> PracticeAnswerSubmission(
                mode = PracticeAnswerSubmission.MODE_OBJECTIVE_CHOICE,
                objectiveCorrect = objectiveComparison.correct,
                interactionSchemaVersion = PracticeAnswerSubmission.OBJECTIVE_SCHEMA_VERSION,
                answerSchemaVersion = 1,
            )
            body.keyPointChecks.isNotEmpty() -> PracticeAnswerSubmission(
                mode = PracticeAnswerSubmission.MODE_KEY_POINT_SELF_CHECK,
                keyPointChecks = body.keyPointChecks.map {
                    // Key points start unchecked. Only their ids and required flags are carried
                    // over.
                    PracticeKeyPointCheck(it.id, false, it.required)
                },
                interactionSchemaVersion = PracticeAnswerSubmission.KEY_POINT_SCHEMA_VERSION,
                answerSchemaVersion = 1,
            )
            else -> null
        }
        val answer = PracticeAnswer(
            runId = run.runId,
            exerciseOpenId = item.exerciseOpenId,
            userAnswer = value.takeIf(String::isNotBlank),
            submitted = submit,
            verifiedCorrect = objectiveComparison?.correct,
            submission = submission,
            resultSnapshot = gson.toJson(body),
            contentRevision = body.contentRevision,
            historyId = oldId ?: UUID.randomUUID().toString(),
            revision = (oldRevision?.revision ?: 0) + 1,
            acknowledged = false,
        )
        put("LOCAL_ANSWER", "${run.runId}:${item.exerciseOpenId}", answer)
        val current = "${run.runId}:${item.exerciseOpenId}:${answer.historyId}:${answer.revision}"
        // The history key includes the revision, so each save adds a new history entry instead of
        // overwriting one.
        put("LOCAL_HISTORY", current, answer.copy(resultSnapshot = null))
        put("LOCAL_RUN", run.runId, run)
        meta(owner, "localCurrent:${run.runId}:${item.exerciseOpenId}", answer.historyId)
        val snapshot = "android-local:${sha256(gson.toJson(answer))}"
        val scopeKey = localScope(scope)
        // Any active run already held for this scope is dropped, and the current run is appended
        // in its place.
        val runs = localRuns(owner).filterNot { it.scopeKey == scopeKey && it.status == SubmissionState.ACTIVE }
        val baseCursor = moduleCursor(owner, scope)
        put("LOCAL_CURSOR", scopeKey, PracticeCursor(
            version = 1,
            scopeKey = scopeKey,
            activeRunId = run.runId,
            cursorExerciseOpenId = item.exerciseOpenId,
            cursorKnowledgeOpenId = baseCursor?.first,
            cursorIndex = baseCursor?.second,
            snapshotFingerprint = snapshot,
            massStudyAssessed = baseCursor != null,
            cursorRevision = (put("LOCAL_CURSOR_REVISION", scopeKey, 0) + 1).toInt(),
        ))
        put("LOCAL_RUNS", owner, runs + run)
        answer
    }

    fun localCursor(owner: String, scope: PracticeScope, run: PracticeRun, id: String) {
        transaction {
            val scopeKey = localScope(scope)
            val baseCursor = moduleCursor(owner, scope)
            put("LOCAL_CURSOR", scopeKey, PracticeCursor(
                version = 1,
                scopeKey = scopeKey,
                activeRunId = run.runId,
                cursorExerciseOpenId = id,
                cursorKnowledgeOpenId = baseCursor?.first,
                cursorIndex = baseCursor?.second,
                snapshotFingerprint = meta(owner, "localSnapshot:${run.runId}"),
                massStudyAssessed = baseCursor != null,
                cursorRevision = (put("LOCAL_CURSOR_REVISION", scopeKey, 0) + 1).toInt(),
            ))
        }
    }

    fun switchLocalRevision(owner: String, scope: PracticeScope, run: PracticeRun, item: PracticeManifestItem, next: PracticeContent): PracticeAnswer = transaction {
        val current = answerRevision(owner, "LOCAL_ANSWER", item.exerciseOpenId)
        checkNotNull(current) { "旧来源不能直接切换本机修订" }
        // Only revisions prefixed android-local can be switched to.
        check(next.exerciseOpenId == item.exerciseOpenId && next.contentRevision?.startsWith("android-local:") == true)
        // Switching clears the answer and starts a new history chain at revision 1. It records the
        // revision it replaced in selectedRevisionId.
        val answer = current.copy(
            userAnswer = null,
            submitted = false,
            resultSnapshot = gson.toJson(next),
            contentRevision = next.contentRevision,
            selectedRevisionId = current.contentRevision,
            historyId = UUID.randomUUID().toString(),
            revision = 1,
            validationFingerprint = null,
            acknowledged = false,
        )
        val key = "${run.runId}:${item.exerciseOpenId}"
        put("LOCAL_ANSWER", key, answer)
        put("LOCAL_HISTORY", "$key:${answer.historyId}:1", answer.copy(resultSnapshot = null))
        meta(owner, "localCurrent:$key", answer.historyId)
        answer
    }

    fun localHistory(owner: String, run: String, exercise: String): List<PracticeAnswer> = readableDatabase.rawQuery(
        "SELECT id,payload FROM revision_state WHERE owner=? AND type='LOCAL_HISTORY'", arrayOf(owner)
    ).use {
        val result = mutableListOf<PracticeAnswer>()
        while (it.moveToNext()) if (it.getString(0).startsWith("$run:$exercise:")) result += gson.fromJson(it.getString(1), PracticeAnswer::class.java)
        // Local history rows come first, then context history. A context body, where present,
        // replaces the stored snapshot.
        result + contextHistory(owner, run, exercise).map { oldHistory ->
            oldHistory.answer.copy(resultSnapshot = oldHistory.body?.let { body -> gson.toJson(body) } ?: oldHistory.answer.resultSnapshot)
        }
    }

}
