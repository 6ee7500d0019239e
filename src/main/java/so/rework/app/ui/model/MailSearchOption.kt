package so.rework.app.ui.model

import com.ninefolders.hd3.domain.model.virtual.Folder

/** Where a mail search looks: [folder], or every folder of the account when null. */
data class MailSearchOption(val folder: Folder?)
