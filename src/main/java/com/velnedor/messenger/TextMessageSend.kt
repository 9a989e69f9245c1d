/*
 * Sends text, clears the draft and reloads messages, keeping sending true until done.
 */
package com.velnedor.messenger

import androidx.compose.runtime.MutableState

internal suspend fun sendTextMessage(
    session: AuthSession,
    conversationId: String,
    me: Profile,
    text: String,
    onError: (String) -> Unit,
    sending: MutableState<Boolean>,
    draft: MutableState<String>,
    messages: MutableState<List<Message>>
) {
    sending.value = true
    try {
        api.sendMessage(session.access_token, conversationId, me.id, text)
        // The draft is cleared only after the send succeeds, so a failed send keeps the typed
        // text.
        draft.value = ""
        refreshMessages(session, conversationId, onError, messages)
    } catch (error: Exception) {
        onError(error.message ?: "Сообщение не отправлено")
    } finally {
        sending.value = false
    }
}
