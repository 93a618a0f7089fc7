/*
 * Remembers which batch numbers passed validation. Incomplete batches always need validation, and
 * invalidate bumps epoch while forgetting every batch.
 */
package me.obnonia.rk.practice

class PracticeValidation {
  var epoch = 0L
    private set
  private val validated = linkedSetOf<Int>()
  fun needs(batch: Int, complete: Boolean): Boolean = !complete || batch !in validated
  fun success(batch: Int) { validated += batch }
  fun invalidate() { epoch++; validated.clear() }
}
