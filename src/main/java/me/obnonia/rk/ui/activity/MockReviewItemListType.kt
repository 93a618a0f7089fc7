/*
 * Subclassing TypeToken lets Gson read JSON as List<MockReview.MockReview_item>.
 */
package me.obnonia.rk.ui.activity

import com.google.gson.reflect.TypeToken

import me.obnonia.rk.bean.engbeans.MockReview

internal class MockReviewItemListType : TypeToken<List<MockReview.MockReview_item>>()
