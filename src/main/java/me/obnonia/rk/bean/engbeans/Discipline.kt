/*
 * Pairs a discipline id and name with a mutable selection flag, false by default.
 */
package me.obnonia.rk.bean.engbeans

data class Discipline(
    val disciplineOpenId: String,
    val disciplineName: String,
    var isSelected:Boolean = false
)
