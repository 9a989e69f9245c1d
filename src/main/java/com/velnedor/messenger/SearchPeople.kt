/*
 * Suspend action that searches profiles for value with the session's token and own user id,
 * replacing the people list with the results.
 */
package com.velnedor.messenger

import androidx.compose.runtime.MutableState

internal class SearchPeople(
    private val session: AuthSession,
    private val value: String,
    private val onError: (String) -> Unit,
    private val people: MutableState<List<Profile>>
) {
    suspend operator fun invoke() {
        try {
            people.value = api.searchProfiles(session.access_token, value, session.user.id)
        } catch (e: Exception) {
            // On failure people keeps its previous list.
            onError(e.message ?: "Поиск недоступен")
        }
    }
}
