/*
 * A function object that ignores its argument and always returns null.
 */
package com.velnedor.messenger

import kotlin.jvm.functions.Function1

internal object ChatScreenNoKey : Function1<Any?, Void?> {
    override fun invoke(it: Any?): Nothing? = null
}
