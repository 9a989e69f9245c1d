/*
 * Keeps the main screens' fixed labels, hints and icons as composable lambdas, each built once in
 * a singleton so each use reuses the same instance. Lambdas without a receiver fit plain
 * composable slots, and the RowScope ones fit row-content slots. appContent differs from the rest
 * because it wraps the whole QunMessengerApp tree instead of a single text.
 */
package com.velnedor.messenger

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * Cached composable slot lambdas used by the main activity screens.
 */
internal object ComposableSingletonsMainActivity {
    /**
     * Takes no receiver and passes no arguments to QunMessengerApp.
     */
    val appContent: @Composable () -> Unit = { QunMessengerApp() }
    val profileNameLabel: @Composable () -> Unit = { Text("Имя в профиле") }
    val phoneHint: @Composable () -> Unit = { Text("Телефон для входа по номеру (необязательно)") }
    val phonePlaceholder: @Composable () -> Unit = { Text("+7 900 000-00-00") }
    val repeatPasswordLabel: @Composable () -> Unit = { Text("Повторите пароль") }
    val updateButton: @Composable RowScope.() -> Unit = { Text("Обновить") }
    val laterButton: @Composable RowScope.() -> Unit = { Text("Позже") }
    val browserButtonLabel: @Composable RowScope.() -> Unit = { Text("🌐 Браузер", color = Emerald) }
    val logoutButton: @Composable RowScope.() -> Unit = { Text("Выйти", color = Emerald) }
    val nameLabel: @Composable () -> Unit = { Text("Имя") }
    val usernameLabel: @Composable () -> Unit = { Text("Username") }
    val usernameHint: @Composable () -> Unit = { Text("например, ivan42") }
    val writeButton: @Composable RowScope.() -> Unit = { Text("Написать", color = Emerald) }
    val whatsAppButton: @Composable RowScope.() -> Unit = { Text("WhatsApp", color = Emerald) }
    val otherWaysLabel: @Composable RowScope.() -> Unit = { Text("Другие способы", color = Navy) }
    val searchHint: @Composable () -> Unit = { Text("Поиск по имени или @username") }
    val searchExample: @Composable () -> Unit = { Text("Например, olga") }
    val backChevron: @Composable RowScope.() -> Unit = { Text("‹", color = Navy, fontSize = 30.sp) }
    val stopButton: @Composable RowScope.() -> Unit = { Text("■ Стоп", color = Emerald) }
    val cancelButton: @Composable RowScope.() -> Unit = { Text("Отмена", color = Color.Gray) }
    val messageLabel: @Composable () -> Unit = { Text("Сообщение") }
    val micIcon: @Composable RowScope.() -> Unit = { Text("🎙", fontSize = 18.sp) }
    val sendIcon: @Composable RowScope.() -> Unit = { Text("↑", fontSize = 20.sp) }
}
