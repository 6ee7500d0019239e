/*
 * Stand-in for the account server's folder requests (create, rename, move, delete a mail folder),
 * applied to the in-memory folders of AccountServer. It refuses what a server refuses: a name
 * already used beside the folder, an empty name, editing a system folder (types other than 0),
 * and moving a folder into itself or its own subfolders.
 */
package so.rework.stub.server

import com.ninefolders.hd3.domain.exception.MessagingException
import com.ninefolders.hd3.domain.model.virtual.Folder

private fun refuse(message: String): Nothing = throw MessagingException(MessagingException.UNSPECIFIED_EXCEPTION, message)

private fun checkName(folders: List<AccountServer.ServerFolder>, name: String, parentId: String?, exceptId: String? = null) {
    if (name.isBlank()) refuse("A folder needs a name")
    if (folders.any { it.id != exceptId && it.parentId == parentId && it.name.equals(name.trim(), ignoreCase = true) }) {
        refuse("A folder named $name already exists there")
    }
}

private fun userFolder(folders: List<AccountServer.ServerFolder>, id: String): AccountServer.ServerFolder {
    val f = folders.firstOrNull { it.id == id } ?: throw MessagingException(MessagingException.NOT_FOUND, "No folder $id", id)
    if (f.type != Folder.TYPE_MAIL) refuse("${f.name} is a system folder")
    return f
}

/** The folder [id] and every folder under it. */
private fun subtree(folders: List<AccountServer.ServerFolder>, id: String): Set<String> {
    val ids = mutableSetOf(id)
    while (true) {
        val more = folders.filter { it.parentId in ids && it.id !in ids }.map { it.id }
        if (more.isEmpty()) return ids
        ids += more
    }
}

fun AccountServer.createFolder(email: String, name: String, parentId: String?): AccountServer.ServerFolder =
    editFolders("createFolder", email) { folders, _ ->
        if (parentId != null && folders.none { it.id == parentId }) throw MessagingException(MessagingException.NOT_FOUND, "No folder $parentId", parentId)
        checkName(folders, name, parentId)
        var n = folders.size + 1
        while (folders.any { it.id == "f$n" }) n++
        AccountServer.ServerFolder("f$n", name.trim(), Folder.TYPE_MAIL, parentId).also { folders += it }
    }

fun AccountServer.renameFolder(email: String, id: String, name: String) = editFolders("renameFolder", email) { folders, _ ->
    val f = userFolder(folders, id)
    checkName(folders, name, f.parentId, exceptId = id)
    folders[folders.indexOf(f)] = f.copy(name = name.trim())
}

/** Moves the folder [id] under [parentId] (null: to the top). */
fun AccountServer.moveFolder(email: String, id: String, parentId: String?) = editFolders("moveFolder", email) { folders, _ ->
    val f = userFolder(folders, id)
    if (parentId != null) {
        if (folders.none { it.id == parentId }) throw MessagingException(MessagingException.NOT_FOUND, "No folder $parentId", parentId)
        if (parentId in subtree(folders, id)) refuse("A folder cannot move into itself")
    }
    checkName(folders, f.name, parentId, exceptId = id)
    folders[folders.indexOf(f)] = f.copy(parentId = parentId)
}

/** Deletes the folder [id], its subfolders and their messages. */
fun AccountServer.deleteFolder(email: String, id: String) = editFolders("deleteFolder", email) { folders, messages ->
    userFolder(folders, id)
    val gone = subtree(folders, id)
    folders.removeAll { it.id in gone }
    messages.values.removeAll { it.folderId in gone }
}
