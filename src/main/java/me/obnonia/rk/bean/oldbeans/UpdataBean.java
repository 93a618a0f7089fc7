package me.obnonia.rk.bean.oldbeans;

/**
 * UpdateBean的另一个名字（登录页使用）
 */
public class UpdataBean extends UpdateBean {
}
