/*
 * Response metadata with getters only: polaris reads false when absent, and redirectContent stays
 * null unless the response carries it.
 */
package me.obnonia.rk.bean.oldbeans;

/**
 * 响应的metadata：polaris表示content已加密，redirectContent为999998时的弹窗内容
 */
public class ErrorBean {
    private boolean polaris;
    private RedirectContent redirectContent;

    public boolean isPolaris() {
        return polaris;
    }

    public RedirectContent getRedirectContent() {
        return redirectContent;
    }

    /**
     * Five optional strings for a dialog's title, body and two button labels, plus the right
     * button's URL; each is null when absent.
     */
    public static class RedirectContent {
        private String title;
        private String content;
        private String buttonLeftTitle;
        private String buttonRightTitle;
        private String buttonRightUrl;

        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }

        public String getButtonLeftTitle() {
            return buttonLeftTitle;
        }

        public String getButtonRightTitle() {
            return buttonRightTitle;
        }

        public String getButtonRightUrl() {
            return buttonRightUrl;
        }
    }
}
