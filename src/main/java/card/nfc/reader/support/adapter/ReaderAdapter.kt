package card.nfc.reader.support.adapter

import com.github.devnied.emvnfccard.iso7816emv.ITerminal
import com.github.devnied.emvnfccard.iso7816emv.impl.DefaultTerminalImpl

class ReaderAdapter : ITerminal by DefaultTerminalImpl()
