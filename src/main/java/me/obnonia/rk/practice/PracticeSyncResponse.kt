/*
 * Holds per-event sync results together with the server's revision number.
 */
package me.obnonia.rk.practice

data class PracticeSyncResponse(val results: List<PracticeSyncResult>, val serverRevision: Long)
