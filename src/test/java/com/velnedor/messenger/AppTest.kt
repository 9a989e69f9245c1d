package com.velnedor.messenger

import android.Manifest
import android.content.Intent
import android.provider.ContactsContract.CommonDataKinds.Phone
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.velnedor.messenger.stubs.QunServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalTestApi::class)
class AppTest {
    init { QunServer(8787).start() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>(kotlinx.coroutines.test.StandardTestDispatcher())
    private val app get() = shadowOf(rule.activity.application)
    private val name = "u" + UUID.randomUUID().toString().take(8)

    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextReplacement(text)
    private fun click(text: String) = rule.onNodeWithText(text, substring = true).performClick()
    private fun see(text: String) = see(hasText(text, true))
    private fun see(m: SemanticsMatcher) = rule.waitUntil(15000) { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }

    private fun register(password2: String = "secret1") {
        type("Логин или телефон", name)
        type("Имя в профиле", "Мира")
        type("Пароль", "secret1")
        type("Повторите пароль", password2)
        click("Зарегистрироваться")
        if (password2 == "secret1") see("Выйти")
    }

    private fun other(displayName: String, phone: String = "") = runBlocking {
        api.register("o" + UUID.randomUUID().toString().take(8), displayName, phone, "pw")
    }

    @Test
    fun registerSurvivesRestartThenLogoutAndLogin() {
        register(password2 = "secret2")
        see("Пароли не совпадают.")
        click("У меня есть аккаунт")
        click("Войти")
        see("Неверный логин или пароль")
        click("Создать аккаунт")
        register()
        rule.activityRule.scenario.recreate()
        see("Выйти")
        click("Выйти")
        click("У меня есть аккаунт")
        type("Логин или телефон", "@$name")
        type("Пароль", "secret1")
        click("Войти")
        see("Выйти")
    }

    @Test
    fun profileSearchChatTextAndVoice() {
        other("Ольга Ф")
        register()
        see("@$name")
        click("@$name")
        type("Имя", "Мира К")
        type("Username", "${name}x")
        click("Сохранить")
        see("Мира К @${name}x")
        type("Поиск по имени или @username", "ольга")
        see("Ольга Ф")
        click("Ольга Ф")
        see("‹")
        type("Сообщение", "Привет")
        click("↑")
        see(hasText("Привет") and !hasSetTextAction())
        app.grantPermissions(Manifest.permission.RECORD_AUDIO)
        click("🎙")
        click("■ Стоп")
        click("↑")
        see("▶ 0:0")
    }

    @Test
    fun contactsOpenChatOrInviteOutside() {
        val phone = "+7 900 " + (1000000..9999999).random()
        other("Контакт К", phone)
        shadowOf(rule.activity.contentResolver).setCursor(Phone.CONTENT_URI, RoboCursor().apply { setResults(arrayOf(arrayOf("Костя", phone), arrayOf("Лена", "+7 911 000-00-01"))) })
        app.grantPermissions(Manifest.permission.READ_CONTACTS)
        register()
        click("Контакты")
        see("Написать")
        click("WhatsApp")
        assertTrue(app.nextStartedActivity.dataString!!.startsWith("https://wa.me/79110000001"))
        click("Другие способы")
        assertEquals(Intent.ACTION_CHOOSER, app.nextStartedActivity.action)
        click("Написать")
        see("Контакт К")
    }

    @Test
    fun browserAgentSwitchPairsAndDisconnects() {
        register()
        click("🌐 Браузер")
        see("ИИ-управление отключено")
        rule.onNode(isToggleable()).performClick()
        see("ИИ-управление подключено")
        assertNotNull(storedValue(rule.activity, "agent_token"))
        rule.onNode(isToggleable()).performClick()
        see("ИИ-управление отключено")
        assertNull(storedValue(rule.activity, "agent_token"))
    }

    @Test
    fun newerVersionOnServerPromptsUpdate() {
        fun publish(code: Int) = runBlocking {
            api.request("POST", "/app/update", null, JSONObject().put("versionCode", code).put("versionName", "0.$code.0").put("apkUrl", "http://localhost/qun.apk").put("notes", "Новое"))
        }
        publish(19)
        try {
            rule.activityRule.scenario.recreate()
            see("Доступна версия 0.19.0")
            click("Обновить")
            assertEquals("http://localhost/qun.apk", app.nextStartedActivity.dataString)
        } finally {
            publish(1)
        }
    }
}
