/*
 * These are Robolectric tests of CourierScannerActivity's manual-entry path and its close and
 * torch buttons. No camera is involved. Each test builds a new activity through launch, which
 * first sets whether the shadow package manager reports a camera flash, so creation already sees
 * that feature. The tests then read back what the activity leaves: the result code, the result
 * intent's SCAN_RESULT and manual_entry extras, whether it is finishing, the latest toast, and the
 * torch button's visibility and label.
 */
package com.fenlalor.courier

import android.app.Activity
import android.content.pm.PackageManager
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The scanner screen opens without a camera; its typed entry, close and torch controls work. */
@RunWith(AndroidJUnit4::class)
class CourierScannerActivityTest {
    private fun launch(flash: Boolean = false): CourierScannerActivity {
        val packageManager = ApplicationProvider.getApplicationContext<android.app.Application>().packageManager
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash)
        return Robolectric.buildActivity(CourierScannerActivity::class.java).setup().get()
    }

    private fun CourierScannerActivity.field() = findViewById<EditText>(R.id.et_scanner_manual_code)

    private fun CourierScannerActivity.type(code: String) = field().setText(code)

    private fun CourierScannerActivity.submit() =
        findViewById<Button>(R.id.btn_scanner_manual_submit).performClick()

    @Test
    fun typedCodeFromButtonOrKeyboardReturnsNormalizedManualResult() {
        // The button and the keyboard's Done and Search actions must give identical results. Each
        // way gets its own activity, because a finished activity cannot be reused for the next
        // way.
        val submits = listOf<(CourierScannerActivity) -> Unit>(
            { it.submit() },
            { it.field().onEditorAction(EditorInfo.IME_ACTION_DONE) },
            { it.field().onEditorAction(EditorInfo.IME_ACTION_SEARCH) },
        )
        for (submit in submits) {
            val activity = launch()
            // The input mixes Arabic-Indic digits with a space. The expected "01234" means the
            // digits are turned into ASCII and the whitespace is dropped before the result is
            // returned.
            activity.type("٠١٢ 34")
            submit(activity)
            val shadow = shadowOf(activity)
            assertEquals(Activity.RESULT_OK, shadow.resultCode)
            assertEquals("01234", shadow.resultIntent.getStringExtra("SCAN_RESULT"))
            // False is the default when the extra is missing, so this fails if the typed result is
            // not flagged manual_entry.
            assertTrue(shadow.resultIntent.getBooleanExtra("manual_entry", false))
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun blankCodeShowsToastAndStays() {
        val activity = launch()
        // Whitespace alone counts as blank: a toast appears, no result intent is set, and the
        // activity stays open.
        activity.type("  ")
        activity.submit()
        assertEquals("أدخل كود التتبع أولاً", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        assertNull(shadowOf(activity).resultIntent)
    }

    @Test
    fun closeReturnsCanceled() {
        val activity = launch()
        activity.findViewById<Button>(R.id.btn_scanner_close).performClick()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun torchButtonFollowsReportedTorchStateWhenFlashExists() {
        val torch = launch(flash = true).findViewById<Button>(R.id.btn_scanner_torch)
        assertEquals(View.VISIBLE, torch.visibility)
        torch.performClick()
        // The label changes on every click and returns to the first text after two clicks, so each
        // click is expected to toggle the torch state the activity reports.
        assertEquals("إطفاء الكشاف", torch.text.toString())
        torch.performClick()
        assertEquals("تشغيل الكشاف", torch.text.toString())
    }

    @Test
    fun torchButtonHiddenWithoutFlash() {
        // launch() defaults flash to false, so the button must be GONE, which also rules out
        // INVISIBLE.
        assertEquals(View.GONE, launch().findViewById<Button>(R.id.btn_scanner_torch).visibility)
    }
}
