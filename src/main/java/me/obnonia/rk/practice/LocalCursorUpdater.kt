/*
 * Records a new current exercise for the active local protocol-1 run by storing a fresh LOCAL_RUN
 * revision.
 */
package me.obnonia.rk.practice

import android.database.sqlite.SQLiteDatabase

internal class LocalCursorUpdater(
    private val run: PracticeRun,
    private val store: PracticeV2Store,
    private val scope: PracticeScope,
    private val owner: String,
    private val id: String
) : (SQLiteDatabase) -> Unit {
    override fun invoke(db: SQLiteDatabase) {
        require(run.protocolVersion == 1 && run.scopeKey == store.localScopeKey(scope))
        // This throws IllegalArgumentException when the run is no longer the scope's active local
        // run.
        require(store.meta(owner, "localActive:${store.localScopeKey(scope)}") == run.runId) { "练习轮次已切换" }
        // Starts from the latest stored revision, falling back to the passed run, so its other
        // fields stay as last saved.
        val current = store.revision(owner, "LOCAL_RUN", run.runId, PracticeRun::class.java) ?: run
        store.putRevision(db, owner, "LOCAL_RUN", run.runId, current.copy(currentExerciseId = id))
    }
}
