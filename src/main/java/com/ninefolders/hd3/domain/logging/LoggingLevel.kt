package com.ninefolders.hd3.domain.logging

/** How much the program logs, least first. */
enum class LoggingLevel { Off, Error, Info, Verbose }
