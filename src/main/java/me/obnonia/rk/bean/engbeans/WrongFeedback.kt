/*
 * Eight constants; each source row ends with an OTHER_ entry, first TYPE, then RANGE.
 */
package me.obnonia.rk.bean.engbeans

enum class WrongFeedback { // 试题纠错
    MISPRINT, PARSE_MISMATCH, WRONG_ANSWER, OTHER_TYPE,
    EXERCISE_ANSWER, EXERCISE_CONTENT,EXERCISE_ANALYSIS, OTHER_RANGE
}
