/*
 * Creates each screen's ViewModel by matching the requested class against a fixed list of classes.
 * Each match gets only the repositories, application and Ble.getInstance() result that it takes.
 * The repositories arrive once, through the constructor, so all ViewModels made by one factory
 * share them. Any class not in the list causes an error; it is never handed on to the inherited
 * AndroidViewModelFactory behaviour.
 */
package com.dortaria.mallya.viewmodel.base

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.dortaria.mallya.eventmanager.Ble
import com.dortaria.mallya.repository.IApplicationRepository
import com.dortaria.mallya.repository.IDrugRepository
import com.dortaria.mallya.repository.IEasylogRepository
import com.dortaria.mallya.repository.IInjectionBackupRepository
import com.dortaria.mallya.repository.IInjectionRepository
import com.dortaria.mallya.repository.IMarketRepository
import com.dortaria.mallya.repository.IPenModelRepository
import com.dortaria.mallya.viewmodel.about.AboutViewModel
import com.dortaria.mallya.viewmodel.calibration.CalibrationViewModel
import com.dortaria.mallya.viewmodel.details.DetailsViewModel
import com.dortaria.mallya.viewmodel.device.DeviceViewModel
import com.dortaria.mallya.viewmodel.help.HelpViewModel
import com.dortaria.mallya.viewmodel.home.HomeViewModel
import com.dortaria.mallya.viewmodel.injection.AddInjectionViewModel
import com.dortaria.mallya.viewmodel.injection.EditInjectionViewModel
import com.dortaria.mallya.viewmodel.locationpermission.LocationPermissionViewModel
import com.dortaria.mallya.viewmodel.marketselection.MarketSelectionViewModel
import com.dortaria.mallya.viewmodel.mountingevent.MountingEventViewModel
import com.dortaria.mallya.viewmodel.pairing.PairingViewModel
import com.dortaria.mallya.viewmodel.penchoice.PenChoiceViewModel
import com.dortaria.mallya.viewmodel.penselection.PenConfirmationSummaryViewModel
import com.dortaria.mallya.viewmodel.penselection.PenConfirmationViewModel
import com.dortaria.mallya.viewmodel.penselection.PenSelectionViewModel
import com.dortaria.mallya.viewmodel.penselectionundetermined.PenSelectionUndeterminedViewModel
import com.dortaria.mallya.viewmodel.quickstart.QuickStartActivityViewModel
import com.dortaria.mallya.viewmodel.report.ReportViewModel
import com.dortaria.mallya.viewmodel.splash.SplashActivityViewModel
import com.dortaria.mallya.viewmodel.termsofuse.TermsActivityViewModel
import com.dortaria.mallya.viewmodel.utils.EmptyViewModel

/**
 * The suppression covers the final cast to T in create. The repository parameters are interfaces,
 * so callers may pass any implementation; AppInjector passes the realm ones.
 */
