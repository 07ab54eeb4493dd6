/*
 * Robolectric tests drive PayUNFC's public calls against shadowed NFC hardware, and the test class
 * itself is the read callback, so each outcome lands in one list. Each case sets hardware and
 * enabled state first, then either presses the enable dialog's buttons or opens the reader from
 * PayUNFC's intent and taps mock tags that ShadowCard answers.
 */
package com.payu.nfc

import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.TagTechnology
import android.os.Bundle
import android.provider.Settings
import android.widget.TextView
import card.nfc.reader.CallbackHolder
import com.payu.nfc.interfaces.PayUNFCCallback
import com.payu.nfc.model.CardDetails
import com.payu.nfc.view.NFCActivity
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import org.robolectric.shadows.ShadowNfcAdapter
import stubs.ShadowCard

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCard::class])
class PayUNFCTest : PayUNFCCallback {
    private val app = buildActivity(Activity::class.java).setup().get()
    /**
     * Keeps callbacks in arrival order, CardDetails on success and "code message" strings on
     * failure, so one equality check covers both.
     */
    private val results = mutableListOf<Any>()

    override fun onNFCReadSuccess(cardDetails: CardDetails) { results += cardDetails }
    override fun onNFCReadFailure(errorCode: Int, errorMessage: String) { results += "$errorCode $errorMessage" }

    private fun nfc(hardware: Boolean, on: Boolean = false) {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, hardware)
        ShadowNfcAdapter.setNfcHardwareExists(hardware)
        // The safe call skips the enabled flag when no adapter is returned, so the helper also
        // works with hardware off.
        NfcAdapter.getDefaultAdapter(app)?.let { shadowOf(it).setEnabled(on) }
    }

    @Test
    fun supportFollowsTheHardware() {
        nfc(true)
        assertTrue(PayUNFC.isNFCSupported(app))
        nfc(false)
        assertFalse(PayUNFC.isNFCSupported(app))
    }

    @Test
    fun stateFollowsNfc() {
        nfc(true, on = true)
        assertTrue(PayUNFC.isNFCEnabled(app))
        nfc(true)
        assertFalse(PayUNFC.isNFCEnabled(app))
        nfc(false)
        assertFalse(PayUNFC.isNFCEnabled(app))
    }

    /**
     * Checks the enableNFC dialog's title and that it cannot be dismissed, presses the given
     * button, and returns the started activity's action, or null if none started.
     */
    private fun click(button: Int): String? {
        PayUNFC.enableNFC(app)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Allow NFC Access", dialog.findViewById<TextView>(R.id.dialogTitle).text)
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.getButton(button).performClick()
        idleMainLooper()
        // nextStartedActivity removes the intent it returns, so the next click reports only its
        // own start.
        return shadowOf(app).nextStartedActivity?.action
    }

    @Test
    fun allowOpensNfcSettingsOnlyWhileOff() {
        nfc(true)
        assertEquals(Settings.ACTION_NFC_SETTINGS, click(AlertDialog.BUTTON_POSITIVE))
        assertNull(click(AlertDialog.BUTTON_NEGATIVE))
        nfc(true, on = true)
        assertNull(click(AlertDialog.BUTTON_POSITIVE))
    }

    private fun openReader(): NFCActivity {
        nfc(true, on = true)
        PayUNFC.startNFCReading(app, this)
        // Building NFCActivity from the intent that startNFCReading fired runs it with whatever
        // extras PayUNFC put in that intent.
        return buildActivity(NFCActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }

    private fun tap(reader: NFCActivity, tech: Int = TagTechnology.ISO_DEP) {
        // The tech list and extras arrays are parallel, so one technology needs exactly one
        // Bundle.
        val tag = Tag.createMockTag(byteArrayOf(1), intArrayOf(tech), arrayOf(Bundle()), 0L)
        shadowOf(NfcAdapter.getDefaultAdapter(reader)).dispatchTagDiscovered(tag)
    }

    private fun assertShows(reader: NFCActivity, text: Int) =
        assertEquals(reader.getString(text), reader.findViewById<TextView>(R.id.text_card).text)

    @Test
    @Config(qualifiers = "ar")
    fun readsTheTappedCard() {
        val reader = openReader()
        assertShows(reader, R.string.payu_read)
        // With "2812" read as YYMM, the callback should get month "12" and year "2028".
        ShadowCard.number = "4111111111111111"
        ShadowCard.expiry = "2812"
        tap(reader)
        assertEquals(listOf(CardDetails("4111111111111111", "12", "2028")), results)
        assertShows(reader, R.string.payu_read_success_text)
        // Two seconds of looper time let the delayed work after success run: the holder is cleared
        // and the reader finishes.
        idleMainLooper(2, SECONDS)
        assertNull(CallbackHolder.callback)
        assertTrue(reader.isFinishing)
    }

    @Test
    fun tagsWithoutIsoDepOrCardDataFail() {
        val reader = openReader()
        // A tag that offers only NFC-A and an IsoDep card with empty data both fail the same way,
        // with code 0 and the read error text.
        tap(reader, TagTechnology.NFC_A)
        ShadowCard.number = ""
        ShadowCard.expiry = ""
        tap(reader)
        val error = "0 " + reader.getString(R.string.payu_read_error_text)
        assertEquals(listOf(error, error), results)
    }

    @Test
    fun readerClosesAfterAMinuteWithoutACard() {
        val reader = openReader()
        idleMainLooper(59, SECONDS)
        assertFalse(reader.isFinishing)
        idleMainLooper(1, SECONDS)
        assertTrue(reader.isFinishing)
    }
}
