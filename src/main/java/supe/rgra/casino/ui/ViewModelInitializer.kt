/*
 * Builds MyViewModel through Koin on each invoke, tied to the given activity's ViewModelStore and
 * Koin scope, so it can serve as a lazy initializer; the qualifier and parameters select and
 * configure the binding.
 */
package supe.rgra.casino.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras
import org.koin.android.ext.android.getKoinScope
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.viewmodel.resolveViewModel
import supe.rgra.casino.data.MyViewModel

@OptIn(KoinInternalApi::class)
class ViewModelInitializer(
    private val activity: ComponentActivity,
    private val qualifier: Qualifier?,
    private val extrasProducer: (() -> CreationExtras)?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<MyViewModel> {
    override fun invoke(): MyViewModel {
        return resolveViewModel(
            MyViewModel::class,
            activity.viewModelStore,
            null,
            (extrasProducer?.invoke()
                ?: activity.defaultViewModelCreationExtras),
            qualifier,
            activity.getKoinScope(),
            parameters
        )
    }
}
