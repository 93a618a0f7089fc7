// Stand-in for XBanner's banner item type (no registry serves XBanner).
package com.stx.xhb.androidx.entity;

public interface BaseBannerInfo {
    Object getXBannerUrl();

    String getXBannerTitle();
}
