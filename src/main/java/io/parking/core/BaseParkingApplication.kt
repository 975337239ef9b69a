package io.parking.core

import base.InjectingApplication
import com.bluelinelabs.conductor.Controller
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import component.DaggerAppComponent
import dagger.android.AndroidInjector
import dagger.android.DispatchingAndroidInjector
import injection.ControllerInjectorOwner
import app.intercom.IntercomHelper
import io.parking.core.utils.TimeProvider
import javax.inject.Inject
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import logger.AppLogger
import tracking.IdSetter
import tracking.LogTree

/**
 * Injected fields below are lateinit, so reading them before injection has run throws
 * UninitializedPropertyAccessException.
 */
open class BaseParkingApplication : InjectingApplication(), ControllerInjectorOwner {
    @Inject
    lateinit var controllerInjector: DispatchingAndroidInjector<Controller>
    @Inject
    lateinit var tree: LogTree
    @Inject
    lateinit var idSetter: IdSetter

    private val logTag = this.javaClass.simpleName

    // Blocks startup until the remote config task has been started
    private fun bootstrapRemoteConfig() {
        runBlocking {
            FirebaseRemoteConfig.getInstance().ensureInitialized().await()
        }
    }

    override fun androidInjector(): DispatchingAndroidInjector<Controller> {
        return controllerInjector
    }

    override fun applicationInjector(): AndroidInjector<out InjectingApplication> {
        return DaggerAppComponent.builder()
            .application(this)
            .build()
    }

    fun initIntercom() {
        try {
            IntercomHelper(this).initialize()
        } catch (e: Exception) {
            AppLogger.error(e, logTag, "Failed to initialize Intercom")
        }
    }

    override fun onCreate() {
        // Runs before super.onCreate(), so the remote config step comes ahead of every other
        // startup step and holds the main thread while it runs.
        bootstrapRemoteConfig()
        super.onCreate()
        startup.StartupInitializer.initialize(this)
        TimeProvider.initialize(this)
        // Uses the lateinit tree and idSetter, so this must stay after super.onCreate().
        AppLogger.plant(tree)
        idSetter.setIds()
        // Last step; any Exception from Intercom is only logged, so startup still completes.
        initIntercom()
    }

    companion object {
        const val BUFFER_SIZE = 8
    }
}
