package so.rework.app.extension

import com.ninefolders.hd3.domain.platform.EventColorName

/** The name shown for an event colour. */
fun EventColorName.toName(): String = label
