/*
 * Sends the program's log calls to one java.util.logging logger. Each level method maps to a JUL
 * level and builds its message only when that level will be logged. setLevel moves the threshold
 * for every later call.
 */
package com.ninefolders.hd3

import java.util.logging.Level
import java.util.logging.Logger

/** The program's log: printf-style messages to java.util.logging. */
object LogTimber {
    private val logger: Logger = Logger.getLogger("app")

    /**
     * v and d both log at FINE, so their output looks the same, and neither shows unless the level
     * is Verbose.
     */
    fun v(message: String, vararg args: Any?) = log(Level.FINE, message, args)
    fun d(message: String, vararg args: Any?) = log(Level.FINE, message, args)
    fun i(message: String, vararg args: Any?) = log(Level.INFO, message, args)
    fun w(message: String, vararg args: Any?) = log(Level.WARNING, message, args)
    fun e(message: String, vararg args: Any?) = log(Level.SEVERE, message, args)

    /** Logs only what [level] lets through from now on. */
    fun setLevel(level: com.ninefolders.hd3.domain.logging.LoggingLevel) {
        logger.level = when (level) {
            com.ninefolders.hd3.domain.logging.LoggingLevel.Off -> Level.OFF
            com.ninefolders.hd3.domain.logging.LoggingLevel.Error -> Level.SEVERE
            com.ninefolders.hd3.domain.logging.LoggingLevel.Info -> Level.INFO
            com.ninefolders.hd3.domain.logging.LoggingLevel.Verbose -> Level.FINE
        }
    }

    /**
     * The exception goes to SEVERE with its stack trace; a throwable without a message is labelled
     * by its class name.
     */
    fun wtf(e: Throwable) {
        logger.log(Level.SEVERE, e.message ?: e.javaClass.name, e)
    }

    private fun log(level: Level, message: String, args: Array<out Any?>) {
        if (!logger.isLoggable(level)) return
        // With no args the message is logged as written, so a literal % causes no trouble. A
        // format that fails, such as "%d" given a String, logs the raw message instead of
        // throwing.
        logger.log(level, if (args.isEmpty()) message else runCatching { message.format(*args) }.getOrDefault(message))
    }
}
