/*
 * Holds subject-specific rules. isPmp is true for a non-null subject whose open ID equals the
 * fixed constant or whose trimmed name is "PMP" in any case. paperTitle ignores its argument and
 * returns one fixed title.
 */
package me.obnonia.rk.util

import kotlin.jvm.JvmStatic
import me.obnonia.rk.bean.engbeans.Subject

object SubjectPolicy {
    const val PMP_SUBJECT_OPEN_ID = "c922d667a1f35ca4892c91d17429b3df"

    @JvmStatic
    fun isPmp(subject: Subject?): Boolean =
        subject != null && (
            subject.subjectOpenId == PMP_SUBJECT_OPEN_ID ||
                subject.subjectName.trim().equals("PMP", ignoreCase = true)
            )

    @JvmStatic
    fun paperTitle(
        @Suppress("UNUSED_PARAMETER") subject: Subject?
    ): String = "历年真题"
}
