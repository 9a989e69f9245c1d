/*
 * Stand-in for the QUN server, which can't be had here: an in-memory HTTP backend for every call
 * the app makes. Errors come back as {"error": "..."}.
 */
package com.velnedor.messenger.stubs

import com.sun.net.httpserver.*
import org.json.*
import java.net.*
import java.security.MessageDigest
import java.util.UUID

class QunServer(private val port: Int) {
    private class Fail(message: String) : Exception(message)
    private class User(val id: String, var username: String, var name: String, val phone: String, val salt: String, val hash: String)

    private val users = mutableMapOf<String, User>()
    private val tokens = mutableMapOf<String, String>()
    private val refreshTokens = mutableMapOf<String, String>()
    private val chats = mutableMapOf<String, Pair<Set<String>, MutableList<JSONObject>>>()
    private val media = mutableMapOf<String, Pair<String, ByteArray>>()
    private val pairings = mutableMapOf<String, String>()
    private val devices = mutableMapOf<String, String>()
    private var update: JSONObject? = null

    fun start() = runCatching { HttpServer.create(InetSocketAddress("localhost", port), 0).apply { createContext("/", ::handle); start() } }

    private fun uuid() = UUID.randomUUID().toString()
    private fun hash(salt: String, password: String) = MessageDigest.getInstance("SHA-256").digest((salt + password).toByteArray()).joinToString("") { "%02x".format(it) }
    private fun digits(phone: String) = phone.filter(Char::isDigit)
    private fun profile(u: User) = JSONObject().put("id", u.id).put("username", u.username).put("display_name", u.name)
    private fun session(u: User) = JSONObject().put("access_token", uuid().also { tokens[it] = u.id }).put("refresh_token", uuid().also { refreshTokens[it] = u.id })
    private fun auth(u: User) = JSONObject().put("session", session(u)).put("user", JSONObject().put("id", u.id).put("phone", u.phone))

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val (code, reply) = try { 200 to route(exchange) } catch (e: Exception) { 400 to JSONObject().put("error", (e as? Fail)?.message ?: "Неверный запрос") }
        val bytes = reply as? ByteArray ?: reply.toString().toByteArray()
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): Any {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val raw = exchange.requestBody.readBytes()
        val body by lazy { JSONObject(String(raw).ifBlank { "{}" }) }
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val me by lazy { users[tokens[token] ?: throw Fail("Войдите заново")]!! }
        fun chat(id: String) = (chats[id] ?: throw Fail("Чат не найден")).also { if (me.id !in it.first) throw Fail("Нет доступа") }
        fun own(id: String?) { if (id != me.id) throw Fail("Нет доступа") }
        val id = Regex("[0-9a-f-]{36}").find(path)?.value.orEmpty()
        return when (exchange.requestMethod + " " + path.replace(id.ifEmpty { "ID" }, "ID")) {
            "POST /auth/register" -> {
                val username = body.getString("identifier")
                if (users.values.any { it.username == username }) throw Fail("Логин занят")
                val salt = uuid()
                auth(User(uuid(), username, body.getString("display_name"), digits(body.getString("phone")), salt, hash(salt, body.getString("password"))).also { users[it.id] = it })
            }
            "POST /auth/login" -> {
                val login = body.getString("identifier").removePrefix("@").lowercase()
                val u = users.values.firstOrNull { it.username == login || it.phone.isNotEmpty() && it.phone == digits(login) }
                if (u == null || u.hash != hash(u.salt, body.getString("password"))) throw Fail("Неверный логин или пароль")
                auth(u)
            }
            "POST /auth/refresh" -> users[refreshTokens.remove(body.getString("refresh_token")) ?: throw Fail("Сессия истекла")]!!.let { session(it).put("user", auth(it).get("user")) }
            "GET /profiles/ID" -> me.let { profile(users[id] ?: throw Fail("Профиль не найден")) }
            "PUT /profiles/ID" -> {
                own(id)
                val username = body.getString("username").removePrefix("@").lowercase()
                if (username.isBlank() || users.values.any { it.username == username && it !== me }) throw Fail("Username занят")
                me.username = username
                me.name = body.getString("display_name").ifBlank { username }
                profile(me)
            }
            "GET /profiles" -> {
                val q = query["q"].orEmpty().removePrefix("@").lowercase()
                JSONArray(users.values.filter { it !== me && (q in it.username || q in it.name.lowercase()) }.map(::profile))
            }
            "POST /conversations/direct" -> {
                val pair = setOf(me.id, (users[body.getString("profile_id")] ?: throw Fail("Профиль не найден")).id)
                JSONObject().put("id", chats.entries.firstOrNull { it.value.first == pair }?.key ?: uuid().also { chats[it] = pair to mutableListOf() })
            }
            "GET /conversations/ID/messages" -> JSONArray(chat(id).second)
            "POST /conversations/ID/messages" -> {
                own(body.getString("sender_id"))
                JSONObject().put("id", uuid()).put("sender_id", me.id).put("body", body.getString("body")).also { chat(id).second += it }
            }
            "POST /media" -> {
                own(query["sender_id"])
                val chatId = query["conversation_id"]!!.also(::chat)
                JSONObject().put("id", uuid().also { media[it] = chatId to raw })
            }
            "GET /media/ID" -> (media[id] ?: throw Fail("Файл не найден")).let { chat(it.first); it.second }
            "POST /contacts/match" -> {
                val phones = body.getJSONArray("phones").let { list -> (0 until list.length()).map(list::getString) }
                JSONObject().put("matches", JSONArray(phones.mapNotNull { phone ->
                    users.values.firstOrNull { it !== me && it.phone.isNotEmpty() && it.phone == digits(phone) }?.let { profile(it).put("contact_phone", phone) }
                }))
            }
            "GET /app/update" -> update ?: throw Fail("Обновлений нет")
            "POST /app/update" -> body.also { update = it }
            "POST /pult/create-pairing" -> JSONObject().put("pairingCode", (100000..999999).random().toString().also { pairings[it] = me.id })
            "POST /pult/pair" -> {
                if (pairings.remove(body.getString("pairingCode")) != me.id) throw Fail("Код недействителен")
                JSONObject().put("deviceToken", uuid().also { devices[it] = body.getString("deviceId") })
            }
            "POST /pult/disconnect" -> {
                if (devices.remove(token) != body.getString("deviceId")) throw Fail("Устройство не привязано")
                JSONObject()
            }
            else -> throw Fail("Нет такого запроса")
        }
    }
}
