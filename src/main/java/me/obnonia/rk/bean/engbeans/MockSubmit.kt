package me.obnonia.rk.bean.engbeans

/**
 * Mock result; ini true marks the view model placeholder, and openId is stamped by the app.
 */
data class MockSubmit(
    val ini: Boolean = false,
    val pass: Boolean = false,
    val gotScore: Int = 0,
    val totalScore: Int = 0,
    val totalNum: Int = 0,
    val passNum: Int = 0,
    var openId: String = ""
)
