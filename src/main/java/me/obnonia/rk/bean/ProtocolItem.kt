package me.obnonia.rk.bean

/**
 * A login protocol entry; every field may be missing.
 */
data class ProtocolItem(
    val openId: String? = null,
    val name: String? = null,
    val url: String? = null
)
