/*
 * Builds one ViewModelFactory that holds a new instance of each realm repository. It keeps that
 * factory in the companion object, so every caller of getViewModelFactory shares it and, through
 * it, the same repository instances.
 */
package com.dortaria.mallya.viewmodel.base

import android.app.Application
import com.dortaria.mallya.repository.realm.ApplicationRepository
import com.dortaria.mallya.repository.realm.DrugRepository
import com.dortaria.mallya.repository.realm.EasylogRepository
import com.dortaria.mallya.repository.realm.InjectionBackupRepository
import com.dortaria.mallya.repository.realm.InjectionRepository
import com.dortaria.mallya.repository.realm.MarketRepository
import com.dortaria.mallya.repository.realm.PenModelRepository

class AppInjector {

    companion object {
        private var viewModelFactory: ViewModelFactory? = null

        /**
         * The factory is built on the first call only, using that call's application. Later calls
         * return the stored factory and ignore the application passed in.
         */
        fun getViewModelFactory(application: Application): ViewModelFactory {
            if (viewModelFactory == null) {
                viewModelFactory = provideViewModelFactory(application)
            }
            return viewModelFactory!!
        }

        /**
         * The arguments are positional, so their order must match the order of ViewModelFactory's
         * constructor parameters.
         */
        private fun provideViewModelFactory(application: Application): ViewModelFactory
        		= ViewModelFactory(
                    application,
        			ApplicationRepository(),
					DrugRepository(),
                    EasylogRepository(),
                    InjectionBackupRepository(),
                    InjectionRepository(),
                    PenModelRepository(),
                    MarketRepository()
        		)
    }


}
