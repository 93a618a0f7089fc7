/*
 * Pairs an answer with optional content and three counters that default to zero.
 */
package me.obnonia.rk.practice

data class PracticeContext(
        val answer: PracticeAnswer,
        val body: PracticeContent?,
        val generation: Long = 0,
        val materialized: Long = 0,
        val firstDirty: Long = 0,
)
