/*
 * Data record for one ordered entry in a practice manifest.
 */
package me.obnonia.rk.practice

data class PracticeManifestItem(
    val ordinal: Int,
    val exerciseOpenId: String,
    val type: String,
    val typeDisplay: String?,
    val layerOpenId: String?
)
