/*
 * Holds a subject's id and name plus a mutable selection flag that starts false.
 */
package me.obnonia.rk.bean.engbeans

data class Subject(
        val subjectOpenId: String,
        val subjectName: String,
        var isSelected: Boolean = false
)
