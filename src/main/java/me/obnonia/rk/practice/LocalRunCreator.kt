/*
 * Creates a local protocol-1 practice run for a scope, stores it with an origin record, and marks
 * it active. Without an explicit restart, it refuses to replace an active run. In SEQUENTIAL mode,
 * a first round resumes at the legacy cursor when that exercise is in the manifest, and otherwise
 * starts at the first item.
 */
package me.obnonia.rk.practice

import android.database.sqlite.SQLiteDatabase
import java.util.UUID

internal class LocalRunCreator(
    private val manifest: PracticeManifest,
    private val store: PracticeV2Store,
    private val scope: PracticeScope,
    private val owner: String,
    private val explicitRestart: Boolean
) : (SQLiteDatabase) -> PracticeRun {
    override fun invoke(db: SQLiteDatabase): PracticeRun {
        // This ensures the items list is non-empty, so first() below cannot throw.
        require(manifest.total > 0 && manifest.total == manifest.items.size)
        val scopeKey = store.localScopeKey(scope)
        val previousRunId = store.meta(owner, "localActive:$scopeKey")
        // Only an explicit restart may replace an active run; otherwise this throws
        // IllegalStateException.
        if (!explicitRestart && previousRunId != null) {
            error("已有轮次，不能以升级接续覆盖")
        }
        // For example, in SEQUENTIAL mode with no restart and a legacy cursor e7 in the manifest,
        // the cursor is e7. A cursor missing from the manifest gives null, and the run starts at
        // the first item.
        val cursor = if (scope.businessMode != "SEQUENTIAL" || explicitRestart) {
            null
        } else {
            val legacyCursor = store.legacySummary(owner, scope)?.cursorExerciseId
            if (legacyCursor == null || manifest.items.none { item -> item.exerciseOpenId == legacyCursor }) {
                null
            } else {
                legacyCursor
            }
        }.takeIf { previousRunId == null }
        val run = PracticeRun(
            runId = UUID.randomUUID().toString(),
            manifestId = manifest.manifestId,
            currentExerciseId = cursor ?: manifest.items.first().exerciseOpenId,
            revision = 0L,
            protocolVersion = 1,
            scopeKey = scopeKey,
            businessMode = scope.businessMode,
            layerOpenId = scope.layerOpenId
        )
        store.putRevision(db, owner, "LOCAL_RUN", run.runId, run)
        // The origin record notes why the run was made and which run it replaced, with
        // previousRunId null for a first round.
        store.putRevision(
            db,
            owner,
            "LOCAL_RUN_ORIGIN",
            run.runId,
            mapOf(
                "intent" to if (explicitRestart) "EXPLICIT_RESTART" else "FIRST_LOCAL_ROUND",
                "scopeKey" to scopeKey,
                "previousRunId" to previousRunId,
                "createdAt" to System.currentTimeMillis()
            )
        )
        // Setting localActive last makes this run the one LocalCursorUpdater accepts for the
        // scope.
        store.putMeta(db, owner, "localActive:$scopeKey", run.runId)
        return run
    }
}
