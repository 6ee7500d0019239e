package com.rework.foundation.model.ai

/** Something an AI extraction found in a message: a task, an event or a piece of information. */
sealed interface AiExtractionItem

enum class AiExtractionType { Task, Event, Info }

enum class AiEmailStatus(val value: String) {
    Open("open"), Overdue("overdue"), Ignore("ignore"), Completed("completed");

    companion object {
        fun of(value: String?): AiEmailStatus? = entries.firstOrNull { it.value.equals(value, ignoreCase = true) }
    }
}

data class AiTaskExtraction(
    val taskId: String?,
    val subject: String?,
    val body: String?,
    val assignee: List<String>,
    val startDate: String?,
    val dueDate: String?,
    val completeData: String?,
    val taskStatus: String?,
    val orgStatus: String?,
    val isOverdueAsOfToday: Boolean,
) : AiExtractionItem

data class AiEventExtraction(
    val eventId: String?,
    val title: String?,
    val location: String?,
    val startDate: String?,
    val endDate: String?,
    val allDay: Boolean,
    val description: String?,
    val meetingLink: String?,
    val attendees: List<String>,
) : AiExtractionItem

data class AiInfoExtraction(val key: String?, val values: List<String>) : AiExtractionItem {
    fun firstValue(): String? = values.firstOrNull()
}

/** What the AI service extracted from one message. */
data class AiExtraction(
    val tasks: List<AiTaskExtraction>,
    val events: List<AiEventExtraction>,
    val infos: List<AiInfoExtraction>,
) {
    companion object {
        /** The message's status: overdue if a task still open is overdue, completed when every task is done or ignored. */
        fun toStatus(extraction: AiExtraction, alreadyTasks: List<IgnoreTaskId>): AiEmailStatus? {
            val open = extraction.tasks.filter { t ->
                alreadyTasks.none { it.id == t.taskId } && !AiEmailStatus.Completed.value.equals(t.taskStatus, ignoreCase = true)
            }
            return when {
                extraction.tasks.isEmpty() -> null
                open.any { it.isOverdueAsOfToday } -> AiEmailStatus.Overdue
                open.isEmpty() -> AiEmailStatus.Completed
                else -> AiEmailStatus.Open
            }
        }
    }
}

/** A task of a conversation that the user chose to ignore. */
data class IgnoreTaskId(val id: String)

enum class AiLoading { SummaryLoading, SummaryLoaded }

/** The user's verdict on an AI result of a message. */
data class AiFeedBack(val messageId: Long, val feature: String, val positive: Boolean)

/** A drafted reply. */
data class AiReply(val subject: String, val body: String)

/** A sender's signature as the AI service read it from a message. */
data class AiSignature(val name: String?, val title: String?, val company: String?, val phone: String?, val email: String?, val text: String)

enum class AiService { Summary, Extraction, Signature, LocalAnswer }

data class AiModelName(val name: String) {
    companion object {
        val fullModel: List<AiModelName> = listOf(AiModelName("local-text"))
    }
}

data class AiPromptModel(val service: AiService, val modelName: AiModelName)

data class AiAnswerSetting(val numOfDocument: Int)
