/*
 * Default choice-painting callback that does nothing when invoked.
 */
package me.obnonia.rk.practice

internal object EmptyPaintChoices : () -> Unit { override fun invoke() { /* No-op default. */ } }
