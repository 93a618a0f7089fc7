/*
 * Describes one page of ordered practice items, with a cursor to the next page and default
 * protocol, mode and scope values.
 */
package me.obnonia.rk.practice

data class PracticeManifest(
    val manifestId: String,
    val orderVersion: String?,
    val total: Int,
    val items: List<PracticeManifestItem>,
    val nextCursor: String?,
    val protocolVersion: Int = 2,
    val businessMode: String = "SEQUENTIAL",
    val scopeType: String = "SUBJECT",
    val scopeKey: String? = null,
    val layerOpenId: String? = null
)
