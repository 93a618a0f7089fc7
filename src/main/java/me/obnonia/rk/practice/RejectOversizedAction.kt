/*
 * Marks each listed outbox entry of this owner as REJECTED with a fixed reason; an id with no
 * matching row changes nothing.
 */
package me.obnonia.rk.practice

import android.database.sqlite.SQLiteDatabase

internal class RejectOversizedAction(private val ids: List<String>, private val owner: String) : (SQLiteDatabase) -> Unit {
    override fun invoke(db: SQLiteDatabase) {
        ids.forEach {
            db.execSQL(
                "UPDATE outbox SET status='REJECTED',reason='记录内容超过同步上限，原答案和提交依据已保留' WHERE owner=? AND id=?",
                arrayOf(owner, it)
            )
        }
    }
}
