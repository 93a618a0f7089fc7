/*
 * Copies a chapter's answers from shared preferences into the legacy table and freezes them as the
 * legacy state of a practice scope. Answers come from a preferences file named after the owner,
 * discipline, subject and chapter. They are chunked into legacy rows keyed by source and index,
 * each with a SHA-256 hash. A meta marker per source means the chunks are written once, and the
 * freeze combines them with existing legacy rows.
 */
package me.obnonia.rk.practice

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import me.obnonia.rk.util.PracticePreferences

internal class ChapterLegacyPreserver(
    private val owner: String,
    private val context: Context,
    private val store: PracticeV2Store,
    private val scope: PracticeScope,
    private val discipline: String
) : (SQLiteDatabase) -> Unit {
    override fun invoke(db: SQLiteDatabase) {
        // This throws IllegalStateException unless the owner is non-blank and is the current
        // preferences owner, so another owner's preferences are not read here.
        check(
            owner.isNotBlank() &&
                PracticePreferences.ownerFor(context) == owner &&
                PracticePreferences.isCurrentOwner(context)
        )
        // An existing summary means this scope was already frozen, so nothing is read again.
        if (store.legacySummary(owner, scope) != null) return
        // Scopes without a chapter id have no chapter preferences and are skipped.
        val chapter = scope.layerOpenId ?: return
        val source = "android_chapter:$chapter:${scope.subject}"
        val preferences = context.getSharedPreferences("${owner}$discipline${scope.subject}$chapter", Context.MODE_PRIVATE)
        val all = preferences.all
        val cursor = context.getSharedPreferences("${owner}${discipline}${scope.subject}ExerciseRemembered", Context.MODE_PRIVATE)
            .all[chapter]
        // The numOfDone entry is excluded, and only non-blank string values count. Sorting by key
        // makes the list and its hash the same on every run.
        val primary = all.entries
            .filter { entry -> entry.key != "numOfDone" && entry.value is String && (entry.value as String).isNotBlank() }
            .sortedBy { entry -> entry.key }
            .map { entry -> mapOf("exerciseOpenId" to entry.key, "answer" to entry.value, "sourceKind" to "chapter") }
            .toMutableList()
        // The marker is written after the chunks in the same callback, and INSERT OR IGNORE skips
        // rows that already exist.
        if (store.meta(owner, "legacy:$source") == null) {
            PracticeV2Batching.legacyChunks(primary).forEachIndexed { index, chunk ->
                val payload = store.gson.toJson(chunk)
                db.execSQL(
                    "INSERT OR IGNORE INTO legacy(owner,source,hash,payload,acked) VALUES(?,?,?,?,0)",
                    arrayOf<Any>(owner, "$source:chapter:$index", PracticeV2Store.sha256(payload), payload)
                )
            }
            store.putMeta(db, owner, "legacy:$source", PracticeV2Store.sha256(store.gson.toJson(primary)))
        }
        // Existing legacy rows are appended after the preference answers, and rows with a blank
        // exercise or answer are dropped.
        primary += store.legacyRows(owner, scope).mapNotNull { row ->
            val exercise = PracticeV2Store.stringOrNull(row, "exerciseOpenId")
            val answer = PracticeV2Store.stringOrNull(row, "answer")
            if (exercise.isNullOrBlank() || answer.isNullOrBlank()) {
                null
            } else {
                mapOf("exerciseOpenId" to exercise, "answer" to answer, "sourceKind" to "chapter")
            }
        }
        // The numOfDone value and the remembered cursor for this chapter are passed as stored, and
        // either may be null.
        store.freezeLegacyScope(db, owner, scope, primary, all["numOfDone"], null, cursor)
    }
}
