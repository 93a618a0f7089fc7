/*
 * One answer option whose letter and text are fixed at construction. right and selected start
 * false and change only through their setters.
 */
package me.obnonia.rk.bean.engbeans;

/**
 * 选项：code为字母，right为正确选项，selected为已选中
 */
public class OptionBean {
    private String code;
    private String content;
    private boolean right;
    private boolean selected;

    public OptionBean(String code, String content) {
        this.code = code;
        this.content = content;
    }

    public String getCode() {
        return code;
    }

    public String getContent() {
        return content;
    }

    public boolean isRight() {
        return right;
    }

    public void setRight(boolean right) {
        this.right = right;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
