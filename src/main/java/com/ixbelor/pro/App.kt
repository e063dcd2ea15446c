/*
 * Starts the application: it sets the static appContext, plants a debug log tree and registers
 * with Koin the shared Components, the two repositories, the rate dialog and the two view models
 * built from them. appContext is lateinit, so reading it before onCreate runs throws.
 */
package com.ixbelor.pro

import android.app.Application
import android.content.Context
import androidx.work.Configuration
import com.ixbelor.pro.components.Components
import com.ixbelor.pro.ext.components
import com.ixbelor.pro.repositories.LibraryRepository
import com.ixbelor.pro.repositories.LibraryRepositoryImpl
import com.ixbelor.pro.repositories.SearchRepository
import com.ixbelor.pro.repositories.SearchRepositoryImpl
import com.ixbelor.pro.utils.RateDialog
import com.ixbelor.pro.viewmodel.LibraryModel
import com.ixbelor.pro.viewmodel.SearchModel
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.startKoin
import org.koin.dsl.module
import timber.log.Timber

class App : Application(), Configuration.Provider {

    /**
     * Built on first read; the Koin single below hands out this same instance, so Koin users and
     * context.components share one set.
     */
    internal val components by lazy { Components(this) }

    override fun onCreate() {
        super.onCreate()
        // Set before Koin starts so that code reaching App.appContext, such as the repositories'
        // download calls, finds it.
        appContext = this
        Timber.plant(Timber.DebugTree())
        startKoin {
            androidContext(this@App)
            modules(module {
                single { this@App.components }
                single<SearchRepository> { SearchRepositoryImpl() }
                single<LibraryRepository> { LibraryRepositoryImpl() }
                single { RateDialog() }
                viewModel { SearchModel(get()) }
                // Both arguments are resolved from this module by type.
                viewModel { LibraryModel(get(), get()) }
            })
        }
    }

    /**
     * WorkManager takes its settings from here, and they are the defaults.
     */
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    companion object {
        lateinit var appContext: Context
    }
}
