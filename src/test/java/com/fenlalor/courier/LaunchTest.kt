package com.fenlalor.courier

import android.widget.Button
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::printTexts)
        assertFalse(rule.activity.isFinishing)
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println(it.text) }
        node.children.forEach(::printTexts)
    }
}

/** The scanner screen opens with its own layout and zxing's resources. */
@RunWith(AndroidJUnit4::class)
class ScannerLaunchTest {
    @Test
    fun opens() {
        ActivityScenario.launch(CourierScannerActivity::class.java).use { scenario ->
            scenario.onActivity { assertNotNull(it.findViewById<Button>(R.id.btn_scanner_close)) }
        }
    }
}
