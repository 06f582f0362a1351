/*
 * This is a smoke test of a cold start of MainActivity. Once the compose rule is idle, it prints
 * every text and editable text in the semantics tree to the test log. It then asserts only that
 * the login title text exists.
 */
package com.fenlalor.courier

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Starts MainActivity as Android would and prints the texts of its first screen. */
@RunWith(AndroidJUnit4::class)
class LaunchTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.waitForIdle()
        // The unmerged tree is walked from every root, depth first through printTexts. Text merged
        // into parents is therefore printed per node, and dialogs or popups in separate roots are
        // included.
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::printTexts)
        rule.onNodeWithText("تسجيل دخول المندوب").assertExists()
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println(it.text) }
        node.children.forEach(::printTexts)
    }
}
