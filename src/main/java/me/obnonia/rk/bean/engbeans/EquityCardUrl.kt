/*
 * Holds two URL strings: a general url and a userCardUrl.
 */
package me.obnonia.rk.bean.engbeans

data class EquityCardUrl(
    val url: String,
    val userCardUrl: String
)
