/*
 * Exposes static entry points for checking NFC hardware and its on/off state, sending the user to
 * the system NFC settings after a custom consent dialog, and opening the card-reading screen.
 * startNFCReading stores the caller's callback in CallbackHolder before it starts NFCActivity, and
 * that activity reports each read result through the stored callback.
 */
package com.payu.nfc

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.provider.Settings
import android.view.LayoutInflater
import android.widget.TextView
import com.payu.nfc.interfaces.PayUNFCCallback
import com.payu.nfc.view.NFCActivity
import card.nfc.reader.CallbackHolder

object PayUNFC {

    @JvmStatic
    fun isNFCSupported(context: Context?): Boolean {
        // A null default adapter means the device has no NFC hardware; a non-null adapter says
        // nothing about whether NFC is switched on.
        return NfcAdapter.getDefaultAdapter(context) != null
    }

    @JvmStatic
    fun isNFCEnabled(context: Context?): Boolean {
        val adapter = NfcAdapter.getDefaultAdapter(context)
        // Comparing with true turns a missing adapter into false, so "no hardware" and "switched
        // off" both return false here.
        return adapter?.isEnabled == true
    }

    @JvmStatic
    fun enableNFC(context: Context?) {
        showPermissionLikeDialog(
            context,
            "Allow NFC Access",
            "This app needs access to NFC to read card details.",
            {
                // Checked again when Allow is tapped, so if NFC was switched on while the dialog
                // was open, the settings screen is skipped.
                if (!isNFCEnabled(context)) {
                    context?.startActivity(Intent(Settings.ACTION_NFC_SETTINGS))
                }
            },
            {

            }
        )
    }


    @JvmStatic
    fun startNFCReading(context: Context?, callback: PayUNFCCallback) {
        // Set before the activity starts because NFCActivity reads the callback from this holder
        // when a read ends; a later call replaces any earlier callback.
        CallbackHolder.callback = callback
        val intent = Intent(context, NFCActivity::class.java)
        context?.startActivity(intent)
    }

    fun showPermissionLikeDialog(
        context: Context?,
        title: String,
        message: String,
        onAllow: () -> Unit,
        onDeny: () -> Unit
    ) {
        val inflater = LayoutInflater.from(context)
        val dialogView = inflater.inflate(R.layout.permission_dialog_layout, null)

        val titleTextView = dialogView.findViewById<TextView>(R.id.dialogTitle)
        val messageTextView = dialogView.findViewById<TextView>(R.id.dialogMessage)

        titleTextView.text = title
        messageTextView.text = message

        // The dialog cannot be cancelled, so back presses and outside taps do not close it and the
        // user must tap one of the two buttons.
        AlertDialog.Builder(context, R.style.PermissionDialogTheme)
            .setView(dialogView)
            .setPositiveButton("Allow") { _, _ -> onAllow() }
            .setNegativeButton("Don't Allow") { _, _ -> onDeny() }
            .setCancelable(false)
            .create()
            .show()
    }
}
