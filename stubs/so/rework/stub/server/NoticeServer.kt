/*
 * Stand-in for the account server's notices to its users: reads <data folder>/<email>/notices.json
 * ([{"id", "title", "message"}]).
 */
package so.rework.stub.server

import org.json.JSONArray
import java.io.File

class NoticeServer(private val dataDir: File?) {
    data class ServerNotice(val id: String, val title: String, val message: String)

    fun notices(email: String): List<ServerNotice> {
        val file = File(dataDir ?: return emptyList(), "${email.lowercase()}/notices.json")
        if (!file.isFile) return emptyList()
        val array = JSONArray(file.readText())
        return (0 until array.length()).map { array.getJSONObject(it) }
            .map { ServerNotice(it.getString("id"), it.optString("title"), it.optString("message")) }
    }
}
