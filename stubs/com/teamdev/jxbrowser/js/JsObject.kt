/*
 * Stand-in for JxBrowser's JavaScript bridge (see engine/Engine.kt): the page's window object,
 * whose properties the program sets to host objects. The page's onclick="name.method(args)" calls
 * the host object's method marked @JsAccessible, with string, number and boolean arguments.
 */
package com.teamdev.jxbrowser.js

import java.util.Optional
import java.util.concurrent.ConcurrentHashMap

@Target(AnnotationTarget.FUNCTION, AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class JsAccessible

class JsObject internal constructor() {
    private val properties = ConcurrentHashMap<String, Any>()

    fun putProperty(name: String, value: Any?) {
        if (value == null) properties.remove(name) else properties[name] = value
    }

    fun <T : Any> property(name: String): Optional<T> {
        @Suppress("UNCHECKED_CAST")
        return Optional.ofNullable(properties[name] as T?)
    }

    /** Runs a call of the form `name.method('text', 12, true)`; false when there is no such accessible method. */
    internal fun call(script: String): Boolean {
        // Unlike a script engine, this returns false and raises no JavaScript error for anything
        // but a single name.method(args) call, or for a missing object or method.
        val match = CALL.matchEntire(script.trim()) ?: return false
        val (name, methodName, argText) = match.destructured
        val target = properties[name] ?: return false
        val args = ARG.findAll(argText).map { m ->
            when {
                m.groups[1] != null -> unescape(m.groupValues[1])
                m.groups[2] != null -> unescape(m.groupValues[2])
                m.groups[3] != null -> m.groupValues[3]
                m.groupValues[4] == "null" -> null
                else -> m.groupValues[4].toBoolean()
            }
        }.toList()
        // Only a method that carries @JsAccessible itself is found. In JxBrowser, a @JsAccessible
        // class also opens all its public methods.
        val method = target.javaClass.methods.firstOrNull {
            it.name == methodName && it.parameterCount == args.size && it.isAnnotationPresent(JsAccessible::class.java)
        } ?: return false
        val converted = method.parameterTypes.mapIndexed { i, type -> convert(args[i], type) }
        method.invoke(target, *converted.toTypedArray())
        return true
    }

    private fun convert(value: Any?, type: Class<*>): Any? = when (type) {
        java.lang.Long.TYPE, java.lang.Long::class.java -> value.toString().toDouble().toLong()
        java.lang.Integer.TYPE, java.lang.Integer::class.java -> value.toString().toDouble().toInt()
        java.lang.Double.TYPE, java.lang.Double::class.java -> value.toString().toDouble()
        java.lang.Boolean.TYPE, java.lang.Boolean::class.java -> value.toString().toBoolean()
        else -> value?.toString()
    }

    private fun unescape(text: String) = text.replace(Regex("\\\\(.)"), "$1")

    private companion object {
        val CALL = Regex("(?:window\\.)?([A-Za-z_$][\\w$]*)\\.([A-Za-z_$][\\w$]*)\\((.*)\\)\\s*;?")
        val ARG = Regex("'((?:[^'\\\\]|\\\\.)*)'|\"((?:[^\"\\\\]|\\\\.)*)\"|(-?\\d+(?:\\.\\d+)?)|\\b(true|false|null)\\b")
    }
}
