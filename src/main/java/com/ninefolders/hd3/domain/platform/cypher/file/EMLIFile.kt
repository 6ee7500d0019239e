package com.ninefolders.hd3.domain.platform.cypher.file

import java.io.File

/** A message saved as an .eml file; [rawName] is the name to show (the message's subject). */
data class EMLIFile(val file: File, val rawName: String?)
