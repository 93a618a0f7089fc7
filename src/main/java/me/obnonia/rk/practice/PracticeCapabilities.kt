/*
 * Flags for optional practice features, each off unless set explicitly.
 */
package me.obnonia.rk.practice

data class PracticeCapabilities(
    val contentResolveV1: Boolean = false,
    val revisionArchiveV1: Boolean = false,
    val revisionBoundSyncV1: Boolean = false,
    val chapterRunV1: Boolean = false,
)
