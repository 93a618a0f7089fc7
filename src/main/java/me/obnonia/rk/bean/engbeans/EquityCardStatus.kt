/*
 * Carries an open flag, with time and price kept as strings.
 */
package me.obnonia.rk.bean.engbeans

data class EquityCardStatus(
    val open: Boolean,
    val time: String,
    val price: String
)
