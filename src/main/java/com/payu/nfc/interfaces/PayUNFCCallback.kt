/*
 * Receives the outcome of one card read: parsed details, or an error code and message.
 */
package com.payu.nfc.interfaces

import com.payu.nfc.model.CardDetails

interface PayUNFCCallback {
    fun onNFCReadSuccess(cardDetails: CardDetails)
    fun onNFCReadFailure(errorCode: Int, errorMessage: String)
}
