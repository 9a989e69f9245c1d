/* The client of the QUN server: JSON over HTTP; a failed call throws the server's error text. */
package com.velnedor.messenger

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.*
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.json.*
import java.io.*
import java.net.*

val Navy = Color(0xFF14213D)
val Emerald = Color(0xFF0F9D6E)

@Serializable data class Profile(val id: String, val username: String? = null, val display_name: String? = null)

@Serializable data class Message(val id: String, val sender_id: String, val body: String)

internal object api {
    var baseUrl = ""
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun request(method: String, path: String, token: String?, body: Any? = null): ByteArray = withContext(Dispatchers.IO) {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body as? ByteArray ?: body.toString().toByteArray()) }
        }
        val ok = connection.responseCode < 400
        val bytes = (if (ok) connection.inputStream else connection.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
        if (!ok) throw IOException(runCatching { JSONObject(String(bytes)).getString("error") }.getOrDefault("Ошибка сервера ${connection.responseCode}"))
        bytes
    }

    private suspend inline fun <reified T> call(method: String, path: String, token: String?, body: Any? = null): T =
        json.decodeFromString(String(request(method, path, token, body)))

    private fun obj(vararg pairs: Pair<String, Any>) = JSONObject(mapOf(*pairs))

    private fun AuthResponse.toSession() = AuthSession(session.access_token, user, session.refresh_token)

    suspend fun register(identifier: String, displayName: String, phone: String, password: String): AuthSession =
        call<AuthResponse>("POST", "/auth/register", null, obj("identifier" to identifier, "display_name" to displayName, "phone" to phone, "password" to password)).toSession()

    suspend fun login(identifier: String, password: String): AuthSession =
        call<AuthResponse>("POST", "/auth/login", null, obj("identifier" to identifier, "password" to password)).toSession()

    suspend fun refresh(refreshToken: String): RefreshedSession = call("POST", "/auth/refresh", null, obj("refresh_token" to refreshToken))

    suspend fun profile(token: String, id: String): Profile = call("GET", "/profiles/$id", token)

    suspend fun updateProfile(token: String, id: String, username: String, displayName: String) {
        request("PUT", "/profiles/$id", token, obj("username" to username, "display_name" to displayName))
    }

    suspend fun searchProfiles(token: String, value: String, myId: String): List<Profile> =
        call("GET", "/profiles?q=${URLEncoder.encode(value, "UTF-8")}&exclude=$myId", token)

    suspend fun createDirect(token: String, profileId: String): String =
        JSONObject(String(request("POST", "/conversations/direct", token, obj("profile_id" to profileId)))).getString("id")

    suspend fun messages(token: String, conversationId: String): List<Message> = call("GET", "/conversations/$conversationId/messages", token)

    suspend fun sendMessage(token: String, conversationId: String, senderId: String, text: String) {
        request("POST", "/conversations/$conversationId/messages", token, obj("sender_id" to senderId, "body" to text))
    }

    suspend fun uploadVoice(token: String, conversationId: String, senderId: String, file: File): String =
        JSONObject(String(request("POST", "/media?conversation_id=$conversationId&sender_id=$senderId", token, file.readBytes()))).getString("id")

    suspend fun voice(token: String, mediaId: String): ByteArray = request("GET", "/media/$mediaId", token)

    suspend fun matchContacts(token: String, phones: List<String>): ContactMatchResponse =
        call("POST", "/contacts/match", token, obj("phones" to JSONArray(phones)))

    suspend fun updateInfo(): UpdateInfo = call("GET", "/app/update", null)
}

internal suspend fun refreshMessages(session: AuthSession, conversationId: String, onError: (String) -> Unit, messages: MutableState<List<Message>>) {
    runCatching { messages.value = api.messages(session.access_token, conversationId) }.onFailure { onError(it.message ?: "Не удалось загрузить сообщения") }
}

internal suspend fun agentPost(path: String, body: JSONObject, token: String): JSONObject = JSONObject(String(api.request("POST", path, token, body)))

private fun prefs(context: Context) = context.getSharedPreferences("qun", Context.MODE_PRIVATE)

internal fun storedValue(context: Context, key: String): String? = prefs(context).getString(key, null)

internal fun storeValue(context: Context, key: String, value: String?) = prefs(context).edit().putString(key, value).apply()

fun saveAgentToken(context: Context, token: String) = storeValue(context, "agent_token", token)

fun clearAgentToken(context: Context) = storeValue(context, "agent_token", null)
