package com.ninefolders.hd3.domain.model

enum class ToastBarType { Message, Error }

enum class ToastDuration { Short, Long }

enum class ToastActionType { Undo, CustomAction, JunkSetting, ArchiveSetting }

enum class ClearToastType { Undo, All }

/** Reverts an action a toast reported. */
interface UndoAction {
    suspend fun undo()
}

data class ToastAction(val actionText: String, val actionType: ToastActionType, val uiAction: UndoAction?)

/** A toast (snackbar) message, with an optional action button. */
data class ToastBarState(
    val type: ToastBarType,
    val messageText: String,
    val duration: ToastDuration = ToastDuration.Short,
    val toastAction: ToastAction? = null,
)
