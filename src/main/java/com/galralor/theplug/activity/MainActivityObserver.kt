package com.galralor.theplug.activity

import androidx.lifecycle.Observer

/**
 * Adapts a lambda to Observer; wrappers built from the same function compare equal, so removal can
 * find them.
 */
class MainActivityObserver(private val function: (Any?) -> Unit) : Observer<Any?> {

    override fun onChanged(value: Any?) {
        function.invoke(value)
    }

    // Two adapters are equal when they wrap the same function
    override fun equals(other: Any?): Boolean {
        return other is MainActivityObserver && function == other.function
    }

    /**
     * Hash follows the wrapped function to stay consistent with equals.
     */
    override fun hashCode(): Int {
        return function.hashCode()
    }
}
