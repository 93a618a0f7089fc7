/*
 * Immutable value holding a user's open id, mobile number, token and registration flag.
 */
package me.obnonia.rk.bean.engbeans

data class User(
        val openId: String,
        val mobile: String,
        val token: String,
        val isRegisterAccount: Boolean
)
