/*
 * Identifies a practice scope by subject, business mode, scope type and optional layer, and
 * renders it as a string key and request maps.
 */
package me.obnonia.rk.practice

data class PracticeScope(
    val subject: String,
    val businessMode: String = "SEQUENTIAL",
    val scopeType: String = "SUBJECT",
    val layerOpenId: String? = null
) {
    /**
     * A LAYER scope appends layerOpenId and throws IllegalArgumentException when it is null;
     * defaults with subject s give P3:SEQUENTIAL:s:SUBJECT.
     */
    val key: String
        get() = "P3:$businessMode:$subject:$scopeType${if (scopeType == "LAYER") ":${requireNotNull(layerOpenId)}" else ""}"

    /**
     * orderMode is always SEQUENTIAL, whatever businessMode holds.
     */
    fun request(): Map<String, Any?> = mapOf(
        "protocolVersion" to 3,
        "businessMode" to businessMode,
        "subjectOpenId" to subject,
        "scopeType" to scopeType,
        "layerOpenId" to layerOpenId,
        "orderMode" to "SEQUENTIAL"
    )

    fun localRequest(): Map<String, String?> = mapOf(
        "businessMode" to businessMode,
        "subjectOpenId" to subject,
        "scopeType" to scopeType,
        "layerOpenId" to layerOpenId
    )
}
