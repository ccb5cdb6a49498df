/*
 * Backs the settings screen by holding its state in StateFlow and LiveData fields and turning
 * button taps into Intents that the screen observes and launches. Subscription state comes from
 * reloadAll, which runs the billing restore and the product fetch in parallel off the main thread
 * and publishes the outcome on the main thread. A purchase then needs the product details that the
 * reload stored. Export and import copy the Realm file at the configured path to or from a
 * document the user picks, using the ActivityResult the screen passes back.
 */
package net.lanretra.animemaker.activity.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResult
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.android.billingclient.api.ProductDetails
import io.realm.kotlin.Realm
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import net.lanretra.animemaker.activity.contact.ContactActivity
import net.lanretra.animemaker.activity.debug.DebugActivity
import net.lanretra.animemaker.api.SubscriptionAPI
import net.lanretra.animemaker.api.SubscriptionAPIFailure
import net.lanretra.animemaker.api.SubscriptionAPISuccess
import net.lanretra.animemaker.extensions.getVersionString
import net.lanretra.animemaker.model.Storage
import net.lanretra.animemaker.service.BillingManager
import timber.log.Timber

class SettingsViewModel(private val realm: Realm, internal val billingManager: BillingManager) :
    ViewModel() {
    /**
     * Each of these LiveData fields carries a one-shot request that the screen observes and
     * starts; export and import have their own fields so each result goes to the matching copy
     * method.
     */
    val startActivity = MutableLiveData<Intent>()
    val startExportActivity = MutableLiveData<Intent>()
    val startImportActivity = MutableLiveData<Intent>()
    val purchasingProgressBar = MutableStateFlow(false)
    val showMessageDialog = MutableLiveData<String>()
    val version = MutableStateFlow("")
    val enableDebugButton = MutableStateFlow(false)

    val subscriptionStatus = MutableStateFlow<SubscriptionStatus>(SubscriptionStatus.Idle)
    /**
     * Set only by a successful fetch in reloadAll and cleared at the start of each reload, so a
     * subscribe tap during loading or after a failed fetch does nothing.
     */
    internal var productDetails: ProductDetails? = null

    val useSurfaceCanvasV2 = MutableStateFlow(false)

    fun onCreate(context: Context) {
        version.value = context.packageManager.getVersionString(context.packageName)
        enableDebugButton.value = false
        loadExperimental(context)
    }

    fun onResume(context: Context) {
        reloadAll(context)
    }

    fun reloadAll(context: Context) {
        productDetails = null
        subscriptionStatus.value = SubscriptionStatus.Loading

        viewModelScope.launch(Dispatchers.IO) {
            // Both billing calls start at once, and restore is awaited first, so the status is
            // computed only after any earlier purchase has been restored.
            val restoreDeferred = async { billingManager.restorePremium() }
            val productDeferred = async { billingManager.fetchProduct() }
            restoreDeferred.await()
            val result = productDeferred.await()
            // Goes back to viewModelScope's main dispatcher before touching productDetails and the
            // status flow.
            viewModelScope.launch {
                result.onSuccess { details ->
                    productDetails = details
                }
                subscriptionStatus.value = SubscriptionStatus.from(context, result)
            }
        }
    }

    fun onSubscribeButtonDidTap(activity: Activity, offerToken: String) {
        // Copied to a local so the non-null value checked here is the one passed to purchase, even
        // if a reload clears the field in the meantime.
        val productDetails = this.productDetails
        if (productDetails == null) {
            Timber.d("production is missing")
            return
        }
        purchasingProgressBar.value = true
        val model = this
        // The purchase starts only when the login check succeeds; both branches hide the progress
        // bar again on the main thread.
        SubscriptionAPI.isLogin { result ->
            when (result) {
                is SubscriptionAPISuccess -> {
                    billingManager.purchase(
                        activity = activity,
                        productDetails = productDetails,
                        offerToken = offerToken,
                    ) { orderID ->
                        viewModelScope.launch {
                            model.purchasingProgressBar.value = false
                            // A successful purchase shows a message and reloads so the status
                            // reflects the new subscription; a failure shows the exception
                            // message, or a generic text when it has none.
                            if (orderID.isSuccess) {
                                model.showMessageDialog.value = "Subscribed!"
                                model.reloadAll(activity)
                            }
                            orderID.exceptionOrNull()?.let {
                                model.showMessageDialog.value = it.message ?: "Unknown Error"
                            }
                        }
                    }
                }

                is SubscriptionAPIFailure -> {
                    viewModelScope.launch {
                        model.purchasingProgressBar.value = false
                        model.showMessageDialog.value = result.message
                    }
                }
            }
        }
    }

    fun onDebugButtonTap(context: Context) {
        val intent = Intent(context, DebugActivity::class.java)
        startActivity.value = intent
    }

    fun onEmailButtonTap(context: Context) {
        val intent = Intent(context, ContactActivity::class.java)
        startActivity.value = intent
    }

    fun onTwitterButtonTap() {
        val intent = Intent(
            Intent.ACTION_VIEW, Uri.parse("https://twitter.com/ExampleAccount")
        )
        startActivity.value = intent
    }

    fun onExportButtonTap() {
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "application/octet-stream"
            putExtra(Intent.EXTRA_TITLE, "animemaker.realm")
        }
        startExportActivity.value = intent
    }

    fun onImportButtonTap() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "application/octet-stream"
        }
        startImportActivity.value = intent
    }

    fun exportAnimeData(context: Context, result: ActivityResult?) {
        // Returns without copying when the picker was cancelled, returned no URI, or, below, when
        // the resolver cannot open an output stream.
        result ?: return
        if (result.resultCode != Activity.RESULT_OK) return
        val uri = result.data?.data ?: return
        val file = File(realm.configuration.path)
        FileInputStream(file).use { input ->
            val output = context.contentResolver.openOutputStream(uri) ?: return@use
            output.use { out ->
                val buff = ByteArray(1024)
                var length = input.read(buff)
                // Copies in 1024-byte chunks until read returns -1 at end of file; for example, a
                // 2500-byte file takes writes of 1024, 1024 and 452 bytes.
                while (length > 0) {
                    out.write(buff, 0, length)
                    length = input.read(buff)
                }
            }
        }
    }

    fun importAnimeData(context: Context, result: ActivityResult?) {
        result ?: return
        if (result.resultCode != Activity.RESULT_OK) return
        val uri = result.data?.data ?: return
        val file = File(realm.configuration.path)
        // Writes the chosen document over the Realm file at the configured path, once the store is
        // closed; the user is then asked to restart the app, which opens it again.
        realm.close()
        context.contentResolver.openInputStream(uri).use { input ->
            FileOutputStream(file).use { out ->
                val buff = ByteArray(1024)
                // A null input stream gives a length of 0, so the copy loop never runs.
                var length = input?.read(buff) ?: 0
                while (input != null && length > 0) {
                    out.write(buff, 0, length)
                    length = input.read(buff)
                }
            }
        }
    }

    fun setUseSurfaceCanvasV2(context: Context, use: Boolean) {
        // Saves the renderer flag and then reads it back, so the flow shows the stored value
        // rather than the requested one.
        Storage.setUseRendererV2(context, use)
        loadExperimental(context)
    }

    private fun loadExperimental(context: Context) {
        useSurfaceCanvasV2.value = Storage.isUseRendererV2(context)
    }

    class ViewModelFactory(
        private val realm: Realm, private val billingManager: BillingManager
    ) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked because this factory builds a SettingsViewModel whatever class is
         * requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return SettingsViewModel(
                realm = realm, billingManager = billingManager
            ) as T
        }
    }
}
