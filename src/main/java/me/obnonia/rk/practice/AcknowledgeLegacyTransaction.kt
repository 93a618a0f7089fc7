/*
 * Marks the legacy row matching owner, source and hash as acknowledged, writing acked 2 when
 * unresolved and 1 otherwise.
 */
package me.obnonia.rk.practice

import android.database.sqlite.SQLiteDatabase

internal class AcknowledgeLegacyTransaction(
    private val unresolved: Boolean,
    private val owner: String,
    private val source: String,
    private val hash: String,
) : (SQLiteDatabase) -> Unit {
    override fun invoke(db: SQLiteDatabase) {
        db.execSQL(
            "UPDATE legacy SET acked=? WHERE owner=? AND source=? AND hash=?",
            arrayOf(if (unresolved) 2 else 1, owner, source, hash),
        )
    }
}
