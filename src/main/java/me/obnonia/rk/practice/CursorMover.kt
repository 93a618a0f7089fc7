/*
 * Moves a run's cursor to an exercise and queues a matching MOVE_CURSOR event through the same
 * database handle, so the stored cursor and the queued event are written together.
 */
package me.obnonia.rk.practice

import android.database.sqlite.SQLiteDatabase
import java.util.UUID

internal class CursorMover(
    private val exercise: String,
    private val owner: String,
    private val run: PracticeRun,
    private val store: PracticeV2Store,
    private val subject: String
) : (SQLiteDatabase) -> Unit {
    override fun invoke(db: SQLiteDatabase) {
        db.execSQL("UPDATE run SET cursor=? WHERE owner=? AND id=?", arrayOf<Any>(exercise, owner, run.runId))
        // The event's sequence number comes from the store on this same handle, and the event
        // carries the run's manifest id and the new exercise.
        store.queue(
            db,
            owner,
            PracticeEvent(
                UUID.randomUUID().toString(),
                "MOVE_CURSOR",
                store.nextSeq(db),
                run.runId,
                subject,
                run.manifestId,
                currentExerciseId = exercise
            )
        )
    }
}
