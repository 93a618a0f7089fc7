/*
 * Finishes a complete manifest load. On the io executor it saves the manifest, builds a new local
 * run for a new round or when there is no earlier run (otherwise it reuses the earlier one),
 * restores the run's cursor, and then applies the result on the UI thread. Both stages are skipped
 * once the activity's generation differs from the request's. A storage exception clears
 * creatingNewRun, shows the storage-failure retry and rebinds the current page.
 */
package me.obnonia.rk.practice

internal class ManifestLoadedCallback(
    private val requestGeneration: Int,
    private val activity: SequentialPracticeV2Activity,
    private val newRound: Boolean,
    private val previousRun: PracticeRun?,
) : (PracticeManifest) -> Unit {
    override fun invoke(data: PracticeManifest) {
        PracticeV2Sync.io.execute {
            try {
                if (requestGeneration != activity.generation) return@execute
                activity.store.saveManifest(activity.owner, activity.subject, data)
                val rebuilt = if (newRound || previousRun == null) activity.store.createLocalRun(activity.owner, activity.scope, data, newRound) else previousRun
                val recovered = activity.store.resumeLocalCursor(activity.owner, activity.scope, rebuilt)
                activity.runOnUiThread {
                    activity.creatingNewRun = false
                    if (activity.valid() && requestGeneration == activity.generation) {
                        if (newRound) {
                            activity.bodySubscriptions.clear()
                            activity.ready = false
                            // Bumping generation makes every callback that captured the old value
                            // drop its result; the per-run maps and sets here are emptied for the
                            // same run change.
                            activity.generation += 1
                            activity.content.clear()
                            activity.presented.clear()
                            activity.switching.clear(); activity.validation.invalidate(); activity.pendingEdits.clear()
                            activity.pendingSubmits.clear(); activity.loading.clear(); activity.waitingBatches.clear(); activity.failed.clear(); activity.pendingRestart = false
                        }
                        // run is assigned first because showManifest reads it and returns when it
                        // is null.
                        activity.run = recovered; activity.showManifest(data)
                    }
                }
            } catch (e: Exception) {
                activity.runOnUiThread {
                    activity.creatingNewRun = false
                    activity.storageFailure()
                    activity.manifest?.items?.getOrNull(activity.pager.currentItem)?.let { item -> activity.refreshQuestion(item.exerciseOpenId) }
                }
            }
        }
    }
}
