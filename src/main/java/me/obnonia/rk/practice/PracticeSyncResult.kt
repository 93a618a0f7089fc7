/*
 * Reports one event's sync status, optional revision and optional reason.
 */
package me.obnonia.rk.practice

data class PracticeSyncResult(val eventId: String, val status: String, val revision: Long?, val reason: String?)
