package com.velnedor.messenger

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.velnedor.messenger.stubs.QunServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    init { QunServer(8787).start() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextInput(text)
    private fun see(text: String) = try { rule.waitUntil(5000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() } } catch (e: Throwable) { println(rule.onRoot().printToString()); throw e }

    @Test
    fun mismatchedPasswordsShowTheirMessage() {
        type("Логин или телефон", "mira")
        type("Пароль", "secret1")
        type("Повторите пароль", "secret2")
        rule.onNodeWithText("Зарегистрироваться").performClick()
        see("Пароли не совпадают.")
    }
}
