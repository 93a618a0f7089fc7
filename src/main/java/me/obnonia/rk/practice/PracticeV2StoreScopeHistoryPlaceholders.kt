package me.obnonia.rk.practice

// Maps each bound value to a "?" SQL placeholder.
internal object PracticeV2StoreScopeHistoryPlaceholders : (String) -> CharSequence {
  /**
   * The value is ignored, so each element becomes one placeholder.
   */
  override fun invoke(it: String): CharSequence = "?"
}
