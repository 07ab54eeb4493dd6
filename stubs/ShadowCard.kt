// Stand-in for a contactless card, a device: a Robolectric shadow of IsoDep that answers the reader's
// commands (APDUs) as an EMV card with one application would, from the number and expiry a test sets.
package stubs

import android.nfc.tech.IsoDep
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep

@Implements(IsoDep::class)
class ShadowCard : ShadowIsoDep() {
    companion object {
        var number = ""
        var expiry = "" // YYMM
    }

    @Implementation
    override fun transceive(apdu: ByteArray): ByteArray {
        val command = apdu.joinToString("") { "%02X".format(it) }
        val aid = "A0000000031010"
        val track2 = "${number}D${expiry}201".let { it.padEnd(it.length + it.length % 2, 'F') }
        val answer = when {
            "2PAY.SYS.DDF01" in String(apdu) -> tlv("6F", tlv("A5", tlv("BF0C", tlv("61", tlv("4F", aid)))))
            aid in command -> tlv("6F", tlv("84", aid))
            command.startsWith("80A8") -> tlv("77", tlv("94", "08010100"))
            command.startsWith("00B2010C") -> tlv("70", tlv("57", track2))
            else -> return byteArrayOf(0x6A, 0x82.toByte())
        } + "9000"
        return answer.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }

    private fun tlv(tag: String, value: String) = tag + "%02X".format(value.length / 2) + value
}
