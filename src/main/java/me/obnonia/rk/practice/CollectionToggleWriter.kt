/*
 * Applies a confirmed collection toggle by bumping the item's collection version and setting its
 * state. It then persists the state as meta on the IO executor. On the UI thread it either toasts
 * and refreshes that question, or reports a storage failure.
 */
package me.obnonia.rk.practice

class CollectionToggleWriter(private val activity: SequentialPracticeV2Activity, private val data: PracticeManifestItem, private val target: Boolean) : (String) -> Unit {
    override fun invoke(resultResponse: String) {
        // A missing version counts as 0. Bumping it makes BatchLoadSuccess discard server flags
        // that were requested before this toggle.
        activity.collectionVersions[data.exerciseOpenId]=(activity.collectionVersions[data.exerciseOpenId]?:0L)+1L
        activity.collectionStates[data.exerciseOpenId]=target
        PracticeV2Sync.io.execute {
            try{activity.store.setMeta(activity.owner,"collect:"+data.exerciseOpenId,target.toString());activity.runOnUiThread{showCollectResult(target,data)}}catch(e:Exception){activity.runOnUiThread{activity.storageFailure()}}
        }
    }

    private fun showCollectResult(target: Boolean, data: PracticeManifestItem) {
        if (activity.valid()) {
            activity.toast(if (target) "收藏成功" else "取消收藏成功")
            activity.refreshQuestion(data.exerciseOpenId)
        }
    }
}