@Suppress("UNCHECKED_CAST")
class ViewModelFactory (
        private val application: Application,
		private val applicationRepository: IApplicationRepository,
		private val drugRepository: IDrugRepository,
		private val easylogRepository: IEasylogRepository,
		private val injectionBackupRepository: IInjectionBackupRepository,
		private val injectionRepository: IInjectionRepository,
		private val penModelRepository: IPenModelRepository,
		private val marketRepository: IMarketRepository

) : ViewModelProvider.AndroidViewModelFactory(application) {
	/**
	 * This never calls super.create, so the reflection-based creation in AndroidViewModelFactory
	 * is not used, and every supported class needs its own branch below.
	 */
	override fun <T : ViewModel> create(modelClass: Class<T>): T {
		// isAssignableFrom is true when modelClass is the listed class or one of its supertypes,
		// and the when takes the first true branch, so order matters. For example, if two listed
		// classes shared a base class, asking for that base would return the one listed earlier.
		val viewModel = when {
			modelClass.isAssignableFrom(SplashActivityViewModel::class.java) -> {
				SplashActivityViewModel(applicationRepository, easylogRepository)
			}
            modelClass.isAssignableFrom(TermsActivityViewModel::class.java) -> {
                TermsActivityViewModel(applicationRepository)
            }
            modelClass.isAssignableFrom(QuickStartActivityViewModel::class.java) -> {
                QuickStartActivityViewModel(applicationRepository, easylogRepository)
            }
			modelClass.isAssignableFrom(PenChoiceViewModel::class.java) -> {
				PenChoiceViewModel(drugRepository, penModelRepository, easylogRepository, applicationRepository, application)
            }
			modelClass.isAssignableFrom(DetailsViewModel::class.java) -> {
				// Ble.getInstance() is called each time one of these ViewModels is built rather
				// than being stored in the factory, so each ViewModel gets whatever that call
				// returns at its creation time.
				DetailsViewModel(easylogRepository, Ble.getInstance())
            }
			modelClass.isAssignableFrom(HomeViewModel::class.java) -> {
				HomeViewModel(easylogRepository, injectionRepository, Ble.getInstance(), application)
            }
			modelClass.isAssignableFrom(HelpViewModel::class.java) -> {
				HelpViewModel(applicationRepository, easylogRepository, application)
            }
			modelClass.isAssignableFrom(PairingViewModel::class.java) -> {
				PairingViewModel(application, Ble.getInstance())
            }
			modelClass.isAssignableFrom(AboutViewModel::class.java) -> {
				AboutViewModel(easylogRepository, application, Ble.getInstance())
            }
			modelClass.isAssignableFrom(AddInjectionViewModel::class.java) -> {
				AddInjectionViewModel(drugRepository, penModelRepository, easylogRepository, injectionRepository, applicationRepository)
            }
			modelClass.isAssignableFrom(ReportViewModel::class.java) -> {
				ReportViewModel(injectionRepository, application)
            }
			modelClass.isAssignableFrom(EditInjectionViewModel::class.java) -> {
				EditInjectionViewModel(drugRepository, injectionRepository, injectionBackupRepository, applicationRepository)
            }
			modelClass.isAssignableFrom(CalibrationViewModel::class.java) -> {
				CalibrationViewModel(Ble.getInstance())
            }
            modelClass.isAssignableFrom(DeviceViewModel::class.java) -> {
                DeviceViewModel(easylogRepository)
            }
			// This ViewModel takes no dependencies, like LocationPermissionViewModel at the end of
			// the list.
			modelClass.isAssignableFrom(EmptyViewModel::class.java) -> EmptyViewModel()
			modelClass.isAssignableFrom(PenSelectionViewModel::class.java) -> PenSelectionViewModel(application, easylogRepository, drugRepository, applicationRepository, Ble.getInstance())
			modelClass.isAssignableFrom(PenConfirmationViewModel::class.java) -> PenConfirmationViewModel(easylogRepository, injectionRepository, drugRepository, applicationRepository)
			modelClass.isAssignableFrom(PenConfirmationSummaryViewModel::class.java) -> PenConfirmationSummaryViewModel(easylogRepository)
			modelClass.isAssignableFrom(PenSelectionUndeterminedViewModel::class.java) -> PenSelectionUndeterminedViewModel(application, injectionRepository, drugRepository, applicationRepository)
			modelClass.isAssignableFrom(MountingEventViewModel::class.java) -> MountingEventViewModel(application, easylogRepository, injectionRepository, Ble.getInstance())
            modelClass.isAssignableFrom(MarketSelectionViewModel::class.java) -> MarketSelectionViewModel(applicationRepository, marketRepository, easylogRepository, application)
            // A class that matches none of these branches reaches the else, which throws
            // IllegalArgumentException.
            modelClass.isAssignableFrom(LocationPermissionViewModel::class.java) -> LocationPermissionViewModel()
			else -> throw IllegalArgumentException("Unknown ViewModel class.")
		}
		// Type erasure means this cast is not checked at runtime. Each branch builds an instance
		// of the class that made its match true, and that class is modelClass or one of its
		// subtypes, so the result is always an instance of modelClass.
		return viewModel as T
	}
}
