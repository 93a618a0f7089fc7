/*
 * Remembers which user has opened the equity card by storing their getOpenid() value under one
 * key; isOpenEquityCard passes only while that stored value is non-blank and equals the current
 * user's.
 */
package me.obnonia.rk.util

import me.obnonia.rk.baseapp.BaseApplication
import me.obnonia.rk.baseapp.UserInfo

object EquityCardManager {

    private val EQUITY_CARD_OPEN_USER_ID = "EQUITY_CARD_OPEN_USER_ID"

    private val sp:SharedPreferencesUtils by lazy {
        SharedPreferencesUtils(BaseApplication.getContext(),"jieqianbei")
    }

    fun isOpenEquityCard():Boolean{
        val userInfo = UserInfo.getUserInfo(BaseApplication.getContext())
        val string = sp.getString(EQUITY_CARD_OPEN_USER_ID)
        return !StringUtils.isBlank(string) && string.equals(userInfo.getOpenid())
    }

    fun saveUserOpenEquityCard(){
        val userInfo = UserInfo.getUserInfo(BaseApplication.getContext())
        sp.put(EQUITY_CARD_OPEN_USER_ID,userInfo.getOpenid())
    }

    fun deleteUserOpenEquityCard(){
        // After this, isOpenEquityCard is false for every user, because a blank value fails its
        // check.
        sp.put(EQUITY_CARD_OPEN_USER_ID,"")
    }

}
