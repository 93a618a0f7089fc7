/*
 * Writes a batch of practice content into one owner's question cache, then trims that owner's
 * rows, first by count and then by total payload size. It is a function object on SQLiteDatabase.
 * It does nothing if the store's cache generation no longer matches the generation it was built
 * with, so a batch from an older generation is dropped.
 */
package me.obnonia.rk.practice

import android.database.sqlite.SQLiteDatabase

internal class CacheWriter(
    private val expectedGeneration: Long,
    private val store: PracticeV2Store,
    private val content: List<PracticeContent>,
    private val owner: String,
    private val manifest: String
) : (SQLiteDatabase) -> Unit {
    override fun invoke(db: SQLiteDatabase) {
        // The store's generation has changed since this writer was created, so returning here
        // leaves the table untouched.
        if (expectedGeneration != store.cacheGeneration()) return
        // Each item is stored as JSON, with the current time as touched, so the trims below keep
        // the newest rows.
        content.forEach {
            db.execSQL(
                "INSERT OR REPLACE INTO question_cache(owner,manifest,exercise,payload,touched) VALUES(?,?,?,?,?)",
                arrayOf<Any>(owner, manifest, it.exerciseOpenId, store.gson.toJson(it), System.currentTimeMillis())
            )
        }
        // This keeps only this owner's 1000 most recently touched rows, so an owner with 1005 rows
        // loses the 5 oldest.
        db.execSQL(
            "DELETE FROM question_cache WHERE owner=? AND rowid NOT IN (SELECT rowid FROM question_cache WHERE owner=? ORDER BY touched DESC LIMIT 1000)",
            arrayOf(owner, owner)
        )
        // Sizes are summed in bytes by casting payload to BLOB. COALESCE gives 0 for an owner with
        // no rows, which skips the loop.
        var total = db.rawQuery(
            "SELECT COALESCE(SUM(LENGTH(CAST(payload AS BLOB))),0) FROM question_cache WHERE owner=?",
            arrayOf(owner)
        ).use { cursor -> cursor.moveToFirst(); cursor.getLong(0) }
        // Evict the least recently touched entries until the owner's cache fits in 32 MiB.
        while (total > 33554432L) {
            val evicted = db.rawQuery(
                "SELECT rowid,LENGTH(CAST(payload AS BLOB)) FROM question_cache WHERE owner=? ORDER BY touched LIMIT 1",
                arrayOf(owner)
            ).use { evictions -> if (evictions.moveToFirst()) evictions.getLong(0) to evictions.getLong(1) else null }
            // With no row left the total cannot shrink, so the loop stops instead of spinning.
            val eviction = evicted ?: break
            db.delete("question_cache", "rowid=?", arrayOf(eviction.first.toString()))
            total -= eviction.second
        }
    }
}
