/*
 * Saves the trimmed username and display name, then reloads the profile into me and collapses the
 * profile panel.
 */
package com.velnedor.messenger

import androidx.compose.runtime.MutableState

internal suspend fun saveProfile(
    session: AuthSession,
    onError: (String) -> Unit,
    username: MutableState<String>,
    displayName: MutableState<String>,
    saved: MutableState<Boolean>,
    me: MutableState<Profile>,
    profileExpanded: MutableState<Boolean>,
) {
    // Any exception skips the remaining steps, and onError gets its message or a fallback text.
    try {
        api.updateProfile(session.access_token, session.user.id, username.value.trim(), displayName.value.trim())
        saved.value = true
        // If this reload fails, saved is already true while me and profileExpanded stay unchanged.
        me.value = api.profile(session.access_token, session.user.id)
        profileExpanded.value = false
    } catch (e: Exception) {
        onError(e.message ?: "Не удалось сохранить профиль")
    }
}
