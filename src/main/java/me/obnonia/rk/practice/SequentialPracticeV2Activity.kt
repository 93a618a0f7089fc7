package me.obnonia.rk.practice

/**
 * In multiple mode the code is toggled and the result is sorted, e.g. "AC" + "B" gives "ABC", and
 * "ABC" + "B" gives "AC".
 */
fun practiceSelectedAnswer(previous: String, code: String, multiple: Boolean): String =
    if (!multiple) code
    else (if (code in previous) previous.replace(code, "") else previous + code)
        .toSet().sorted().joinToString("")

/**
 * Once revealed, correct options show as correct even if unselected.
 */
fun practiceOptionState(selected: Boolean, correct: Boolean, revealed: Boolean): String = when {
    revealed && correct -> "CORRECT"
    revealed && selected -> "WRONG"
    selected -> "SELECTED"
    else -> "NORMAL"
}

fun practicePrimaryState(
    answer: String,
    submitted: Boolean,
    recite: Boolean,
    canAnswer: Boolean,
    last: Boolean,
    saving: Boolean,
    failed: Boolean,
): Pair<String, Boolean> {
    val parsed = submitted || recite || !canAnswer
    return (if (parsed) {
        if (last) "完成" else "下一题"
    } else {
        "提交答案"
    }) to (!saving && !failed && (parsed || answer.isNotBlank()))
}

/**
 * Never auto-advances from the last question, since index must be below total - 1.
 */
fun practiceAutoAdvanceEligible(type: String, result: String?, recite: Boolean, index: Int, total: Int): Boolean =
    !recite && result == "CORRECT" && index in 0 until total - 1 &&
        type in setOf("SINGLE_CHOICE", "MATERIAL_SINGLE_CHOICE", "DETERMINE", "COMPREHENSIVE_KNOWLEDGE")
