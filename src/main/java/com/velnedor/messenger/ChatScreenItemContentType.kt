/*
 * Maps an index to contentType(items[index]), and a null result is returned unchanged.
 */
package com.velnedor.messenger

internal class ChatScreenItemContentType(
    private val contentType: Function1<Message, Any?>,
    private val items: List<Message>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
