/*
 * Groups several PracticeContent items into one list value.
 */
package me.obnonia.rk.practice

data class PracticeContentBatch(val items: List<PracticeContent>)
