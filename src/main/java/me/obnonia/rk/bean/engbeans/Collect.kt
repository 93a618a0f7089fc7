/*
 * Holds a collection summary: recent and total counts, plus per-layer entries that each carry an
 * id, a name and that layer's own collected count.
 */
package me.obnonia.rk.bean.engbeans

data class Collect(
    val collectRecentNum: Int,
    val collectNum: Int,
    val list: List<Collect_listitem>
) {
    /**
     *{
     *             "layersOpenId": "104006___006",
     *             "layersName": "二、地质年代",
     *             "layersCollectNum": 2
     *         }
     */
    data class Collect_listitem(
        val layersOpenId: String,
        val layersName: String,
        val layersCollectNum: Int
    )
}
