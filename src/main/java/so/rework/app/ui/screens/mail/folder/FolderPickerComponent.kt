package so.rework.app.ui.screens.mail.folder

import com.ninefolders.hd3.domain.model.virtual.Folder

/**
 * A dialog that picks one of an account's folders: [folders] to choose from, [selectedFolderId]
 * marked; a pick or a dismiss closes it.
 */
interface FolderPickerComponent {
    val title: String
    val folders: List<Folder>
    val selectedFolderId: Long?

    fun onPick(folder: Folder)
    fun onDismiss()
}

class DefaultFolderPickerComponent(
    override val title: String,
    override val folders: List<Folder>,
    override val selectedFolderId: Long?,
    private val onPicked: (Folder) -> Unit,
    private val onDismissed: () -> Unit,
) : FolderPickerComponent {
    override fun onPick(folder: Folder) = onPicked(folder)

    override fun onDismiss() = onDismissed()
}
