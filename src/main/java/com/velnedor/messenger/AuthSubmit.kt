/*
 * Submits the login or registration form. It reads the form's state holders, calls the api and
 * passes the resulting session to onSession or the exception message to onError. busy stays true
 * until the call finishes.
 */
package com.velnedor.messenger

import androidx.compose.runtime.MutableState

internal suspend fun submitAuth(
    isRegister: Boolean,
    onSession: (AuthSession) -> Unit,
    onError: (String) -> Unit,
    busy: MutableState<Boolean>,
    identifier: MutableState<String>,
    password: MutableState<String>,
    password2: MutableState<String>,
    displayName: MutableState<String>,
    phone: MutableState<String>
) {
    busy.value = true
    try {
        // For example, " @Alice " becomes "alice"; login instead sends the identifier only
        // trimmed.
        val loginIdentifier = identifier.value.trim().removePrefix("@").lowercase()
        val session = if (isRegister) {
            if (password.value != password2.value) throw IllegalArgumentException("Пароли не совпадают.")
            // A blank display name falls back to the normalized identifier.
            api.register(loginIdentifier, displayName.value.trim().ifBlank { loginIdentifier }, phone.value.trim(), password.value)
        } else {
            api.login(identifier.value.trim(), password.value)
        }
        onSession(session)
    } catch (error: Exception) {
        onError(error.message ?: "Не удалось выполнить вход")
    } finally {
        busy.value = false
    }
}
