package me.obnonia.rk.bean.engbeans

/**
 * A submitted mock paper for review; answer is the correct answer, submitAnswer the user's.
 */
data class MockReview(
    val list: List<MockReview_item>
) {
    data class MockReview_item(
        val openId: String,
        val type: String,
        val typeDisplay: String,
        val question: String,
        val optionA: String?,
        val optionB: String?,
        val optionC: String?,
        val optionD: String?,
        val optionE: String?,
        val answer: String?,
        val analysis: String?,
        val collect: String,
        val submitAnswer: String?,
        val optionF: String? = null
    )
}
