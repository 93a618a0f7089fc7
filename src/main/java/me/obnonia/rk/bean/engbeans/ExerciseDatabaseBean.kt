/*
 * Holds one exercise's question, up to six options, answer, analysis and user state, and derives
 * from the type string which answer form the exercise uses.
 */
package me.obnonia.rk.bean.engbeans

data class ExerciseDatabaseBean(
    var subjectOpenId: String?,
    var layersOpenId: String?,
    var exerciseOpenId: String,
    var type: String,
    var typeExplain: String,
    var question: String,
    var optionA: String?,
    var optionB: String?,
    var optionC: String?,
    var optionD: String?,
    var optionE: String?,
    var answer: String?,
    var analysis: String?,
    var sort: Int = 0,
    var isCollected: Boolean = false,
    var submitAnswer: String? = null,
    var preformType: ExercisePreformType = ExercisePreformType.FILL,
    var optionF: String? = null
) {
    /**
     * Runs after the constructor assigns the fields, so any preformType argument is always
     * replaced by the value derived from type.
     */
    init {
        setPreform()
    }

    enum class ExercisePreformType {
        SINGLE, FILL, MULTIPLE
    }

    /**
     * Call this again after changing type, since preformType does not follow it; for example
     * "DETERMINE" gives SINGLE and an unrecognised string gives FILL.
     */
    fun setPreform() {
        this.preformType = when (type) {
            "MATERIAL_SINGLE_CHOICE" -> ExercisePreformType.SINGLE
            "SINGLE_CHOICE" -> ExercisePreformType.SINGLE
            "PAPER_DESIGN" -> ExercisePreformType.FILL
            "FILL" -> ExercisePreformType.FILL
            "DETERMINE" -> ExercisePreformType.SINGLE
            "MULTIPLE_CHOICE" -> ExercisePreformType.MULTIPLE
            "SHORT_ANSWER" -> ExercisePreformType.FILL
            "MATERIAL_OPERATE" -> ExercisePreformType.FILL
            "COMPREHENSIVE_KNOWLEDGE" -> ExercisePreformType.SINGLE
            "CASE_ANALYSIS" -> ExercisePreformType.FILL
            else -> ExercisePreformType.FILL
        }
    }
}
