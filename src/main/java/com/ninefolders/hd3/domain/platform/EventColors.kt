package com.ninefolders.hd3.domain.platform

/** The names of the event colours the calendar servers offer. */
enum class EventColorName(val label: String) {
    Tomato("Tomato"),
    Flamingo("Flamingo"),
    Tangerine("Tangerine"),
    Banana("Banana"),
    Sage("Sage"),
    Basil("Basil"),
    Peacock("Peacock"),
    Blueberry("Blueberry"),
    Lavender("Lavender"),
    Grape("Grape"),
    Graphite("Graphite"),
}

/**
 * Event colours a CalDAV server keeps as the iCalendar COLOR property (a CSS colour name): the
 * swatch "#RRGGBB" to (index, CSS name, name shown).
 */
val colorMaps: Map<String, Triple<Int, String, EventColorName>> = linkedMapOf(
    "#FF6347" to Triple(0, "tomato", EventColorName.Tomato),
    "#FF69B4" to Triple(1, "hotpink", EventColorName.Flamingo),
    "#FF8C00" to Triple(2, "darkorange", EventColorName.Tangerine),
    "#FFD700" to Triple(3, "gold", EventColorName.Banana),
    "#8FBC8F" to Triple(4, "darkseagreen", EventColorName.Sage),
    "#228B22" to Triple(5, "forestgreen", EventColorName.Basil),
    "#00CED1" to Triple(6, "darkturquoise", EventColorName.Peacock),
    "#4169E1" to Triple(7, "royalblue", EventColorName.Blueberry),
    "#9370DB" to Triple(8, "mediumpurple", EventColorName.Lavender),
    "#800080" to Triple(9, "purple", EventColorName.Grape),
    "#696969" to Triple(10, "dimgray", EventColorName.Graphite),
)

/** Event colours of a Google calendar: the swatch "#RRGGBB" to (Google colour id, name shown). */
val googleEventColorMaps: Map<String, Pair<String, EventColorName>> = linkedMapOf(
    "#D50000" to ("11" to EventColorName.Tomato),
    "#E67C73" to ("4" to EventColorName.Flamingo),
    "#F4511E" to ("6" to EventColorName.Tangerine),
    "#F6BF26" to ("5" to EventColorName.Banana),
    "#33B679" to ("2" to EventColorName.Sage),
    "#0B8043" to ("10" to EventColorName.Basil),
    "#039BE5" to ("7" to EventColorName.Peacock),
    "#3F51B5" to ("9" to EventColorName.Blueberry),
    "#7986CB" to ("1" to EventColorName.Lavender),
    "#8E24AA" to ("3" to EventColorName.Grape),
    "#616161" to ("8" to EventColorName.Graphite),
)
