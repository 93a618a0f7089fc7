/*
 * Describes one mock exam session with its id, two Long time values and its list of exercises.
 */
package me.obnonia.rk.bean.engbeans

data class Mock(
    val mockOpenId: String,
    val duration: Long,
    val remainderTime: Long,
    val mock: List<MockExercise>
) {
    /**
     * A single exercise with options A to F; only optionE is mutable, and only optionF is
     * nullable, defaulting to null.
     */
    data class MockExercise(
        val openId: String,
        val type: String,
        val typeDisplay: String,
        val question: String,
        val optionA: String,
        val optionB: String,
        val optionC: String,
        val optionD: String,
        var optionE: String,
        val submitAnswer: String,
        val analysis: String,
        val collect: String,
        val optionF: String? = null
    )
}
