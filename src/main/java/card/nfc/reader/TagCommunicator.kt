/*
 * Lets the EMV card parser send APDUs over an IsoDep link; isoDep must be set before transceive.
 */
package card.nfc.reader

import android.nfc.tech.IsoDep
import com.github.devnied.emvnfccard.parser.IProvider

class TagCommunicator : IProvider {
    var isoDep: IsoDep? = null

    override fun transceive(command: ByteArray): ByteArray = isoDep!!.transceive(command)

    override fun getAt(): ByteArray? = isoDep?.historicalBytes
}
