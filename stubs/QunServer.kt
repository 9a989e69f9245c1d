/*
 * Stand-in for the QUN server, which can't be had here: a small in-memory HTTP backend with the
 * calls the app makes (accounts with salted password hashes, Bearer tokens checked on each call,
 * profiles and search, contact matching by phone, direct conversations, messages, voice media,
 * update info and the /pult/ agent pairing). Errors come back as {"error": "..."}.
 * Run alone: QunServer(8787).start(); the tests and the launcher start it in-process.
 */
package com.velnedor.messenger.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.UUID

class QunServer(private val port: Int) {
    private class Fail(val code: Int, message: String) : Exception(message)
    private class User(val id: String, var username: String, var displayName: String, val phone: String, val salt: String, val hash: String)
    private class Conversation(val id: String, val members: Set<String>, val messages: MutableList<JSONObject> = mutableListOf())

    private val users = mutableMapOf<String, User>()
    private val accessTokens = mutableMapOf<String, String>()
    private val refreshTokens = mutableMapOf<String, String>()
    private val conversations = mutableMapOf<String, Conversation>()
    private val media = mutableMapOf<String, Pair<String, ByteArray>>()
    private val pairings = mutableMapOf<String, String>()
    private val devices = mutableMapOf<String, String>()
    private var update: JSONObject? = null

    /** Starts listening on localhost; a port already served (by an earlier start) is left as it is. */
    fun start() = try {
        HttpServer.create(InetSocketAddress("localhost", port), 0).apply { createContext("/") { handle(it) }; start() }
    } catch (e: BindException) {
        null
    }

    private fun hash(salt: String, password: String) =
        MessageDigest.getInstance("SHA-256").digest((salt + password).toByteArray()).joinToString("") { "%02x".format(it) }

    private fun digits(phone: String) = phone.filter(Char::isDigit)

    private fun profile(user: User) = JSONObject().put("id", user.id).put("username", user.username).put("display_name", user.displayName)

