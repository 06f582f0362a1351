/*
 * Hosts the barcode scanner screen on a custom layout and adds a torch toggle, a close button and
 * typed entry of a tracking code. The base capture activity calls initializeContent to obtain the
 * barcode view, and every button is wired up there. The torch flag changes only in the listener
 * callbacks, so the button shows the torch state the scanner view reports. Typed codes are
 * normalized and returned with RESULT_OK under "SCAN_RESULT", plus a "manual_entry" marker.
 */
package com.fenlalor.courier

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.fenlalor.courier.data.CourierApiClient
import com.journeyapps.barcodescanner.CaptureActivity
import com.journeyapps.barcodescanner.DecoratedBarcodeView

class CourierScannerActivity : CaptureActivity(), DecoratedBarcodeView.TorchListener {

    private var scannerView: DecoratedBarcodeView? = null
    private var torchButton: Button? = null
    private var isTorchOn = false

    /**
     * The base class runs decoding on the view returned here, so it must come from this layout,
     * and every click and editor listener has to be attached before it is returned.
     */
    override fun initializeContent(): DecoratedBarcodeView {
        setContentView(R.layout.activity_courier_scanner)

        val view = findViewById<DecoratedBarcodeView>(R.id.zxing_barcode_scanner)
        scannerView = view
        // Without this listener, onTorchOn and onTorchOff would never run, and the torch button
        // label and isTorchOn would not follow the real torch.
        view.setTorchListener(this)

        view.statusView?.visibility = View.GONE

        torchButton = findViewById(R.id.btn_scanner_torch)

        val hasFlash =
            packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)

        // With no flash hardware the button is hidden and never gets a click listener, so
        // isTorchOn stays false.
        if (!hasFlash) {
            torchButton?.visibility = View.GONE
        } else {
            // This sets the off look before any callback arrives.
            updateTorchUi(false)

            torchButton?.setOnClickListener {
                // The click does not flip isTorchOn itself; it asks the view, and the flag changes
                // only when onTorchOn or onTorchOff fires.
                if (isTorchOn) {
                    view.setTorchOff()
                } else {
                    view.setTorchOn()
                }
            }
        }

        findViewById<Button>(R.id.btn_scanner_close).setOnClickListener {
            // Closing reports a cancelled result, with no code.
            setResult(Activity.RESULT_CANCELED)
            finish()
        }

        val manualInput = findViewById<EditText>(R.id.et_scanner_manual_code)
        findViewById<Button>(R.id.btn_scanner_manual_submit).setOnClickListener {
            submitManualCode(manualInput)
        }

        // The keyboard Done and Search actions submit the same way the button does; returning true
        // consumes the action, and false leaves other actions to the default handling.
        manualInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH) {
                submitManualCode(manualInput)
                true
            } else {
                false
            }
        }

        return view
    }

    private fun submitManualCode(editText: EditText) {
        // Null text becomes an empty string before normalization, so input that is empty or all
        // spaces fails the blank check, shows a toast and leaves the screen open.
        val code = editText.text?.toString().orEmpty().let { CourierApiClient.normalizeCode(it) }
        if (code.isBlank()) {
            Toast.makeText(this, "أدخل كود التتبع أولاً", Toast.LENGTH_SHORT).show()
            return
        }
        setResult(
            Activity.RESULT_OK,
            Intent().apply {
                putExtra("SCAN_RESULT", code)
                // This marker lets the caller tell a typed code from a scanned one.
                putExtra("manual_entry", true)
            }
        )
        finish()
    }

    override fun onTorchOn() {
        isTorchOn = true
        updateTorchUi(true)
    }

    override fun onTorchOff() {
        isTorchOn = false
        updateTorchUi(false)
    }

    /**
     * The method does nothing when the torch button has not been looked up yet.
     */
    private fun updateTorchUi(enabled: Boolean) {
        val button = torchButton ?: return
        if (enabled) {
            button.text = "إطفاء الكشاف"
            button.setBackgroundResource(R.drawable.bg_scanner_btn_on)
            button.setTextColor(Color.parseColor("#070B14"))
        } else {
            button.text = "تشغيل الكشاف"
            button.setBackgroundResource(R.drawable.bg_scanner_btn_off)
            button.setTextColor(Color.parseColor("#F8FAFC"))
        }
    }
}
