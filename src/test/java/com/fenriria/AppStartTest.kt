/*
 * Launches MainActivity under Robolectric and checks that startup runs through the App application
 * class and ends with the six tab labels.
 */
package com.fenriria

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.fenriria.abm.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() = resetStandIns()

    @Test
    fun startsThroughAppAndShowsTheConfiguredTabs() {
        assertTrue(rule.activity.application is App)
        rule.settle()
        val text = rule.screenText()
        // Only the last six texts are compared, in order, so text above the tabs can vary.
        assertEquals(listOf("Home", "Library", "Places", "Search", "Map", "Account"), text.takeLast(6))
    }
}
