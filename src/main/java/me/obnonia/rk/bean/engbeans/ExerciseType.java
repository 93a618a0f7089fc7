/*
 * Pairs each server type code with the Chinese heading used to group questions of that type. Each
 * constant holds its code and heading in final fields set by the constructor. NONE carries an
 * empty code and the heading for other types.
 */
package me.obnonia.rk.bean.engbeans;

/**
 * 题型：typeId为服务端的typeDisplay，typeName为分组标题
 */
public enum ExerciseType {
    NONE("", "其他题型"),
    SINGLE_CHOICE("SINGLE_CHOICE", "单选题"),
    MULTIPLE_CHOICE("MULTIPLE_CHOICE", "多选题"),
    MATERIAL_SINGLE_CHOICE("MATERIAL_SINGLE_CHOICE", "材料单选题"),
    DETERMINE("DETERMINE", "判断题"),
    FILL("FILL", "填空题"),
    SHORT_ANSWER("SHORT_ANSWER", "简答题"),
    CASE_ANALYSIS("CASE_ANALYSIS", "案例分析题"),
    PAPER_DESIGN("PAPER_DESIGN", "论文题"),
    MATERIAL_OPERATE("MATERIAL_OPERATE", "材料操作题"),
    COMPREHENSIVE_KNOWLEDGE("COMPREHENSIVE_KNOWLEDGE", "综合知识题"),
    ENGLISH_COMPREHENSIVE_KNOWLEDGE("ENGLISH_COMPREHENSIVE_KNOWLEDGE", "英语综合知识题");

    private final String typeId;
    private final String typeName;

    ExerciseType(String typeId, String typeName) {
        this.typeId = typeId;
        this.typeName = typeName;
    }

    public String getTypeId() {
        return typeId;
    }

    public String getTypeName() {
        return typeName;
    }
}
