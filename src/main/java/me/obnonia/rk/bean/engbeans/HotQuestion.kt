/*
 * One FAQ entry; isExpanded is mutable UI state, collapsed by default.
 */
package me.obnonia.rk.bean.engbeans

data class HotQuestion(
    val title: String,
    val content: String,
    var isExpanded: Boolean = false
)
