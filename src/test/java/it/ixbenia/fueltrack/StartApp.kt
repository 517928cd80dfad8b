/*
 * Runs one scripted pass through the live UI in a fixed order: open Settings, replace the only
 * editable field, save, go back, sync, wait for the averages, print. WorkManager is reset first,
 * and nothing is stubbed, so the result depends entirely on the server passed in.
 */
package it.ixbenia.fueltrack

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The README's start command (scripts/start.sh), not part of the test suite: the user sets the
 * server given as -Dfueltrack.baseUrl in Settings, syncs on Home, and what Home shows is printed.
 */
@RunWith(AndroidJUnit4::class)
class StartApp {
    init {
        TestSupport.resetWorkManager()
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // The first match is taken because more than one node may carry this description, and
        // onNode would fail on several.
        compose.onAllNodesWithContentDescription("Impostazioni")[0].performClick()
        // onNode needs exactly one node with a set-text action, and the !! stops the run with a
        // NullPointerException when the property is not passed.
        compose.onNode(hasSetTextAction()).performTextReplacement(System.getProperty("fueltrack.baseUrl")!!)
        compose.onNodeWithText("Salva URL").performClick()
        compose.onNodeWithText("Indietro").performClick()
        compose.onNodeWithText("Sincronizza").performClick()
        // Allows 30 s because this waits on a real network sync, and ends once any text begins
        // with "Medie nazionali".
        compose.waitUntil(30_000) { texts().any { it.startsWith("Medie nazionali") } }
        println("Home:\n" + texts().joinToString("\n") + "\nEnd of Home")
    }

    /**
     * Every node with a Text property contributes all of its strings, in the order the semantics
     * tree returns them.
     */
    private fun texts(): List<String> =
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
            .fetchSemanticsNodes()
            .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
}
