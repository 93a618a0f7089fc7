package me.obnonia.rk.bean.engbeans

import com.stx.xhb.androidx.entity.BaseBannerInfo

/**
 * Home banner item; needLogin asks for a login before linkUrl opens.
 */
data class Banner(
    val pictureUrl: String = "",
    val bannerTitle: String = "",
    val needLogin: Boolean = false,
    val linkUrl: String = ""
) : BaseBannerInfo {
    override fun getXBannerUrl(): Any = pictureUrl

    override fun getXBannerTitle(): String = bannerTitle
}
