/*
 * Data-class equality compares all eight fields, including localRunEpoch, which defaults to zero.
 */
package me.obnonia.rk.practice

data class PracticeAdvanceIdentity(
    val owner: String,
    val sessionGeneration: Long,
    val pageGeneration: Int,
    val runId: String,
    val index: Int,
    val exerciseId: String,
    val revision: String,
    val localRunEpoch: Long = 0L,
)
