package me.obnonia.rk.practice

import android.content.Context
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.Gson
import com.google.gson.JsonObject

// This file is one excerpt of the PracticeV2Store class: it holds the local-run, resume and
// chapter-position logic, and the members it uses that other parts declare are listed below.
//
// Used here, declared in other parts:
//   fun <T> transaction(block: (SQLiteDatabase) -> T): T
//   fun meta(owner: String, key: String): String?
//   fun putMeta(db: SQLiteDatabase, owner: String, key: String, value: String)
//   fun manifest(owner: String, id: String): PracticeManifest?
//   fun answers(owner: String, run: String): Map<String, PracticeAnswer>
//   fun originalBody(answer: PracticeAnswer): PracticeContent?
//   fun putRevision(db: SQLiteDatabase, owner: String, type: String, id: String, value: Any?)
//   fun <T> revision(owner: String, type: String, id: String, klass: Class<T>): T?
//   fun context(owner: String, run: String, exercise: String): PracticeContext?
//   fun revisionAnswers(owner: String, run: String): Map<String, PracticeAnswer>
//   class PracticePosition
//   class LegacySummary
//   companion object Companion
class PracticeV2Store(context: Context, name: String, version: Int) :
    SQLiteOpenHelper(context, name, null, version) {

    private val gson = Gson()

    /**
     * This builds "LOCAL:mode:subject:scopeType", with ":layerOpenId" appended only when it is
     * non-null.
     */
    private fun localScope(scope: PracticeScope) = scope.run { "LOCAL:$businessMode:$subject:$scopeType${layerOpenId?.let { ":$it" }.orEmpty()}" }

    fun localRun(owner: String, scope: PracticeScope): PracticeRun? = transaction { db ->
        val scopeKey = localScope(scope)
        meta(owner, "localActive:$scopeKey")?.let { active ->
            val run = revision(owner, "LOCAL_RUN", active, PracticeRun::class.java)
            // These checks throw instead of returning null, because a null result makes
            // createLocalRun write a fresh empty run over the broken pointer.
            check(run != null) { "本机活动轮次缺失，不能创建空轮覆盖" }
            check(active.isNotBlank() && run.runId == active && run.scopeKey == scopeKey && run.businessMode == scope.businessMode && run.layerOpenId == scope.layerOpenId) { "本机活动轮次身份或范围不匹配" }
            check(manifest(owner, run.manifestId) != null) { "本机轮次清单缺失，不能创建空轮覆盖" }
            return@transaction run
        }
        val selected = meta(owner, "active3:${scope.key}")?.let { active ->
            val run = revision(owner, "RUN", active, PracticeRun::class.java)
            check(run != null) { "旧P3轮次指针存在但记录缺失" }
            check(active.isNotBlank() && run.runId == active && run.scopeKey == scope.key && run.businessMode == scope.businessMode && run.layerOpenId == scope.layerOpenId) { "旧P3轮次身份或范围不匹配" }
            run
        } ?: if (scope.businessMode == "SEQUENTIAL") {
            // Only sequential scopes fall back to the per-subject pointer, and archived rows are
            // rejected.
            meta(owner, "active:${scope.subject}")?.let { active ->
                readableDatabase.rawQuery("SELECT id,subject,manifest,cursor,revision,archived FROM run WHERE owner=? AND id=?", arrayOf(owner, active)).use { c ->
                    check(active.isNotBlank() && c.moveToFirst()) { "旧轮次指针存在但记录缺失" }
                    check(c.getString(0) == active && c.getString(1) == scope.subject && c.getInt(5) == 0) { "旧轮次范围或状态不匹配" }
                    PracticeRun(c.getString(0), c.getString(2), c.getString(3), c.getLong(4))
                }
            }
        } else null
        selected ?: return@transaction null
        check(manifest(owner, selected.manifestId) != null) { "旧轮次清单缺失，不能创建空轮覆盖" }
        // The adopted run is rekeyed to the local scope, so later calls take the localActive
        // branch above.
        val adopted = selected.copy(scopeKey = scopeKey, businessMode = scope.businessMode, layerOpenId = scope.layerOpenId, protocolVersion = 1)
        // Protocol 3 and later runs read answers and bodies from revision records, and older runs
        // read them from the answer rows. Without a body, the existing snapshot is kept.
        for ((id, answer) in if (selected.protocolVersion >= 3) revisionAnswers(owner, selected.runId) else answers(owner, selected.runId)) {
            val body = if (selected.protocolVersion >= 3) context(owner, selected.runId, id)?.body else originalBody(answer)
            val localAnswer = answer.copy(resultSnapshot = body?.let(gson::toJson) ?: answer.resultSnapshot)
            putRevision(db, owner, "LOCAL_ANSWER", "${selected.runId}:$id", localAnswer)
        }
        putRevision(db, owner, "LOCAL_RUN", adopted.runId, adopted)
        putRevision(db, owner, "LOCAL_RUN_ORIGIN", adopted.runId, mapOf("intent" to "ADOPTED_SAVED_RUN", "scopeKey" to scopeKey))
        putMeta(db, owner, "localActive:$scopeKey", adopted.runId)
        adopted
    }

    fun createLocalRun(owner: String, scope: PracticeScope, manifest: PracticeManifest, explicitRestart: Boolean = false): PracticeRun? = transaction {
        // An existing active local run is kept unless a restart was asked for
        if (!explicitRestart) localRun(owner, scope)?.let { return@transaction it }
        put(owner, manifest, scope.subject, scope.businessMode, scope.layerOpenId, protocolVersion = 1)
    }

    fun localAnswer(owner: String, run: String, exercise: String) = revision(owner, "LOCAL_ANSWER", "$run:$exercise", PracticeAnswer::class.java)

    private fun resumeIndex(owner: String, scope: PracticeScope, selected: PracticeRun, data: PracticeManifest): Int {
        check(data.total == data.items.size && data.items.isNotEmpty()) { "本轮清单不完整" }
        val currentIndex = data.items.indexOfFirst { it.exerciseOpenId == selected.currentExerciseId }
        val intent = revision(owner, "LOCAL_RUN_ORIGIN", selected.runId, JsonObject::class.java)?.let { stringOrNull(it, "intent") }
        val hasDecision = revision(owner, "LOCAL_LEGACY_POSITION_DECISION", selected.runId, JsonObject::class.java) != null || revision(owner, "LOCAL_CURSOR_COMPAT", selected.runId, JsonObject::class.java) != null
        // The prefix is matched with substr rather than LIKE so that % or _ in a run id cannot act
        // as wildcards. It is true once any answer keyed "runId:exercise" exists.
        val progressed = readableDatabase.rawQuery("SELECT 1 FROM revision_state WHERE owner=? AND type='LOCAL_ANSWER' AND substr(id,1,?)=? LIMIT 1", arrayOf(owner, "${selected.runId}:".length.toString(), "${selected.runId}:")).use { it.moveToFirst() }
        // This is only checked when no origin intent exists. A run matching a legacy RUN or run
        // row keeps its own position.
        val exactLegacy = if (intent == null) revision(owner, "RUN", selected.runId, PracticeRun::class.java)?.takeIf { it.runId == selected.runId && it.manifestId == selected.manifestId } != null || readableDatabase.rawQuery("SELECT 1 FROM run WHERE owner=? AND id=? AND subject=? AND manifest=? LIMIT 1", arrayOf(owner, selected.runId, scope.subject, selected.manifestId)).use { it.moveToFirst() } else false
        // The legacy cursor may override only a run that is still at its first item or off the
        // manifest. The run must also have no answers and no recorded decision, must not be a
        // legacy run, and must not come from a restart or adoption.
        val implicitTransition = currentIndex <= 0 && !progressed && !hasDecision && !exactLegacy && intent !in setOf("EXPLICIT_RESTART", "USER_RESTART", "ADOPTED_SAVED_RUN")
        if (implicitTransition) {
            val legacy = legacySummary(owner, scope)
            val legacyIndex = legacy?.cursorExerciseId?.let { target -> data.items.indexOfFirst { it.exerciseOpenId == target } } ?: -1
            if (legacyIndex >= 0) return legacyIndex
            val legacyCursor = legacy?.cursorIndex
            // Only chapter mode falls back to the numeric cursor, clamped into range. For example,
            // a cursor of 12 with 10 items gives index 9.
            if (scope.businessMode == "CHAPTER" && legacyCursor != null) return legacyCursor.coerceIn(0, data.items.lastIndex)
        }
        // A saved exercise missing from the manifest throws instead of resetting to the start, so
        // the stored run stays untouched.
        check(currentIndex >= 0) { "本机断点不属于原清单，原记录保留" }
        return currentIndex
    }

    fun resumeLocalCursor(owner: String, scope: PracticeScope, expectedRun: PracticeRun): PracticeRun? = transaction { db ->
        val scopeKey = localScope(scope)
        // This throws if another run became active after the caller read expectedRun.
        check(meta(owner, "localActive:$scopeKey") == expectedRun.runId) { "练习轮次已变化" }
        val selected = checkNotNull(revision(owner, "LOCAL_RUN", expectedRun.runId, PracticeRun::class.java)) { "本机轮次缺失" }
        check(selected.runId == expectedRun.runId && selected.scopeKey == scopeKey && selected.manifestId == expectedRun.manifestId)
        val data = checkNotNull(manifest(owner, selected.manifestId)) { "原清单缺失" }
        val index = resumeIndex(owner, scope, selected, data)
        val legacy = legacySummary(owner, scope)
        if (legacy?.cursorIndex != null || legacy?.cursorExerciseId?.isNotBlank() == true) {
            // This correction runs once: the compat marker written below makes later resumes skip
            // it, and it also counts as a decision in resumeIndex.
            if (revision(owner, "LOCAL_CURSOR_COMPAT", selected.runId, JsonObject::class.java) == null && revision(owner, "LOCAL_LEGACY_POSITION_DECISION", selected.runId, JsonObject::class.java) == null) {
                val corrected = selected.copy(currentExerciseId = data.items[index].exerciseOpenId)
                putRevision(db, owner, "LOCAL_RUN", corrected.runId, corrected)
                putRevision(db, owner, "LOCAL_CURSOR_COMPAT", corrected.runId, mapOf("scopeKey" to scopeKey, "sourceHash" to legacy?.sourceHash, "targetExerciseId" to corrected.currentExerciseId, "savedAt" to System.currentTimeMillis()))
                return@transaction corrected
            }
        }
        selected
    }

    fun chapterPosition(owner: String, subject: String, layer: String, unstartedTotal: Int): PracticePosition {
        val scope = PracticeScope(subject, "CHAPTER", "LAYER", layer)
        localRun(owner, scope)?.let { selected ->
            val data = checkNotNull(manifest(owner, selected.manifestId)) { "章节原清单缺失" }
            val index = resumeIndex(owner, scope, selected, data)
            // The index is 0-based, so it is shifted to a 1-based position.
            return PracticePosition(index + 1, data.total)
        }
        val total = unstartedTotal.coerceAtLeast(0)
        val legacy = legacySummary(owner, scope)
        // Positions are 1-based and 0 means not started. A cursor of 4 with a total of 10 gives 5,
        // a cursor of 20 gives 10, and a total of 0 gives 0.
        val index = if (total <= 0) 0 else legacy?.cursorIndex?.coerceIn(0, total - 1)?.plus(1) ?: 0
        return PracticePosition(index, total)
    }

    fun legacySummary(owner: String, scope: PracticeScope): LegacySummary? {
        revision(owner, "LOCAL_LEGACY_SOURCE", localScope(scope), LegacySummary::class.java)?.let { saved ->
            check(saved.owner == owner && saved.subject == scope.subject && saved.scopeKey == localScope(scope))
            check(saved.recordedIds >= 0 && saved.sourceHash.isNotBlank() && saved.sources.all { it.isNotBlank() })
            return saved
        }
        return null
    }
}
