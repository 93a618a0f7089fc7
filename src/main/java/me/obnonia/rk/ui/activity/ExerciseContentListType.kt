/*
 * Subclassing TypeToken lets Gson read JSON as List<ExerciseContent>.
 */
package me.obnonia.rk.ui.activity

import com.google.gson.reflect.TypeToken

import me.obnonia.rk.bean.engbeans.ExerciseContent

internal class ExerciseContentListType : TypeToken<List<ExerciseContent>>()
