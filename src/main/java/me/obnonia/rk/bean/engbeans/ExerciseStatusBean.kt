/*
 * Stores through LitePal whether a user has collected an exercise, pairing the user's open id with
 * the exercise's open id.
 */
package me.obnonia.rk.bean.engbeans

import org.litepal.crud.LitePalSupport

class ExerciseStatusBean : LitePalSupport() {
    var userOpenId: String = ""
    var exerciseOpenId: String = ""
    var isCollected = false
}
