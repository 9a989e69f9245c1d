/*
 * Maps a list index to the key function's result for items[index].
 */
package com.velnedor.messenger

internal class ChatScreenItemKey(
    private val key: Function1<Message, Any>,
    private val items: List<Message>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