    private fun session(user: User): JSONObject {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = user.id
        refreshTokens[refresh] = user.id
        return JSONObject().put("access_token", access).put("refresh_token", refresh)
    }

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val (code, reply) = try {
            200 to route(exchange)
        } catch (e: Fail) {
            e.code to JSONObject().put("error", e.message)
        } catch (e: Exception) {
            400 to JSONObject().put("error", "Неверный запрос")
        }
        val bytes = if (reply is ByteArray) reply else reply.toString().toByteArray()
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): Any {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val raw = exchange.requestBody.readBytes()
        val body by lazy { JSONObject(String(raw).ifBlank { "{}" }) }
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val me by lazy { users[accessTokens[token] ?: throw Fail(401, "Нужно войти заново")]!! }
        fun member(id: String) = (conversations[id] ?: throw Fail(404, "Чат не найден")).also { if (me.id !in it.members) throw Fail(403, "Нет доступа к чату") }
        val route = exchange.requestMethod + " " + path.replace(Regex("/[0-9a-f-]{36}"), "/{id}")
        val id = Regex("[0-9a-f-]{36}").find(path)?.value.orEmpty()
        return when (route) {
            "POST /auth/register" -> {
                val username = body.getString("identifier").trim().lowercase()
                if (username.isBlank() || body.getString("password").isEmpty()) throw Fail(400, "Укажите логин и пароль")
                if (users.values.any { it.username == username }) throw Fail(409, "Логин уже занят")
                val salt = UUID.randomUUID().toString()
                val user = User(UUID.randomUUID().toString(), username, body.optString("display_name", username), digits(body.optString("phone")), salt, hash(salt, body.getString("password")))
                users[user.id] = user
                JSONObject().put("session", session(user)).put("user", JSONObject().put("id", user.id).put("phone", user.phone))
            }
            "POST /auth/login" -> {
                val identifier = body.getString("identifier").removePrefix("@").lowercase()
                val user = users.values.firstOrNull { it.username == identifier || (it.phone.isNotEmpty() && it.phone == digits(identifier)) }
                if (user == null || user.hash != hash(user.salt, body.getString("password"))) throw Fail(401, "Неверный логин или пароль")
                JSONObject().put("session", session(user)).put("user", JSONObject().put("id", user.id).put("phone", user.phone))
            }
            "POST /auth/refresh" -> {
                val user = users[refreshTokens.remove(body.getString("refresh_token")) ?: throw Fail(401, "Сессия истекла")]!!
                session(user).put("user", JSONObject().put("id", user.id).put("phone", user.phone))
            }
            "GET /profiles/{id}" -> me.let { profile(users[id] ?: throw Fail(404, "Профиль не найден")) }
            "PUT /profiles/{id}" -> {
                if (id != me.id) throw Fail(403, "Можно менять только свой профиль")
                val username = body.getString("username").removePrefix("@").lowercase()
                if (username.isBlank()) throw Fail(400, "Укажите username")
                if (users.values.any { it.username == username && it !== me }) throw Fail(409, "Username уже занят")
                me.username = username
                me.displayName = body.getString("display_name").ifBlank { username }
                profile(me)
            }
            "GET /profiles" -> {
                val q = query["q"].orEmpty().removePrefix("@").lowercase()
                JSONArray(users.values.filter { it !== me && it.id != query["exclude"] && (q in it.username || q in it.displayName.lowercase()) }.map(::profile))
            }
            "POST /conversations/direct" -> {
                val other = users[body.getString("profile_id")] ?: throw Fail(404, "Профиль не найден")
                val pair = setOf(me.id, other.id)
                val chat = conversations.values.firstOrNull { it.members == pair } ?: Conversation(UUID.randomUUID().toString(), pair).also { conversations[it.id] = it }
                JSONObject().put("id", chat.id)
            }
            "GET /conversations/{id}/messages" -> JSONArray(member(id).messages)
            "POST /conversations/{id}/messages" -> {
                if (body.getString("sender_id") != me.id) throw Fail(403, "Нельзя писать от чужого имени")
                JSONObject().put("id", UUID.randomUUID().toString()).put("sender_id", me.id).put("body", body.getString("body")).also { member(id).messages += it }
            }
            "POST /media" -> {
                member(query["conversation_id"].orEmpty())
                if (query["sender_id"] != me.id) throw Fail(403, "Нельзя писать от чужого имени")
                JSONObject().put("id", UUID.randomUUID().toString().also { media[it] = query["conversation_id"]!! to raw })
            }
            "GET /media/{id}" -> (media[id] ?: throw Fail(404, "Файл не найден")).let { member(it.first); it.second }
            "POST /contacts/match" -> {
                val phones = body.getJSONArray("phones").let { list -> (0 until list.length()).map { list.getString(it) } }
                JSONObject().put("matches", JSONArray(phones.mapNotNull { phone ->
                    users.values.firstOrNull { it !== me && it.phone.isNotEmpty() && it.phone == digits(phone) }?.let { profile(it).put("contact_phone", phone) }
                }))
            }
            "GET /app/update" -> update ?: throw Fail(404, "Обновлений нет")
            "POST /app/update" -> body.also { update = it }
            "POST /pult/create-pairing" -> JSONObject().put("pairingCode", (100000..999999).random().toString().also { pairings[it] = me.id })
            "POST /pult/pair" -> {
                if (pairings.remove(body.getString("pairingCode")) != me.id) throw Fail(400, "Код привязки недействителен")
                JSONObject().put("deviceToken", UUID.randomUUID().toString().also { devices[it] = body.getString("deviceId") })
            }
            "POST /pult/disconnect" -> {
                if (devices[token] != body.getString("deviceId")) throw Fail(401, "Устройство не привязано")
                devices.remove(token)
                JSONObject().put("ok", true)
            }
            else -> throw Fail(404, "Нет такого запроса")
        }
    }
}
