/*
 * Drives a web view screen's ad banner, floating button, canvas opening and terms-of-service
 * prompt from the last page the web view finished loading and the billing premium state. The
 * activity reports finished pages through onPageFinished into a private flow. Two coroutines
 * started in init recompute the visibility whenever that flow or the premium state changes.
 * One-off events are pushed as LiveData values for the activity to observe.
 */
package net.lanretra.animemaker.activity.webview

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import net.lanretra.animemaker.service.AgreementService
import net.lanretra.animemaker.service.BillingManager

class WebViewModel(private val billingManager: BillingManager) : ViewModel() {
    val fabButtonVisibility: MutableStateFlow<Boolean> = MutableStateFlow(true)
    val updateAdView: MutableLiveData<Boolean> = MutableLiveData()
    val openCanvas: MutableLiveData<Unit> = MutableLiveData()
    val startToSActivity: MutableLiveData<Unit> = MutableLiveData()
    /**
     * Only onUploadFinish sets this; it stays null until the first upload finishes.
     */
    val loadWebView: MutableStateFlow<String?> = MutableStateFlow(null)

    /**
     * Only onPageFinished writes this; it is null until a page has finished loading.
     */
    private val currentURL: MutableStateFlow<String?> = MutableStateFlow(null)

    init {
        viewModelScope.launch {
            // Premium changes refresh only the banner, because button visibility does not depend
            // on premium.
            billingManager.premiumStateChanged.collect {
                updateAdView.value = shouldShowAdBanner()
            }
        }
        viewModelScope.launch {
            currentURL.collect {
                updateAdView.value = shouldShowAdBanner()
                updateFabButtonVisibility()
            }
        }
    }

    /**
     * Returns true only for a non-premium user whose current page starts with the web app prefix;
     * with no page yet it returns false.
     */
    private fun shouldShowAdBanner() : Boolean {
        return if (billingManager.isPremium()) {
            false
        } else {
            val currentURL = currentURL.value
            if (currentURL == null) {
                false
            } else if (currentURL.startsWith("https://webapp.example")) {
                true
            } else {
                false
            }
        }
    }

    private fun updateFabButtonVisibility() {
        val currentURL = currentURL.value
        // With no page loaded the button is shown, while the banner stays hidden.
        if (currentURL == null) {
            fabButtonVisibility.value = true
        } else {
            fabButtonVisibility.value = currentURL.startsWith("https://webapp.example")
        }
    }

    fun onResume(context: Context) {
        // Runs off the main thread, and the terms check below does not wait for it.
        viewModelScope.launch(Dispatchers.IO) {
            billingManager.restorePremiumState()
        }

        // Checked on every resume, so the terms screen is requested again each time the user
        // returns without agreeing.
        if (!AgreementService.hasAgreedWithToS(context)) {
            startToSActivity.value = Unit
        }
    }

    fun onFabClick() {
        openCanvas.value = Unit
    }

    fun onUploadFinish(url: String) {
        loadWebView.value = url
    }

    fun onPageFinished(url: String?) {
        currentURL.value = url
    }

    class ViewModelFactory(private val billingManager: BillingManager) : ViewModelProvider.Factory {
        /**
         * Always builds a WebViewModel whatever modelClass asks for, so the cast is unchecked.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return WebViewModel(billingManager) as T
        }
    }
}
