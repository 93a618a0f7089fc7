/*
 * Validates a manifest and stores it as JSON keyed by owner, subject and manifest id, replacing
 * any earlier copy.
 */
package me.obnonia.rk.practice

import android.database.sqlite.SQLiteDatabase

internal class SaveManifestAction(
    private val manifest: PracticeManifest,
    private val owner: String,
    private val subject: String,
    private val store: PracticeV2Store
) : (SQLiteDatabase) -> Unit {
    override fun invoke(db: SQLiteDatabase) {
        val ids = manifest.items.map { it.exerciseOpenId }
        // Total must equal the item count, ids must be unique, and each item's ordinal must equal
        // its index, for example ordinals 0, 1, 2 for total 3.
        require(manifest.total == manifest.items.size && ids.distinct().size == manifest.total && manifest.items.mapIndexed { i, item -> i == item.ordinal }.all { it })
        db.execSQL(
            "INSERT OR REPLACE INTO manifest(owner,subject,id,payload) VALUES(?,?,?,?)",
            arrayOf(owner, subject, manifest.manifestId, store.gson.toJson(manifest))
        )
    }
}
