package me.obnonia.rk.practice

/**
 * Callback that accepts the response string and does nothing.
 */
object ReportLegacyNoOpOne : (String) -> Unit {
    override fun invoke(p1: String) = Unit
}
