/*
 * Adapts a one-argument function to the lifecycle Observer interface, forwarding every onChanged
 * value to it unaltered.
 */
package supe.rgra.casino.ui

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

// Wraps a function as an Observer; adapters of the same function compare equal.
private class ObserverAdapter(
    private val function: (Any?) -> Unit
) : Observer<Any?>, FunctionAdapter {
    override fun onChanged(value: Any?) {
        return function(value)
    }
    override fun equals(other: Any?): Boolean {
        // Any Observer that is also a FunctionAdapter may match, not just this class.
        return if (other is Observer<*> && other is FunctionAdapter) {
            return getFunctionDelegate() == other.getFunctionDelegate()
        } else false
    }
    override fun getFunctionDelegate(): Function<*> = function
    /**
     * Keeps hashCode consistent with equals.
     */
    override fun hashCode() = getFunctionDelegate().hashCode()
}
