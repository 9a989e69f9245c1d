/*
 * A function object that ignores its argument and always returns null.
 */
package com.velnedor.messenger


internal object ChatScreenNoKey : Function1<Any?, Void?> {
    override fun invoke(it: Any?): Nothing? = null
}
