package com.ninefolders.hd3.domain.locale

/** A language AI answers are written in: a BCP 47 [tag] and its English name. */
data class AiLanguage(val tag: String, val displayName: String)
