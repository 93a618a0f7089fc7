/*
 * Handles the outcome of the ad offered before a mock. A reward, or any failure other than the
 * user dismissing the ad, still starts the mock; a dismissal closes the screen.
 */
package me.obnonia.rk.ui.activity

import me.obnonia.rk.util.ADManager
import me.obnonia.rk.util.ad.AdProvider

class MockPreWatchAdResult(private val activity: MockPreActivity) : AdProvider.WatchAdResult {
    override fun onRewarded() {
        activity.startMockInternal()
    }

    override fun onRewardFailed(errorInfo: String) {
        if (ADManager.isUserDismiss(errorInfo)) {
            activity.finish()
        } else {
            activity.startMockInternal()
        }
    }
}
