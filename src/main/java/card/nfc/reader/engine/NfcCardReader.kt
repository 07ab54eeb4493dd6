package card.nfc.reader.engine

import card.nfc.reader.TagCommunicator
import card.nfc.reader.support.adapter.ReaderAdapter
import com.github.devnied.emvnfccard.model.EmvCard
import com.github.devnied.emvnfccard.parser.EmvTemplate
import java.util.Date

/** Reads a payment card through the EMV library. */
class NfcCardReader(val channel: TagCommunicator, val adapter: ReaderAdapter, val options: ReaderOptions) {
    class ReaderOptions {
        var contactless = false
        var readAllAids = false
        var readTransactions = false
        var readCplc = false
        var readAt = false
    }

    fun read(): Card = with(options) {
        val config = EmvTemplate.Config().setContactLess(contactless).setReadAllAids(readAllAids)
            .setReadTransactions(readTransactions).setReadCplc(readCplc).setReadAt(readAt)
        Card(EmvTemplate.Builder().setProvider(channel).setTerminal(adapter).setConfig(config).build().readEmvCard())
    }

    /** Number and expiry from track 2, else track 1. */
    class Card(private val card: EmvCard) {
        val primaryDateInfo = card.track2?.let { DateInfo(it.expireDate) }
        val secondaryDateInfo = card.track1?.let { DateInfo(it.expireDate) }

        fun cardNumber(): String = card.cardNumber ?: ""
    }

    class DateInfo(val date: Date?)
}
