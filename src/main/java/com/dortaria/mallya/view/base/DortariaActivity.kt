/*
 * Base activity that gets a view model of the subclass's generic type through the app's factory
 * and ties it to the activity lifecycle. It also offers a shared app bar and navigation helpers.
 * onCreate fetches the factory, calls super, and then resolves the view model. A view model that
 * is a LifecycleObserver is added in onCreate and removed in onDestroy. One that implements
 * IViewModelBluetooth is registered on each onResume and unregistered on onStop.
 */
package com.dortaria.mallya.view.base

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.dortaria.mallya.R
import com.dortaria.mallya.view.navigation.NavigationActivity
import com.dortaria.mallya.view.utils.setSafeClickListener
import com.dortaria.mallya.viewmodel.base.AppInjector
import com.dortaria.mallya.viewmodel.base.IViewModelBluetooth
import com.dortaria.mallya.viewmodel.base.ViewModelFactory
import java.lang.reflect.ParameterizedType
import java.util.Objects

abstract class DortariaActivity<T : ViewModel> : AppCompatActivity() {

    /**
     * Read only when setUpAppBar runs, so changing it later does not update the bar.
     */
    protected var appBarTitle: String = ""
    /**
     * When null, setUpAppBar leaves the back button as the layout declares it and attaches no
     * click handler.
     */
    protected var appBarBackTitle: String? = null
    protected lateinit var viewModel: T
    private lateinit var viewModelFactory: ViewModelFactory

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must be assigned before initViewModel reads it, or the lateinit access throws.
        viewModelFactory = AppInjector.getViewModelFactory(application)
        super.onCreate(savedInstanceState)
        initViewModel()
        if (viewModel is LifecycleObserver) {
            this.lifecycle.addObserver(viewModel as LifecycleObserver)
        }
    }

    override fun onResume() {
        super.onResume()
        register()
    }

    override fun onStop() {
        super.onStop()
        unregister()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (viewModel is LifecycleObserver) {
            this.lifecycle.removeObserver(viewModel as LifecycleObserver)
        }
    }

    protected fun setUpAppBar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.actionBar))
        // The layout must contain a Toolbar with id actionBar, otherwise the action bar is null
        // here and the assertion throws.
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        val barTitle = findViewById<TextView>(R.id.barTitle)
        barTitle.text = appBarTitle
        appBarBackTitle?.let {
            findViewById<TextView>(R.id.backArrowText).text = it
            findViewById<ConstraintLayout>(R.id.customBarBackButton).isVisible = true
            findViewById<ConstraintLayout>(R.id.customBarBackButton).setSafeClickListener {
                finish()
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun initViewModel() {
        // Scoped to this activity, so the provider returns the same instance across configuration
        // changes.
        viewModel = ViewModelProvider(this, viewModelFactory).get(classT)
    }

    /**
     * Reads the first type argument of the direct superclass. The runtime class must extend
     * DortariaActivity<ConcreteViewModel> itself. A further subclass has a non-parameterized
     * superclass, and the cast throws.
     */
    @get:Suppress("UNCHECKED_CAST")
    private val classT: Class<T>
        get() = ((Objects.requireNonNull(javaClass.genericSuperclass) as ParameterizedType).actualTypeArguments[0] as Class<T>?)!!

    /**
     * Opened from NavigationActivity (the extra is true): CLEAR_TOP alone returns to the existing
     * instance and drops the activities above it. Otherwise NEW_TASK with CLEAR_TASK starts it as
     * the root of a cleared task. The tab id is only added when it is not null.
     */
    protected open fun returnHomeWithNoHistory(tabStateId: Int? = null) {
        Intent(this, NavigationActivity::class.java).also {
            val shouldReopenApp = intent.getBooleanExtra("isComeFromNavigationActivity", false)
            tabStateId?.let { id -> it.putExtra("tabIdToChange", id) }
            if (shouldReopenApp) {
                it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            } else {
                it.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
                it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
            startActivity(it)
            finish()
        }
    }

    /**
     * Copies the flag forward so a later step's returnHomeWithNoHistory takes the same branch. The
     * current activity is not finished.
     */
    protected fun launchNextQuickStartActivityStep(customIntent: Intent) {
        customIntent.putExtra(
            "isComeFromNavigationActivity", intent.getBooleanExtra("isComeFromNavigationActivity", false)
        )
        startActivity(customIntent)
    }

    /**
     * Unregisters before registering, so each register call follows an unregister even when
     * onResume runs again after only onPause, with no onStop in between.
     */
    private fun register() {
        if (viewModel is IViewModelBluetooth) {
            (viewModel as IViewModelBluetooth).unregister()
            (viewModel as IViewModelBluetooth).register()
        }
    }

    private fun unregister() {
        if (viewModel is IViewModelBluetooth) {
            (viewModel as IViewModelBluetooth).unregister()
        }
    }

    /**
     * Takes a View, so it can be bound as a click handler. It acts only when the clicked view has
     * the same id as rightImageView, and then opens the FAQ link with ACTION_VIEW.
     */
    fun showFAQ(view: View){
        if(view.id == findViewById<ImageView>(R.id.rightImageView).id){
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.faq_web_link))))
        }
    }
}
