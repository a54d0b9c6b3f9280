/*
 * Wraps a one-argument function as a lifecycle Observer whose equality and hash follow the wrapped
 * function, so two adapters around one function match.
 */
package supe.rgra.casino.ui

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

internal class ObserverFunctionAdapter(
    private val function: Function1<Any?, Unit>
) : Observer<Any?>, FunctionAdapter {
    override fun onChanged(value: Any?) {
        function.invoke(value)
    }

    override fun equals(other: Any?): Boolean {
        // Another Observer matches only if it is also a FunctionAdapter, and then it is compared
        // by its delegate.
        return if (other !is Observer<*> || other !is FunctionAdapter) {
            false
        } else {
            getFunctionDelegate() == other.getFunctionDelegate()
        }
    }

    override fun getFunctionDelegate(): Function<*> = function

    override fun hashCode(): Int {
        return getFunctionDelegate().hashCode()
    }
}
