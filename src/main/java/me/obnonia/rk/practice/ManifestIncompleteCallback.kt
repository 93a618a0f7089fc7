/*
 * Reports an incomplete manifest paging: clears creatingNewRun, keeps the old run behind a retry
 * status and rebinds the current page.
 */
package me.obnonia.rk.practice

internal class ManifestIncompleteCallback(private val activity: SequentialPracticeV2Activity) : () -> Unit {
    override fun invoke() {
        activity.creatingNewRun = false
        activity.showStatus("清单分块未完成，原轮次保留，点击重试", true)
        activity.manifest?.items?.getOrNull(activity.pager.currentItem)?.let { item -> activity.refreshQuestion(item.exerciseOpenId) }
    }
}
