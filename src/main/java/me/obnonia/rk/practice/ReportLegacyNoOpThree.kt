package me.obnonia.rk.practice

/**
 * Callback that accepts the response string and does nothing.
 */
object ReportLegacyNoOpThree : (String) -> Unit {
    override fun invoke(p1: String) = Unit
}
