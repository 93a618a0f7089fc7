/*
 * Holds two tab entries, each an enabled flag plus a URL; a missing entry stays null.
 */
package me.obnonia.rk.bean;

/**
 * 底部可配置Tab：项目管理认证(project)与课程(course)
 */
public class AppTabsConfigBean {
    public Tab project;
    public Tab course;

    public static class Tab {
        public boolean enabled;
        public String url;
    }
}
