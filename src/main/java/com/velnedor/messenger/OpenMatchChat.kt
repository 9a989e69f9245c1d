/*
 * Suspend action that gets a direct chat id for the matched contact's profile and publishes it,
 * paired with that profile, through selected.
 */
package com.velnedor.messenger

import androidx.compose.runtime.MutableState

internal class OpenMatchChat(
    private val session: AuthSession,
    private val match: MatchedContact,
    private val onError: (String) -> Unit,
    private val selected: MutableState<Pair<String, Profile>?>
) {
    suspend operator fun invoke() {
        try {
            val chatId = api.createDirect(session.access_token, match.profile.id)
            selected.value = chatId to match.profile
        } catch (e: Exception) {
            // Fixed fallback text covers exceptions with a null message.
            onError(e.message ?: "Не удалось открыть чат")
        }
    }
}
