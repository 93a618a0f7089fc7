/*
 * Copies answers remembered in Android shared preferences for one discipline into the legacy
 * table, then freezes the legacy scope for one subject. Each instance is a database callback. It
 * first checks that the given owner is the current preferences owner and returns early if the
 * scope already has a legacy summary. Preference answers are chunked and inserted once per source,
 * guarded by a meta hash. The frozen answer list joins them with rows returned by legacyRows.
 */
package me.obnonia.rk.practice

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import me.obnonia.rk.util.PracticePreferences

internal class PreserveLegacyAction(
    private val owner: String,
    private val context: Context,
    private val subject: String,
    private val store: PracticeV2Store,
    private val discipline: String
) : (SQLiteDatabase) -> Unit {
    override fun invoke(db: SQLiteDatabase) {
        // Throws IllegalStateException unless owner is non-blank, matches
        // PracticePreferences.ownerFor and is the current owner, so preferences are copied only
        // for that owner.
        check(owner.isNotBlank() && PracticePreferences.ownerFor(context) == owner && PracticePreferences.isCurrentOwner(context))
        check(PracticePreferences.prepare(context)) { "无法保存旧来源归属" }
        val scope = PracticeScope(subject)
        // An existing summary means this scope was already frozen, so the whole action is skipped,
        // including the cursor write.
        if (store.legacySummary(owner, scope) != null) return
        val source = "android_shared:$discipline:$subject"; val choice = PracticePreferences.open(context, "${discipline}ExerciseRemembered").all
        val fill = PracticePreferences.open(context, "${discipline}ExerciseRemembered_Fill").all; val answers = mutableListOf<Map<String, Any?>>()
        // This preferences file name joins owner, discipline and subject; a missing or blank
        // localPosition leaves the legacyCursor meta unchanged.
        val localPosition = context.getSharedPreferences("$owner${discipline}${subject}ExerciseRemembered", Context.MODE_PRIVATE)
            .getString("localPosition", "").orEmpty()
        if (localPosition.isNotBlank()) store.putMeta(db, owner, "legacyCursor:$subject", localPosition)
        // Keys are sorted so rows come in a stable order for chunking and hashing; non-string or
        // blank values are dropped.
        listOf("choice" to choice, "fill" to fill).forEach { (kind, map) ->
            map.toSortedMap().forEach { (k, v) ->
                if (v is String && v.isNotBlank()) answers += mapOf("exerciseOpenId" to k, "answer" to v, "sourceKind" to kind)
            }
        }
        if (store.meta(owner, "legacy:$source") == null) {
            // Grouping by kind gives at most two groups, choice and fill, each chunked on its own;
            // each chunk's source key adds kind and index, for example ending in ":fill:0", and
            // INSERT OR IGNORE keeps any row already stored under that key.
            answers.groupBy { it["sourceKind"] }.forEach { (kind, rows) ->
                PracticeV2Batching.legacyChunks(rows).forEachIndexed { index, chunk ->
                    // Chunks above the size limit are still stored, but marked with acked state 3.
                    val payload = store.gson.toJson(chunk); val hash = PracticeV2Store.sha256(payload)
                    val acked = if (payload.toByteArray().size > 1047552) 3 else 0
                    db.execSQL("INSERT OR IGNORE INTO legacy(owner,source,hash,payload,acked) VALUES(?,?,?,?,?)", arrayOf(owner, "$source:$kind:$index", hash, payload, acked))
                }
            }
            // Records a hash of the copied rows so this source is only copied once.
            store.putMeta(db, owner, "legacy:$source", PracticeV2Store.sha256(store.gson.toJson(answers)))
        }
        // Rows returned by legacyRows for this scope are appended after the preference answers,
        // and a missing sourceKind becomes "retained".
        store.legacyRows(owner, scope).forEach {
            val id = PracticeV2Store.stringOrNull(it, "exerciseOpenId"); val answer = PracticeV2Store.stringOrNull(it, "answer")
            if (!id.isNullOrBlank() && !answer.isNullOrBlank()) {
                answers += mapOf(
                    "exerciseOpenId" to id, "answer" to answer,
                    "sourceKind" to (PracticeV2Store.stringOrNull(it, "sourceKind") ?: "retained")
                )
            }
        }
        // When the preference position is blank, the cursor falls back to the legacyCursor meta
        // stored earlier.
        store.freezeLegacyScope(db, owner, scope, answers, null, localPosition.ifBlank { store.meta(owner, "legacyCursor:$subject") }, null)
    }
}
