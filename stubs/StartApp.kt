// The start: the host's part only. Starts the stand-in staff API, launches MainActivity under
// Robolectric (the Android host here) against it, and prints what the screen shows as it moves:
// the gate, then the login screen once the stand-in's admin approves the device.
// Run: mvn -B test -Dtest=StartApp
package stubs

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.cyvitix.staffcaller.ui.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()
    private var shown = ""

    private fun screen() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.joinToString(" | ") { it.text }

    private fun showUntil(text: String) = compose.waitUntil(60_000) {
        val now = screen()
        if (now != shown) println("[screen] $now".also { shown = now })
        text in now
    }

    @Test
    fun start() = StaffApiStub().use { api ->
        System.setProperty("staffcaller.api", api.url)
        println("[stand-in staff API] ${api.url}")
        ActivityScenario.launch(MainActivity::class.java).use {
            showUntil("Device: pending")
            val uuid = api.devices.keys.single()
            println("[admin] approves device $uuid")
            api.approve(uuid)
            showUntil("Staff login")
        }
    }
}
