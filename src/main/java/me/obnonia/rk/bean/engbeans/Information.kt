package me.obnonia.rk.bean.engbeans

/**
 * A hot point article; linkType is "H5_NATIVE" or "H5_ONLINE" (then linkUrl is opened).
 */
data class Information(
    val openId: String,
    val title: String,
    val createTime: String,
    val numberOfViews: String,
    val linkType: String,
    val linkUrl: String?
)
