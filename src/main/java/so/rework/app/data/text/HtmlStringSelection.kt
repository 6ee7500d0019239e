/*
 * Offers one piece of content to the AWT clipboard in two flavors: the HTML string to targets that
 * ask for text/html, and the plain string to all others.
 */
package so.rework.app.data.text

import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException

/** Clipboard content offered both as HTML and as plain text. */
class HtmlStringSelection(private val text: String, private val html: String) : Transferable {
    private val flavors = arrayOf(
        DataFlavor("text/html;class=java.lang.String"),
        DataFlavor.stringFlavor,
    )

    /**
     * Returns a copy, so a caller that changes the array cannot change the flavors offered.
     */
    override fun getTransferDataFlavors(): Array<DataFlavor> = flavors.clone()

    override fun isDataFlavorSupported(flavor: DataFlavor): Boolean = flavors.any { it.equals(flavor) }

    override fun getTransferData(flavor: DataFlavor): Any = when {
        flavor.equals(flavors[0]) -> html
        flavor.equals(DataFlavor.stringFlavor) -> text
        else -> throw UnsupportedFlavorException(flavor)
    }
}
