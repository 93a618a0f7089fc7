/*
 * TypeToken subclass that captures List<Layer> so Gson can parse a layer list.
 */
package me.obnonia.rk.ui.activity

import com.google.gson.reflect.TypeToken

import me.obnonia.rk.bean.engbeans.Layer

class HistoryLayerListType : TypeToken<List<Layer>>() {

}
