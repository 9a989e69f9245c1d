/*
 * Uploads a recorded voice file, then posts a message referencing the upload and its duration,
 * clears the pending recording and refreshes the messages, with sending true throughout.
 */
package com.velnedor.messenger

import androidx.compose.runtime.MutableState
import java.io.File

internal suspend fun sendVoiceMessage(
    session: AuthSession,
    conversationId: String,
    me: Profile,
    file: File,
    onError: (String) -> Unit,
    sending: MutableState<Boolean>,
    voiceDurationSeconds: MutableState<Long>,
    pendingVoiceFile: MutableState<File?>,
    messages: MutableState<List<Message>>
) {
    sending.value = true
    try {
        val mediaId = api.uploadVoice(session.access_token, conversationId, me.id, file)
        // The body is pipe-separated: tag, media id, seconds, e.g. "voice|m1|12".
        api.sendMessage(session.access_token, conversationId, me.id, "voice|$mediaId|${voiceDurationSeconds.value}")
        // Pending state and the local file are cleared only after both calls succeed, so a failure
        // leaves the recording in place.
        pendingVoiceFile.value = null
        voiceDurationSeconds.value = 0L
        file.delete()
        refreshMessages(session, conversationId, onError, messages)
    } catch (error: Exception) {
        onError("Не удалось отправить голосовое: ${error.message ?: "ошибка сети"}")
    } finally {
        sending.value = false
    }
}
