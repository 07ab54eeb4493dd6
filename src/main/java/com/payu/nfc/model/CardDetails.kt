/*
 * Card number and expiry as strings; the tests expect month "12" and year "2028".
 */
package com.payu.nfc.model

data class CardDetails(val cardNumber: String, val expiryMonth: String, val expiryYear: String)
