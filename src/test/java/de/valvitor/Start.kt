/*
 * Prints, one per line, every text and toggle that the settings screen shows for one member once
 * loading has finished.
 */
package de.valvitor

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import de.valvitor.stubs.ClubServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The README's start (mvn -B -q test -Dtest=Start, -Dmember=erika for the other member): the club
 * server stand-in on a free loopback port, the app pointed at it, MainActivity launched under
 * Robolectric on a screen tall enough for every card, and the texts that the screen shows printed.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h3000dp")
class Start {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // use stops the server even if the wait times out or the launch throws.
        ClubServer(System.getProperty("member", "max")).use { server ->
            System.setProperty("valvitor.api", server.url)
            ActivityScenario.launch(MainActivity::class.java).use {
                // The wait ends only after the profile is in. "eigene Mannschaft" matches both the
                // recognised-team line and the no-own-team line, but not the switch "Punktspiele
                // der eigenen Mannschaft".
                compose.waitUntil(10_000) {
                    shadowOf(Looper.getMainLooper()).idle()
                    compose.onAllNodesWithText("eigene Mannschaft", substring = true).fetchSemanticsNodes().isNotEmpty()
                }
                // Lets the last recomposition settle before the tree is read.
                compose.waitForIdle()
                // The unmerged tree visits each text and toggle node on its own, in tree order,
                // instead of merging it into its row.
                println(texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString("\n"))
            }
        }
    }

    // A switch or checkbox prints as [x] or [ ] where it stands.
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.ToggleableState)?.let { if (it == ToggleableState.On) "[x]" else "[ ]" }) +
            node.children.flatMap(::texts)
}
