/*
 * A plain () -> Unit callback that launches a coroutine in scope to get a direct chat id with
 * person and store it, with the profile, in selected.
 */
package com.velnedor.messenger

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class OpenPersonChatAction(
    private val scope: CoroutineScope,
    private val session: AuthSession,
    private val person: Profile,
    private val onError: (String) -> Unit,
    private val selected: MutableState<Pair<String, Profile>?>
) : () -> Unit {
    override fun invoke() {
        // invoke returns at once; each call starts a separate request.
        scope.launch {
            try {
                val chatId = api.createDirect(session.access_token, person.id)
                selected.value = chatId to person
            } catch (e: Exception) {
                onError(e.message ?: "Не удалось открыть чат")
            }
        }
    }
}
