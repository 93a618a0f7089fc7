package me.obnonia.rk.bean.engbeans

/**
 * Mock paper preview: duration is in milliseconds; explain "ini" marks the view model placeholder.
 */
data class MockPre(
    val name: String,
    val duration: Long,
    val score: Int,
    val num: Int,
    val explain: String,
    var incompleteMock: Boolean
)
