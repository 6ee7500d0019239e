package so.rework.app.extension

import com.ninefolders.hd3.domain.logging.LoggingLevel

/** The level's name as the settings show it. */
fun LoggingLevel.toUiString(): String = name
