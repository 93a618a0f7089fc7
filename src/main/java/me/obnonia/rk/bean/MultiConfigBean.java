/*
 * Gson target for the multiConfig response; its single text field stays null when absent.
 */
package me.obnonia.rk.bean;

/**
 * 配置中心：首次安装弹窗中插入的说明文字
 */
public class MultiConfigBean {
    public String firstInstallOpenWindowContent;
}
