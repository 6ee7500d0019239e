package com.ninefolders.hd3.domain.model.eventbus

/** Application and system events the OS reports. */
enum class SystemEvent { AppReopened, SystemAwoke, SystemSleep, AppRaisedToForeground, AppMovedToBackground }

/** Kinds of sync failure shown in the main window's error list. */
enum class NotifySyncError { NetworkNotConnectedError, AuthenticationError, ServerError }
