package me.obnonia.rk.practice

import android.content.Context
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.JsonObject
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicLong

class PracticeV2Store(
    private val context: Context) : SQLiteOpenHelper(context, "practice_v2.db", null, 2) {

    data class LegacySummary(val owner: String, val subject: String, val scopeKey: String, val businessMode: String,
                             val layerOpenId: String?, val recordedIds: Int, val reportedCount: Int?,
                             val cursorExerciseId: String?, val cursorIndex: Int?, val sourceHash: String,
                             val sources: List<String>, val capturedAt: Long,
                             val reportedCountRaw: String? = null, val cursorIndexRaw: String? = null,
                             val scopeVerified: Boolean = true) {
        /**
         * Returns null when no part applies, not an empty string.
         */
        fun displayText(): String? = buildList {
            reportedCount?.takeIf { it > 0 }?.let { add("旧版已练习 $reportedCount 题") }
            if (recordedIds > 0) {
                // 旧共享作答没有作用域和题库版本。
                add(if (scopeVerified) "旧作答 $recordedIds 题（版本未知）" else "旧共享作答 $recordedIds 题（范围、版本未知）")
            }
            // The index is shown 1-based, and adding 1L keeps Int.MAX_VALUE from wrapping. The
            // exercise id is mentioned only when there is no non-negative index.
            cursorIndex?.takeIf { it >= 0 }?.let { add("旧断点第 ${it + 1L} 题（仅参考）") }
                ?: cursorExerciseId?.takeIf { it.isNotBlank() }?.let { add("旧题目断点已保留") }
        }.takeIf { it.isNotEmpty() }?.joinToString("；")
    }

    data class ChapterProgress(val answered: Int, val total: Int)
    data class HistoryRecord(val key: String, val runId: String?, val origin: String, val answer: PracticeAnswer)

    companion object {
        /**
         * Process-wide, so every store instance shares it.
         */
        private val localRunWrites = AtomicLong()

        fun localRunEpoch(): Long = localRunWrites.get()

        /**
         * Lowercase hex of the UTF-8 bytes, always 64 characters.
         */
        fun sha256(value: String): String = MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

        /**
         * Types outside this fixed list, or a blank standard, are never graded.
         */
        fun grade(type: String, standard: String?, value: String): String = when {
            type !in setOf("SINGLE_CHOICE", "MULTIPLE_CHOICE", "MATERIAL_SINGLE_CHOICE", "DETERMINE", "COMPREHENSIVE_KNOWLEDGE")
                || standard.isNullOrBlank() -> "UNGRADED"
            // Compares letter sets only, ignoring case, order, separators and repeats. "a, c" and
            // "CA" both become {A, C}, so they grade CORRECT.
            gradeNormalized(standard) == gradeNormalized(value) -> "CORRECT"
            else -> "WRONG"
        }

        private fun gradeNormalized(value: String): Set<Char> =
            value.uppercase().filter { it in 'A'..'Z' }.toSet()

        /**
         * Uses a substring test on the raw value, so only uppercase A–F count. Null content still
         * keeps the selected keys, with null text.
         */
        private fun selectedOptions(content: PracticeContent?, value: String): Map<String, String?> =
            listOf("A" to content?.optionA, "B" to content?.optionB, "C" to content?.optionC,
                "D" to content?.optionD, "E" to content?.optionE, "F" to content?.optionF)
                .filter { (key, _) -> key in value }.toMap()

        /**
         * An absent key and a JSON null both give null.
         */
        private fun JsonObject.stringOrNull(key: String): String? =
            get(key)?.takeIf { !it.isJsonNull }?.asString
    }
}
