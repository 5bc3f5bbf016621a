/*
 * Drives MainActivity under Robolectric against a ClubServer on loopback and points ClubApi at it
 * through the valvitor.api system property. Each test opens the screen and acts on Compose
 * semantics nodes. It then polls until a text appears or the server holds the saved value, idling
 * the main looper inside every poll so that coroutine results reach the UI. The server and the
 * scenario are kept in fields so that close can stop both after every test, including a failed
 * one.
 */
package de.valvitor

import android.Manifest
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import de.valvitor.stubs.ClubServer
import de.valvitor.ui.navigation.NavigationUiState
import de.valvitor.ui.screens.notifications.NotificationSettingsScreen
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// A screen tall enough for every card, so that nothing needs scrolling.
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h3000dp")
class NotificationSettingsTest {
    /**
     * The rule launches nothing, because each test starts the activity itself, after setting the
     * property.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private var server: ClubServer? = null
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun close() {
        scenario?.close()
        server?.close()
    }

    private fun launch(url: String) {
        // Set before launch, since ClubApi reads it when it is created.
        System.setProperty("valvitor.api", url)
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    private fun open(member: String = "max"): ClubServer {
        val server = ClubServer(member).also { server = it }
        launch(server.url)
        // A switch label shows that the settings have loaded, so every test starts from a filled
        // screen.
        waitFor("Geburtstage")
        return server
    }

    // Loading and saving run off the main thread and come back to it: the main looper runs while waiting.
    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun waitFor(text: String) = until {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * opt gives null for a missing key, so the poll keeps going until the ten-second timeout.
     */
    private fun awaitSaved(key: String, value: Any) = until { server!!.preferences.opt(key) == value }

    // The switch or checkbox in the row of the label.
    private fun toggle(label: String): SemanticsNodeInteraction {
        // Takes the label's bounds, then the toggleable node whose vertical centre lies within
        // them. If none or several match, the interaction fails.
        val row = compose.onNodeWithText(label).fetchSemanticsNode().boundsInRoot
        return compose.onNode(isToggleable() and SemanticsMatcher("in the row of $label") { it.boundsInRoot.center.y in row.top..row.bottom })
    }

    @Test
    fun opensWithTheMembersDataFromTheServer() {
        open()
        // The own team is recognised only after the profile arrives, which follows the settings,
        // so this needs its own wait.
        waitFor("Erkannte eigene Mannschaft: Herren I")
        compose.onNodeWithText("2024/25").assertExists()
        compose.onNodeWithText("Damen I").assertExists()
        toggle("Neue News").assertIsOn()
        toggle("Termine von heute").assertIsOff()
        toggle("Herren II").assertIsOn()
        // onNodeWithText matches whole texts by default, so "Herren I" does not also find "Herren
        // II".
        toggle("Herren I").assertIsOff()
    }

    @Test
    fun grantedPermissionRequestTurnsTheTextToAllowed() {
        open()
        compose.onNodeWithText("Benachrichtigungen sind im Android-System noch nicht erlaubt.").assertExists()
        compose.onNodeWithText("Berechtigung anfordern").performClick()
        scenario!!.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            // The request must ask for POST_NOTIFICATIONS alone.
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
            // The grant is made on the shadow application, so the next checkSelfPermission returns
            // granted. intArrayOf(0) reports PERMISSION_GRANTED to the activity.
            shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        }
        compose.onNodeWithText("Benachrichtigungen sind im Android-System erlaubt.").assertExists()
    }

    @Test
    fun tappedTimeSlotIsSaved() {
        open()
        compose.onNodeWithText("07:30").performClick()
        awaitSaved("notificationTime", "07:30")
    }

    @Test
    fun eachSwitchSavesItsFlag() {
        val server = open()
        mapOf(
            "Neue News" to "newNews", "Neue Termine" to "newEvents", "Termine von heute" to "eventsToday",
            "Termine von morgen" to "eventsTomorrow", "Punktspiele der eigenen Mannschaft" to "ownTeamMatches",
            "Punktspiele aller Mannschaften" to "allTeamMatches", "Geburtstage" to "birthdays",
            "Neue Kontaktanfrage" to "newContactRequest", "Neue Benutzerregistrierung" to "newUserRegistration",
        ).forEach { (label, key) ->
            val turnedOn = !server.preferences.getBoolean(key)
            toggle(label).performClick()
            awaitSaved(key, turnedOn)
            // The switch must also show the value that was saved.
            if (turnedOn) toggle(label).assertIsOn() else toggle(label).assertIsOff()
        }
    }

    @Test
    fun memberOutsideTheBoardSeesNoVorstandCardAndNoOwnTeam() {
        open("erika")
        waitFor("Keine eigene Mannschaft für Erika Musterfrau erkannt.")
        compose.onNodeWithText("Vorstand").assertDoesNotExist()
    }

    @Test
    fun choosingSeasonsAndTeamsIsStored() {
        open()
        compose.onNodeWithText("2024/25").performClick()
        // The test expects 2024/25 to list no teams.
        waitFor("Keine Mannschaften verfügbar.")
        awaitSaved("selectedTeamSeason", "2024/25")
        compose.onNodeWithText("2025/26").performClick()
        waitFor("Herren I")
        toggle("Herren I").performClick()
        // herren-2 was already stored, herren-1 is appended after it, and unticking Herren II then
        // removes herren-2.
        until { server!!.preferences.getJSONArray("selectedTeamSlugs").toString() == """["herren-2","herren-1"]""" }
        toggle("Herren II").performClick()
        until { server!!.preferences.getJSONArray("selectedTeamSlugs").toString() == """["herren-1"]""" }
    }

    @Test
    fun failedLoadShowsTheErrorAndRetryLoadsAgain() {
        // A port that takes the connection and never answers, until it is closed.
        val silent = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        launch("http://localhost:${silent.localPort}/")
        // While the connection hangs unanswered, the indeterminate spinner of the loading state
        // shows.
        compose.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertExists()
        // Closing the socket makes the hanging request fail, which brings up the load error.
        silent.close()
        waitFor("Benachrichtigungseinstellungen konnten nicht geladen werden.")
        // The new server takes the same port, so the URL that ClubApi already holds now answers.
        server = ClubServer("max", silent.localPort)
        compose.onNodeWithText("Erneut laden").performClick()
        waitFor("Geburtstage")
        compose.onNodeWithText("Erneut laden").assertDoesNotExist()
    }

    @Test
    fun failedSaveShowsTheSaveError() {
        // Closing the server right after loading makes the next save fail to connect.
        open().close()
        toggle("Geburtstage").performClick()
        waitFor("Einstellungen konnten nicht gespeichert werden.")
    }

    @Test
    fun backReturnsToTheCallingDestination() {
        open()
        // Replaces the content with a graph of two destinations, so the settings screen has one to
        // pop back to.
        scenario!!.onActivity { activity ->
            activity.setContent {
                val navController = rememberNavController()
                NavHost(navController, startDestination = "intern") {
                    composable("intern") { Button(onClick = { navController.navigate("notifications") }) { Text("Einstellungen") } }
                    composable("notifications") { NotificationSettingsScreen(navController, true, NavigationUiState()) }
                }
            }
        }
        compose.onNodeWithText("Einstellungen").performClick()
        compose.onNodeWithText("Zurück").performClick()
        compose.onNodeWithText("Einstellungen").assertExists()
    }
}
