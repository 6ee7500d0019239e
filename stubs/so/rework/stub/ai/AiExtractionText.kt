/*
 * Part of the AI service stand-in (see AiTextService.kt): the events and information items of a
 * message, computed from its text. Events are sentences that name a meeting and a day or time;
 * information items are the addresses, phone numbers and links the text holds.
 */
package so.rework.stub.ai

data class ExtractedEvent(val title: String, val start: String, val location: String?, val meetingLink: String?, val attendees: List<String>)

private val meetingWords = Regex("(?i)\\b(meeting|meet|call|review|lunch|demo|workshop|sync|interview|appointment)\\b")
private val whenRegex = Regex(
    "(?i)\\b(\\d{4}-\\d{2}-\\d{2}(?:[ T]\\d{1,2}:\\d{2})?|(?:on |next )?(?:mon|tues|wednes|thurs|fri|satur|sun)day|tomorrow|today|\\d{1,2}(?::\\d{2})?\\s?(?:am|pm)|\\d{1,2}:\\d{2})\\b"
)
private val urlRegex = Regex("https?://[^\\s<>\"')]+")
private val mailRegex = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")
private val phoneRegex = Regex("\\+?[0-9][0-9 ()-]{6,}[0-9]")
private val locationRegex = Regex("(?i)\\b(?:in|at) (room [\\w-]+|the [A-Za-z ]{2,30}?(?:room|office|hall)|[A-Z][\\w]*(?: [A-Z][\\w]*)*)")

fun AiTextService.events(body: String, attendees: List<String>): List<ExtractedEvent> =
    sentences(body).filter { meetingWords.containsMatchIn(it) && whenRegex.containsMatchIn(it) }.map { sentence ->
        ExtractedEvent(
            title = sentence.take(120),
            start = whenRegex.findAll(sentence).joinToString(" ") { it.value },
            location = locationRegex.find(sentence)?.groupValues?.get(1),
            meetingLink = urlRegex.find(sentence)?.value,
            attendees = attendees,
        )
    }

/** Key to values: "Email addresses", "Phone numbers", "Links"; keys with no value are left out. */
fun AiTextService.infos(body: String): List<Pair<String, List<String>>> = listOf(
    "Email addresses" to mailRegex.findAll(body).map { it.value }.distinct().toList(),
    "Phone numbers" to phoneRegex.findAll(body).map { it.value.trim() }.distinct().toList(),
    "Links" to urlRegex.findAll(body).map { it.value }.distinct().toList(),
).filter { it.second.isNotEmpty() }
