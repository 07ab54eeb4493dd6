/*
 * Shows a full-screen reader that puts the NFC adapter in reader mode while resumed, reads the
 * first tag it sees as a contactless EMV card, and reports the card number and expiry through
 * CallbackHolder's callback. onCreate shows the waiting animation and schedules a close after 60
 * seconds, and onResume turns on reader mode. onTagDiscovered runs off the main thread and does
 * the card read there. It then switches to the UI thread to show success or error, and both of
 * those paths call the stored callback. Two seconds after any tag, the callback is cleared and the
 * screen closes.
 */
package com.payu.nfc.view

import card.nfc.reader.CallbackHolder
import card.nfc.reader.TagCommunicator
import com.github.devnied.emvnfccard.iso7816emv.impl.DefaultTerminalImpl
import com.github.devnied.emvnfccard.parser.EmvTemplate
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.payu.nfc.R
import com.payu.nfc.model.CardDetails
import java.text.SimpleDateFormat
import java.util.Locale

class NFCActivity : AppCompatActivity(), NfcAdapter.ReaderCallback {
    @JvmField
    var nfcAdapter: NfcAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is null on devices without NFC; onResume then skips reader mode, and only the
        // 60-second close applies.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        setContentView(R.layout.activity_nfc)
        showStatus(
            R.drawable.payu_nfc_reading_started,
            true,
            R.drawable.payu_nfc_reading_icon,
            R.string.payu_read
        )
        // Closes the screen after 60000 ms whether or not a tag was read.
        Handler(Looper.getMainLooper()).postDelayed({ finish() }, 60000L)
    }

    override fun onResume() {
        super.onResume()
        nfcAdapter?.let { adapter ->
            Log.d("mNfcAdapter is: ", adapter.toString())
            val options = Bundle().apply {
                // Sets 250 ms between the platform's checks that the tag is still in the field.
                putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250)
            }
            // Covers NFC-A, B, F, V and barcode tags, and turns off the platform's tag sound.
            val flags = NfcAdapter.FLAG_READER_NFC_A or
                    NfcAdapter.FLAG_READER_NFC_B or
                    NfcAdapter.FLAG_READER_NFC_F or
                    NfcAdapter.FLAG_READER_NFC_V or
                    NfcAdapter.FLAG_READER_NFC_BARCODE or
                    NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS

            adapter.enableReaderMode(this, this, flags, options)
        }
    }

    override fun onTagDiscovered(tag: Tag?) {
        try {
            // Tags without ISO-DEP support give null here, so connect throws and the catch below
            // shows the error.
            val isoDep = IsoDep.get(tag)
            isoDep.connect()
            val channel = TagCommunicator()
            channel.isoDep = isoDep
            // The reader is set up for contactless cards. It reads every AID on the card and the
            // transaction records, and it enables readAt while skipping CPLC.
            val cardReader = EmvTemplate.Builder().setProvider(channel).setTerminal(DefaultTerminalImpl())
                .setConfig(EmvTemplate.Config().apply {
                    contactLess = true
                    readAllAids = true
                    readTransactions = true
                    readCplc = false
                    readAt = true
                }).build()
            // use closes the IsoDep connection after the read, also when readEmvCard throws.
            val card = isoDep.use { cardReader.readEmvCard() }
            val cardNumber = card.cardNumber
            // Track 2's date wins and track 1's is the fallback. If both are null, the
            // format call throws and the error path runs.
            val expiryDate = card.track2?.expireDate ?: card.track1?.expireDate
            // For example, an expiry in March 2027 formats to "032027", which gives month "03" and
            // year "2027".
            val expiryDateString = SimpleDateFormat("MMyyyy", Locale.US).format(expiryDate)
            val month = expiryDateString.substring(0, 2)
            val year = expiryDateString.substring(2, 6)

            val cardDetails = CardDetails(cardNumber, month, year)

            // The error path runs only when all three fields are empty; if any one field has
            // content, the read counts as a success.
            if (cardDetails.cardNumber.isEmpty() && cardDetails.expiryMonth.isEmpty() && cardDetails.expiryYear.isEmpty()) {
                runOnUiThread {
                    showReadError()
                }
            } else {
                runOnUiThread {
                    showReadSuccess(cardDetails)
                }
            }
        } catch (e: Exception) {
            Log.d("NFC READING FAILURE", e.toString())
            runOnUiThread {
                showReadError()
            }
        }
        // Runs after both the success and the failure paths, so the result stays on screen for
        // 2000 ms before the callback is cleared and the activity finishes.
        Handler(Looper.getMainLooper()).postDelayed({
            CallbackHolder.callback = null
            finish()
        }, 2000L)
    }

    private fun showReadSuccess(card: CardDetails) {
        showStatus(
            R.drawable.payu_nfc_success,
            false,
            R.drawable.payu_nfc_reading_success_icon,
            R.string.payu_read_success_text
        )
        CallbackHolder.callback?.onNFCReadSuccess(card)
    }

    fun showReadError() {
        val errorMessage = getString(R.string.payu_read_error_text)
        showStatus(
            R.drawable.payu_nfc_error,
            false,
            R.drawable.payu_nfc_reading_error_icon,
            R.string.payu_read_error_text
        )
        // Failures are reported with code 0 and the same text that is shown on screen.
        CallbackHolder.callback?.onNFCReadFailure(0, errorMessage)
    }

    /**
     * Sets the status text, the overlay icon and the animated image. If the animated drawable
     * cannot be created, avd is null: the image is cleared and no animation callback is registered
     * or started.
     */
    fun showStatus(
        @DrawableRes animatedResId: Int,
        repeatAnimation: Boolean,
        @DrawableRes iconId: Int,
        @StringRes textId: Int
    ) {
        val cardReadImage = findViewById<ImageView>(R.id.card_read_image)

        findViewById<TextView>(R.id.text_card).setText(getString(textId))

        findViewById<ImageView>(R.id.card_overlap_image).setImageResource(iconId)

        val avd = AnimatedVectorDrawableCompat.create(this, animatedResId)

        cardReadImage.setImageDrawable(avd)

        avd?.registerAnimationCallback(AnimationCallback(repeatAnimation, avd))

        avd?.start()
    }
}
