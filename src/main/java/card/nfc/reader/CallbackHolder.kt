/*
 * Keeps a single process-wide callback, null by default, that any code may set or clear.
 */
package card.nfc.reader

import com.payu.nfc.interfaces.PayUNFCCallback

object CallbackHolder {
    var callback: PayUNFCCallback? = null
}
