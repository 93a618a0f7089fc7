/*
 * TypeToken that captures MockPre for the Gson parsing in MockPreCallback.
 */
package me.obnonia.rk.ui.activity

import com.google.gson.reflect.TypeToken

import me.obnonia.rk.bean.engbeans.MockPre

class MockPreType : TypeToken<MockPre>() {
}
