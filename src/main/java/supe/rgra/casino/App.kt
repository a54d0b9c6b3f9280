/*
 * Sets the app up once per process: onCreate builds the Prefs store and then starts Koin. Koin's
 * one module chains the Retrofit client, its APIService proxy and ApiRepository as singletons, and
 * builds each MyViewModel from that repository.
 */
package supe.rgra.casino

import android.app.Application
import com.pixplicity.easyprefs.library.Prefs
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import supe.rgra.casino.data.MyViewModel
import supe.rgra.casino.network.APIService
import supe.rgra.casino.network.ApiRepository

class App : Application() {

    private val appModule = module {
        single {
            Retrofit.Builder()
                .baseUrl(androidContext().getString(R.string.base_url))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        }
        single { get<Retrofit>().create(APIService::class.java) }
        single { ApiRepository(get()) }
        viewModel { MyViewModel(get()) }
    }

    override fun onCreate() {
        super.onCreate()
        // Prefs has to be built before any Prefs call, such as the config MyViewModel.initPush
        // stores.
        Prefs.Builder().setContext(this).build()
        startKoin {
            androidContext(this@App)
            modules(appModule)
        }
    }
}
