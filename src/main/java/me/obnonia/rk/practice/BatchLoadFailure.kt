/*
 * Handles a failed content-batch request: records its failed epoch, marks the batch failed, trims
 * and refreshes questions, and asks the user to retry only when the current batch has nothing
 * cached and no save or restart is pending.
 */
package me.obnonia.rk.practice

class BatchLoadFailure(private val activity: SequentialPracticeV2Activity, private val start: Int, private val capturedEpoch: Long, private val size: Int, private val ids: List<String>) : () -> Unit {
    override fun invoke() {
        activity.validating = false
        activity.failedEpoch[start]=capturedEpoch;activity.finishBatch(start);activity.failed+=start;activity.trimMemory(activity.pager.currentItem,size);activity.refreshQuestions(ids);if(start==activity.pager.currentItem/size*size&&!activity.hasCurrentContent()&&!activity.saveFailed&&activity.writesInFlight==0&&!activity.pendingRestart)activity.showStatus("当前题尚未缓存，请联网后点击重试；原记录仍保留。",true)
    }
}
