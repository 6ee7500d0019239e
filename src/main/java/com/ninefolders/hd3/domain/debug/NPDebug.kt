package com.ninefolders.hd3.domain.debug

/** Errors for code paths that must never run; callers throw what these return. */
object NPDebug {
    fun shouldNotBeHere(): Throwable = IllegalStateException("Should not be here")

    fun notImplemented(): Throwable = UnsupportedOperationException("Not implemented")
}
