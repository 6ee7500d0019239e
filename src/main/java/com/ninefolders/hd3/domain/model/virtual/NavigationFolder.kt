package com.ninefolders.hd3.domain.model.virtual

/** A folder a pane's drawer can select (the contacts pane's company and personal folders). */
interface NavigationFolder
