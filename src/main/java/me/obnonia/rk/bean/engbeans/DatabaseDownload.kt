/*
 * Describes a database download for one discipline; Gson fills disciplineOpenId from either key
 * disciplineOpenId or subjectOpenId, and every constructor parameter has a default.
 */
package me.obnonia.rk.bean.engbeans

import com.google.gson.annotations.SerializedName

data class DatabaseDownload(
    // 首键 disciplineOpenId；也接受 subjectOpenId。
    @SerializedName(value = "disciplineOpenId", alternate = ["subjectOpenId"])
    val disciplineOpenId: String = "",
    val dbDownloadPath: String = "",  // 数据库下载地址
    val version: String = "",
    val dbFormat: Int = 1,
    val codec: String? = null,
    val sha256: String? = null,
    val sizeBytes: Long = 0,
)
