/*
 * Immutable settings for the V2 practice flow; by default every feature switch is off and
 * questions come from API.
 */
package me.obnonia.rk.practice

data class PracticeV2Config(
    val enabled: Boolean = false,
    val questionSource: String = "API",
    val batchSize: Int = 50,
    val prefetchDistance: Int = 5,
    val syncUploadEnabled: Boolean = false,
    val syncPullEnabled: Boolean = false,
    val autoDbDownloadEnabled: Boolean = false,
    val maxProtocolVersion: Int = 2,
    val revisionEnabled: Boolean = false,
    val chapterEnabled: Boolean = false,
    val capabilities: PracticeCapabilities = PracticeCapabilities()
)
