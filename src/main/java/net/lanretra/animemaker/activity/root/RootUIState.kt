/*
 * Holds the root screen's state as an immutable value. By default it has four tabs in fixed order,
 * is not loading, shows the banner and floating button, and has no URLs set.
 */
package net.lanretra.animemaker.activity.root

data class RootUIState(
    val tabs: List<Tab> = listOf(Tab.Home, Tab.Notification, Tab.FileList, Tab.Account),
    val loading: Boolean = false,
    val isAdBannerVisible: Boolean = true,
    val isFloatingActionButtonVisible: Boolean = true,
    val loadingURL: String? = null,
    val currentURL: String? = null,
    val deeplinkURL: String? = null,
    val uploadedAnimeURL: String? = null
) {
    // The FAB is shown only while on the app's own site
    val isFabVisible get() = if (currentURL != null) {
        currentURL.startsWith("https://anime.example")
    } else {
        loadingURL?.startsWith("https://anime.example") ?: false
    }
}
