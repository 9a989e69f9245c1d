/*
 * Renders one chat message, chosen by index, as a rounded bubble. Messages whose sender_id matches
 * the current profile sit on the right in navy with white text, and all others sit on the left in
 * white with navy text. A body starting with "voice|" is split into a file and a duration and
 * passed to VoiceMessageBubble with the session's access token and onError. A malformed voice body
 * shows a fallback text, and any other body is shown as plain text.
 */
package com.velnedor.messenger

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ChatScreenItemContent(
    private val items: List<Message>,
    private val me: Profile,
    private val session: AuthSession,
    private val onError: (String) -> Unit,
) {
    @Composable
    operator fun invoke(index: Int) {
        // The index must lie within items, otherwise the list lookup throws.
        val message = items[index]
        val mine = message.sender_id == me.id
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start
        ) {
            Surface(
                shape = RoundedCornerShape(18.dp),
                color = if (mine) Navy else Color.White
            ) {
                // Voice messages are stored as "voice|<file>|<duration>"
                if (message.body.startsWith("voice|")) {
                    // With limit = 3, any extra "|" stays in the duration part, so
                    // "voice|a.m4a|1200" becomes ["voice", "a.m4a", "1200"].
                    val parts = message.body.split("|", limit = 3)
                    // A body such as "voice|a.m4a" gives only two parts and shows the fallback
                    // text.
                    if (parts.size == 3) {
                        // A duration that is not a number becomes 0L instead of failing.
                        VoiceMessageBubble(
                            session.access_token,
                            parts[1],
                            parts[2].toLongOrNull() ?: 0L,
                            mine,
                            onError
                        )
                    } else {
                        Text(
                            "Голосовое сообщение недоступно",
                            Modifier.padding(12.dp),
                            color = if (mine) Color.White else Navy
                        )
                    }
                } else {
                    Text(
                        message.body,
                        Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                        color = if (mine) Color.White else Navy,
                        fontSize = 15.sp
                    )
                }
            }
        }
    }
}
