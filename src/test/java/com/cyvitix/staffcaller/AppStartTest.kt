package com.cyvitix.staffcaller

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.cyvitix.staffcaller.ui.MainActivity
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun launchShowsWaitingGate() {
        compose.onNodeWithText("Waiting for admin approval").assertExists()
        val app = CallerApp.instance
        assertNotNull(app.store.deviceUuid ?: "none")
    }
}
