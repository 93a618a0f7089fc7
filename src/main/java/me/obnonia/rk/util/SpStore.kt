/*
 * Hands out SharedPreferencesUtils wrappers whose file names join PracticePreferences' owner,
 * subject and sometimes major values with a fixed suffix. Data therefore stays separate per user
 * and subject. Welcome alone uses a fixed, unscoped name.
 */
package me.obnonia.rk.util

import android.content.Context

/**
 * 本地偏好文件的业务归类入口，文件名按当前用户 / 科目 / 专业分区。
 */
object SpStore {
    fun getLastDiscipline(context: Context): SharedPreferencesUtils =
        SharedPreferencesUtils(context, "Welcome")

    /**
     * Omits the major, so every major under the same owner and subject shares this file.
     */
    fun getLocalSubjectStore(context: Context): SharedPreferencesUtils =
        SharedPreferencesUtils(
            context,
            PracticePreferences.ownerFor(context) + PracticePreferences.subjectFor(context) + "LocalSubject"
        )

    fun getLastExerciseOpenId(context: Context): SharedPreferencesUtils =
        SharedPreferencesUtils(context, scopedName(context, "ExerciseRemembered"))

    fun getLastKnowledgeExercise(context: Context, layerOpenId: String): SharedPreferencesUtils =
        SharedPreferencesUtils(context, scopedName(context, layerOpenId))

    /**
     * Empty suffix: the file name is just owner plus subject plus major.
     */
    fun getMockRestTime(context: Context): SharedPreferencesUtils =
        SharedPreferencesUtils(context, scopedName(context))

    fun getLocalCountDown(context: Context): SharedPreferencesUtils =
        SharedPreferencesUtils(
            context,
            PracticePreferences.ownerFor(context) + PracticePreferences.subjectFor(context) + "LocalCountDown"
        )

    private fun scopedName(context: Context, suffix: String = ""): String =
        PracticePreferences.ownerFor(context) +
            PracticePreferences.subjectFor(context) +
            PracticePreferences.majorFor(context) +
            suffix
}
