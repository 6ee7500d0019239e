/*
 * Stand-in for the cloud storage service (with its own sign-in) that the account server offers. It
 * reads <data folder>/<email>/cloud/<folder>/<files> and keeps the files saved to it in memory for
 * the run. A sign-in names a user that has a cloud folder and any password that is not blank.
 */
package so.rework.stub.server

import com.ninefolders.hd3.domain.exception.MessagingException
import java.io.File

class CloudStorageServer(private val dataDir: File?) {
    private val saved = mutableMapOf<String, MutableMap<String, ByteArray>>()

    private fun root(userId: String): File? = dataDir?.let { File(it, "${userId.lowercase()}/cloud") }?.takeIf { it.isDirectory }

    /** Answers a session token for [userId], or refuses an unknown user or a blank password. */
    fun signIn(userId: String, password: String): String {
        if (root(userId) == null || password.isBlank()) throw MessagingException(MessagingException.AUTHENTICATION_FAILED, "cloud sign-in refused")
        return userId.lowercase()
    }

    fun folders(token: String): List<String> =
        root(token)?.listFiles { f -> f.isDirectory }?.map { it.name }?.sorted() ?: throw MessagingException(MessagingException.AUTHENTICATION_FAILED, "no session")

    fun files(token: String, folder: String): List<String> = synchronized(saved) {
        (File(root(token), folder).list()?.toList().orEmpty() + saved["$token/$folder"].orEmpty().keys).distinct().sorted()
    }

    fun save(token: String, folder: String, name: String, data: ByteArray) {
        if (folder !in folders(token)) throw MessagingException(MessagingException.UNSPECIFIED_EXCEPTION, "no folder $folder")
        synchronized(saved) { saved.getOrPut("$token/$folder") { mutableMapOf() }[name] = data }
    }
}
