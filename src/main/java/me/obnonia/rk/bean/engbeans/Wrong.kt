/*
 * Holds recent and total wrong counts with a per-layer breakdown list.
 */
package me.obnonia.rk.bean.engbeans

data class Wrong(
        val wrongRecentNum: Int,
        val wrongNum: Int,
        val list: List<Wrong_listitem>
) {
    /**
     * One layer's id, name and wrong count.
     */
    data class Wrong_listitem(
            val layersOpenId: String,
            val layersName: String,
            val layersWrongNum: Int
    )
}
