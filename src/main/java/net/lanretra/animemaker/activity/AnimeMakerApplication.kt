package net.lanretra.animemaker.activity

import android.app.Activity
import android.app.Application
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import io.realm.kotlin.Realm
import java.io.File
import net.lanretra.animemaker.R
import net.lanretra.animemaker.service.AdManager
import net.lanretra.animemaker.service.BillingManager
import net.lanretra.animemaker.service.RealmManager
import timber.log.Timber

/**
 * The application: holds the one BillingManager, and sets up logging, Firebase, the store's
 * folder and the first rewarded ad at start. The launcher opens the store.
 */
class AnimeMakerApplication : Application() {

    lateinit var billingManager: BillingManager
        private set

    override fun onCreate() {
        super.onCreate()
        // Under a test host the process, and so Timber and FirebaseApp, outlive one application.
        if (Timber.treeCount == 0) Timber.plant(Timber.DebugTree())
        if (FirebaseApp.getApps(this).isEmpty()) FirebaseApp.initializeApp(
            this,
            FirebaseOptions.Builder()
                .setApplicationId(getString(R.string.google_app_id))
                .setApiKey(getString(R.string.google_api_key))
                .setProjectId(getString(R.string.project_id))
                .setGcmSenderId(getString(R.string.gcm_defaultSenderId))
                .build()
        )
        RealmManager.directory = File(filesDir, "realm")
        billingManager = BillingManager(this)
        AdManager.loadRewardedAd(this)
    }
}

/**
 * Throws ClassCastException if the manifest application class is not AnimeMakerApplication.
 */
fun Activity.billingManager(): BillingManager =
    (application as AnimeMakerApplication).billingManager

/**
 * Shared Realm from RealmManager, not a per-activity instance.
 */
val Activity.realm: Realm get() = RealmManager.realm

@JvmName("realmOfActivity")
fun Activity.getRealm(): Realm = realm

@JvmName("realmOf")
fun getRealm(activity: Activity): Realm = activity.realm

@JvmName("billingManagerOf")
fun billingManager(activity: Activity): BillingManager = activity.billingManager()
