/*
 * Starts a protocol-3 run for a scope at the scope's stored revision and queues a CREATE_RUN
 * event. The run is stored, marked active for the scope, and linked to its subject before the
 * event is queued, all through the same database handle.
 */
package me.obnonia.rk.practice

import android.database.sqlite.SQLiteDatabase
import java.util.UUID

internal class RevisionRunCreator(
    private val manifest: PracticeManifest,
    private val scope: PracticeScope,
    private val store: PracticeV2Store,
    private val owner: String
) : (SQLiteDatabase) -> PracticeRun {
    override fun invoke(db: SQLiteDatabase): PracticeRun {
        // This throws IllegalArgumentException if the manifest belongs to another protocol or
        // scope.
        require(manifest.protocolVersion == 3 && manifest.scopeKey == scope.key)
        // A missing or non-numeric revision counts as 0.
        val currentAuthority = store.meta(owner, "scopeRevision3:${scope.key}")?.toLongOrNull() ?: 0L
        val run = PracticeRun(
            runId = UUID.randomUUID().toString(),
            manifestId = manifest.manifestId,
            currentExerciseId = manifest.items.firstOrNull()?.exerciseOpenId,
            revision = currentAuthority,
            protocolVersion = 3,
            scopeKey = scope.key,
            businessMode = scope.businessMode,
            layerOpenId = scope.layerOpenId
        )
        store.putRevision(db, owner, "RUN", run.runId, run)
        store.putMeta(db, owner, "active3:${scope.key}", run.runId)
        store.putMeta(db, owner, "runSubject:${run.runId}", scope.subject)
        store.queue(
            db,
            owner,
            store.event(run, scope, "CREATE_RUN", store.nextSeq(db)).copy(
                baseRevision = currentAuthority,
                currentExerciseId = run.currentExerciseId
            )
        )
        return run
    }
}
