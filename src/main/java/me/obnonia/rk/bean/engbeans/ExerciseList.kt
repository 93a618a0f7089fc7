/*
 * Wraps a read-only list of Exercise items in one object.
 */
package me.obnonia.rk.bean.engbeans

data class ExerciseList(
    val list: List<Exercise>
)
