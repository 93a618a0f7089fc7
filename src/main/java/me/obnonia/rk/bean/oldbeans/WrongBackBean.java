/*
 * One selectable feedback reason: a title plus a selection flag that starts false and changes
 * through setSelect.
 */
package me.obnonia.rk.bean.oldbeans;

/**
 * 纠错反馈的可选项
 */
public class WrongBackBean {
    private String title;
    private boolean isSelect;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }
}
