/*
 * Models a tree node in which each layer may nest child layers and carries mutable expansion and
 * progress state.
 */
package me.obnonia.rk.bean.engbeans

data class Layer(
    val layersOpenId: String,
    var layersName: String,
    val layersNum: Int,
    var childLayers: List<Layer>?,
    var isExpanded: Boolean = false,
    var numOfDone: Int = 0,
    var originalName: String? = ""
) {
    var progressUnavailable: Boolean = false
    var resumePosition: Int = 0
    var positionTotal: Int? = null
}
