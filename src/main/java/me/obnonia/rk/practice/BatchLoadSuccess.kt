/*
 * Handles a successful content-batch response by parsing and merging the items, caching them on
 * the IO executor, and then applying them to the activity's in-memory state on the UI thread. Both
 * stages stop if the activity's generation has changed. The apply stage also drops the batch when
 * the cache generation has moved, and reloads the current page instead.
 */
package me.obnonia.rk.practice

class BatchLoadSuccess(private val activity: SequentialPracticeV2Activity, private val requested: List<String>, private val collectionAtRequest: Map<String, Long>, private val data: PracticeManifest, private val cacheGeneration: Long, private val captured: Int, private val start: Int, private val capturedEpoch: Long, private val missing: List<String>, private val size: Int, private val ids: List<String>, private val position: Int, private val prefetch: Boolean) : (String) -> Unit {
    override fun invoke(resultResponse: String) {
        val batch = activity.gson.fromJson(resultResponse,PracticeContentBatch::class.java)
        val returned = PracticeRevisionPolicy.mergeLocal(requested, batch.items)
        // Only keep server collection flags for entries not toggled locally since the request was sent
        val collections = returned.filter{it.value.collected!=null&&collectionAtRequest[it.key]==(activity.collectionVersions[it.key]?:0L)}.mapValues{it.value.collected!!}
        // Caching runs on the shared IO executor, and the UI is updated only after the write
        // succeeds.
        PracticeV2Sync.io.execute { cacheBatch(returned, collections) }
    }

    private fun cacheBatch(returned: Map<String, PracticeContent>, collections: Map<String, Boolean>) {
        try {
            activity.store.cache(activity.owner,data.manifestId,returned.values.toList(),cacheGeneration)
        } catch (e: Exception) {
            // A cache write error marks the batch failed under its epoch and reports a storage
            // failure, but only if the screen is still in the same generation.
            activity.runOnUiThread{if(activity.valid()&&captured==activity.generation){activity.failedEpoch[start]=capturedEpoch;activity.finishBatch(start);activity.storageFailure()}}; return
        }
        activity.runOnUiThread { applyBatch(returned, collections) }
    }

    private fun applyBatch(returned: Map<String, PracticeContent>, collections: Map<String, Boolean>) {
        if (activity.valid() && captured == activity.generation) {
            // Cache was reset meanwhile: drop this batch and reload the current page
            if(activity.store.cacheGeneration()!=cacheGeneration){activity.finishBatch(start);activity.ensureBatch(activity.pager.currentItem);return}
            activity.validating=false
            // Validation succeeds only for the epoch that issued the request. Collection flags are
            // checked again here because toggles can happen while caching runs.
            activity.failedEpoch.remove(start);if(capturedEpoch==activity.validation.epoch&&activity.store.cacheGeneration()==cacheGeneration)activity.validation.success(start);returned.forEach{activity.content[it.key]=it.value};collections.forEach{if(collectionAtRequest[it.key]==(activity.collectionVersions[it.key]?:0L))activity.collectionStates[it.key]=it.value}
            activity.finishBatch(start)
            // If any id listed as missing is still absent, the batch stays failed so that it can
            // be retried.
            if(missing.any{it !in returned})activity.failed+=start else activity.failed-=start
            activity.trimMemory(activity.pager.currentItem,size);activity.refreshQuestions(ids)
            if(returned.values.any{it.status=="AVAILABLE"})activity.pager.post{activity.showEnterAd()}
            activity.prefetch(position,prefetch)
            // Start must equal the current item rounded down to a batch boundary: with item 23 and
            // size 10, 23/10*10 gives 20.
            if(start==activity.pager.currentItem/size*size&&!activity.saveFailed&&activity.writesInFlight==0&&!activity.pendingRestart)activity.showStatus("题目已加载")
            if(capturedEpoch!=activity.validation.epoch)activity.ensureBatch(activity.pager.currentItem)
        }
    }
}
