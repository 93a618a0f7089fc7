/*
 * One information category; isSelected is mutable UI state, off by default.
 */
package me.obnonia.rk.bean.engbeans

data class InformationType(
    val name: String,
    val type: String,
    var isSelected: Boolean = false
)
