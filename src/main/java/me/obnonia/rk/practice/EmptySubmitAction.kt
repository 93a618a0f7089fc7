/*
 * Default submit callback; invoking it has no effect.
 */
package me.obnonia.rk.practice

internal object EmptySubmitAction : () -> Unit { override fun invoke() { /* No-op default. */ } }
