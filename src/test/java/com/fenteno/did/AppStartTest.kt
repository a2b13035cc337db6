package com.fenteno.did

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class AppStartTest {
    init { resetState() }

    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheWaitingDisplayOfTheDefaultDesign() {
        app.onNodeWithContentDescription("Chukha 로고").assertIsDisplayed()
        app.onNodeWithContentDescription(DesignCatalog.CHUKHA_LABEL).assertIsDisplayed()
        // The very first start offers the central setup once.
        app.onNodeWithText("나중에 이 화면에서 설정하기").assertIsDisplayed()
    }
}
