/*
 * Picks the next step after a sync round and splits events or legacy rows into batches. Batch size
 * is measured by each item's Gson JSON length in UTF-8 bytes. A batch holds at most 100 items and
 * MAX_BATCH_BYTES, with the running total starting at 1024.
 */
package me.obnonia.rk.practice

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject

object PracticeV2Batching {
    const val MAX_BATCH_BYTES = 1024 * 1024
    private const val MAX_EVENT_BYTES = 240 * 1024
    private val gson = Gson()
    enum class Followup { UPLOAD, PULL, RETRY }

    data class Selection(val events: List<PracticeEvent>, val oversizedIds: List<String>)

    /**
     * Any ACK or DUPLICATE gives UPLOAD; a nonempty list of only CONFLICT or REJECTED gives PULL;
     * anything else, including empty results, gives RETRY.
     */
    fun followup(results: List<PracticeSyncResult>): Followup = when {
        results.any { it.status == "ACK" || it.status == "DUPLICATE" } -> Followup.UPLOAD
        results.isNotEmpty() && results.all { it.status == "CONFLICT" || it.status == "REJECTED" } -> Followup.PULL
        else -> Followup.RETRY
    }

    /**
     * Falls back to answer when standardAnswer is absent or JSON null.
     */
    fun snapshotStandardAnswer(snapshot: JsonObject): String? =
        (snapshot.get("standardAnswer")?.takeIf { !it.isJsonNull } ?: snapshot.get("answer")?.takeIf { !it.isJsonNull })?.asString

    /**
     * chunkIndex is fixed at 0, so the hashed JSON varies only with the root id and the rows.
     */
    fun migrationSourceHash(rootMigrationId: String, rows: JsonArray): String =
        PracticeV2Store.sha256(gson.toJson(mapOf("rootMigrationId" to rootMigrationId, "chunkIndex" to 0, "rows" to rows)))

    fun select(events: List<PracticeEvent>): Selection {
        val accepted = mutableListOf<PracticeEvent>(); val oversized = mutableListOf<String>(); var bytes = 1024
        for (event in events) {
            val size = gson.toJson(event).toByteArray(Charsets.UTF_8).size
            // Oversized events are reported but do not stop the scan.
            if (size > MAX_EVENT_BYTES) { oversized += event.eventId; continue }
            // Each event adds its size plus one byte. The first event that would overflow ends
            // selection, so later smaller events are not taken.
            if (accepted.size >= 100 || bytes + size + 1 > MAX_BATCH_BYTES) break
            accepted += event; bytes += size + 1
        }
        return Selection(accepted, oversized)
    }

    fun legacyChunks(rows: List<Map<String, Any?>>): List<List<Map<String, Any?>>> {
        val chunks = mutableListOf<List<Map<String, Any?>>>(); var current = mutableListOf<Map<String, Any?>>(); var bytes = 1024
        rows.forEach { row ->
            val size = gson.toJson(row).toByteArray(Charsets.UTF_8).size
            // Unlike select, no row is dropped: an oversized row still goes into a chunk, because
            // a flush only happens when the current chunk is nonempty.
            if (current.isNotEmpty() && (current.size >= 100 || bytes + size + 1 > MAX_BATCH_BYTES)) {
                chunks += current; current = mutableListOf(); bytes = 1024
            }
            current += row; bytes += size + 1
        }
        if (current.isNotEmpty()) chunks += current
        return chunks
    }
}
