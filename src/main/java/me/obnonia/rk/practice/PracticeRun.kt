/*
 * Holds a practice run's identity, position and revision; the defaults describe a sequential run
 * on legacy protocol 2.
 */
package me.obnonia.rk.practice

data class PracticeRun(
    val runId: String,
    val manifestId: String,
    val currentExerciseId: String?,
    val revision: Long = 0L,
    val protocolVersion: Int = 2,
    val scopeKey: String? = null,
    val businessMode: String = "SEQUENTIAL",
    val layerOpenId: String? = null
)
