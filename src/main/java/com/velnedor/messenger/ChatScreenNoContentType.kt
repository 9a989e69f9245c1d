/*
 * A function object that ignores its argument and always returns null.
 */
package com.velnedor.messenger

internal object ChatScreenNoContentType : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
