/*
 * Keeps the root screen's state in one StateFlow and updates it from web page callbacks, billing
 * changes and canvas results. Each time the premium state or the state's current URL changes, it
 * recomputes whether the ad banner and the floating action button are shown. The two UUID flows
 * act as change tokens: each new random value tells observers to reload an ad or the file list.
 * When the model is cleared, it clears the bitmap cache and temporary PNG files on the IO
 * dispatcher.
 */
package net.lanretra.animemaker.activity.root

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.realm.kotlin.Realm
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import net.lanretra.animemaker.api.Session
import net.lanretra.animemaker.model.AnimeFile
import net.lanretra.animemaker.model.Storage
import net.lanretra.animemaker.renderer.CachingRenderer
import net.lanretra.animemaker.service.BillingManager
import net.lanretra.animemaker.util.PNGExporter
import java.util.UUID

/**
 * The tab's name is its navigation route, so renaming a tab changes its route.
 */
fun Tab.route(): String = name

class RootViewModel(
    deeplinkURL: String?,
    val realm: Realm,
    val billingManager: BillingManager,
    val renderer: CachingRenderer,
) : ViewModel() {
    private val _uiState = MutableStateFlow(
        RootUIState(
            deeplinkURL = deeplinkURL
        )
    )
    val uiState: StateFlow<RootUIState> = _uiState.asStateFlow()

    /**
     * Each new random UUID differs from the last, so assigning one always emits and asks for a
     * fresh ad.
     */
    private val _adRequestID = MutableStateFlow(UUID.randomUUID())
    val adRequestID: StateFlow<UUID> = _adRequestID.asStateFlow()

    private val _reloadFiles = MutableStateFlow(UUID.randomUUID())
    val reloadFiles: StateFlow<UUID> = _reloadFiles.asStateFlow()

    /**
     * The URL map is not deduplicated, so both updates run after any state change. This settles
     * because a copied state equal to the current one is not emitted again.
     */
    init {
        viewModelScope.launch {
            billingManager.premiumStateChanged.collect {
                updateAdBannerVisibility()
            }
        }
        viewModelScope.launch {
            uiState.map { it.currentURL }.collect {
                updateAdBannerVisibility()
                updateFloatingActionButtonVisibility()
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        viewModelScope.launch(Dispatchers.IO) {
            Storage.cleanupBitmapCache(realm, renderer)
            PNGExporter.deleteTmpFiles(renderer.cacheDir)
        }
    }

    /**
     * The URL is stored before the banner check so that state reflects the new page. A stored user
     * ID, if any, is then passed to Crashlytics and Analytics.
     */
    fun onPageLoaded(context: Context, url: String?) {
        _uiState.value = _uiState.value.copy(
            currentURL = url
        )
        if (_uiState.value.isAdBannerVisible) {
            _adRequestID.value = UUID.randomUUID()
        }
        Session.parseCookie(context)
        Session.loadUserId(context)?.let { userId ->
            FirebaseCrashlytics.getInstance().setUserId(userId)
            FirebaseAnalytics.getInstance(context).setUserId(userId)
        }
    }

    private fun updateAdBannerVisibility() {
        _uiState.value = _uiState.value.copy(
            isAdBannerVisible = shouldShowAdBanner()
        )
    }

    /**
     * Premium users never see the banner, and neither does anyone when no URL is loaded yet.
     * Otherwise it shows only for URLs with this prefix.
     */
    private fun shouldShowAdBanner(): Boolean {
        if (billingManager.isPremium()) return false
        val url = uiState.value.currentURL ?: return false
        return url.startsWith("https://anime.example")
    }

    /**
     * A null URL counts as visible, so the button shows before the first page loads.
     */
    private fun updateFloatingActionButtonVisibility() {
        _uiState.value = _uiState.value.copy(
            isFloatingActionButtonVisible = uiState.value.currentURL?.startsWith("https://anime.example") ?: true
        )
    }

    fun onPageLoading(loading: Boolean, url: String?) {
        _uiState.value = _uiState.value.copy(
            loading = loading,
            loadingURL = url
        )
    }

    /**
     * Premium state is checked again on every resume, and any change reaches the banner through
     * the collector in init.
     */
    fun onResume() {
        viewModelScope.launch {
            billingManager.restorePremiumState()
        }
    }

    fun onTabSwitched() {
        if (_uiState.value.isAdBannerVisible) {
            _adRequestID.value = UUID.randomUUID()
        }
    }

    /**
     * An uploaded URL takes priority. Without one, only the file list tab is reloaded, and other
     * tabs are left unchanged.
     */
    fun onCanvasFinished(selectedTab: Tab, uploadedAnimeURL: String?) {
        if (uploadedAnimeURL != null) {
            _uiState.value = _uiState.value.copy(
                uploadedAnimeURL = uploadedAnimeURL
            )
        } else if (selectedTab == Tab.FileList) {
            _reloadFiles.value = UUID.randomUUID()
        }
    }

    /**
     * Creates an anime and opens the canvas on it.
     */
    suspend fun onFabClick(context: Context, launcher: ManagedActivityResultLauncher<Intent, ActivityResult>) {
        RootCreateAnimeFileAction(this, context, launcher)()
    }

    /**
     * This returns the object built by createNewAnime, not the managed copy that copyToRealm makes
     * inside the write transaction.
     */
    suspend fun createAnimeFile(): AnimeFile = realm.write {
        Storage.createNewAnime(billingManager.isPremium()).also {
            copyToRealm(it)
        }
    }
}
