/*
 * Success handler that discards the action-log response body.
 */
package me.obnonia.rk.practice

object IgnoreActionLogResponse : (String) -> Unit {
    override fun invoke(response: String) = Unit
}
