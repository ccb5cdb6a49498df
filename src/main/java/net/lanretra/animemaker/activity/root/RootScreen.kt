/*
 * Builds the app's root screen: a Scaffold whose NavHost shows three WebView tabs, held by
 * RootWebViewsController, and a fourth file-list tab, with a top bar, a bottom tab bar that may
 * carry an ad banner, and a compose button. RootViewModel is made once from the deeplink, Realm,
 * billing manager and renderer. Its uiState decides the visible tabs, the banner, the button, the
 * loading overlay and any uploaded URL to open on Home. WebView events reach the view model
 * through the controller's callback. Activity-result launchers and lifecycle observers tie the
 * screen to the file chooser, the notification permission and resume events.
 */
package net.lanretra.animemaker.activity.root

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.webkit.ValueCallback
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.app.ShareCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.NavHostController
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import io.realm.kotlin.Realm
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import net.lanretra.animemaker.R
import net.lanretra.animemaker.activity.files.FilesScreen
import net.lanretra.animemaker.activity.settings.SettingsActivity
import net.lanretra.animemaker.api.Const
import net.lanretra.animemaker.renderer.CachingRenderer
import net.lanretra.animemaker.service.BillingManager
import net.lanretra.animemaker.theme.AppTheme
import timber.log.Timber
import java.util.UUID

@Composable
fun RootScreen(deeplinkURL: String?, realm: Realm, billingManager: BillingManager, renderer: CachingRenderer) {
    // The factory runs only when the ViewModelStoreOwner has no RootViewModel yet, so later
    // recompositions with other arguments keep the existing instance and its original deeplink,
    // realm, manager and renderer.
    val vm = viewModel<RootViewModel>(
        factory = viewModelFactory {
            initializer { RootViewModel(deeplinkURL, realm, billingManager, renderer) }
        }
    )
    val navController = rememberNavController()
    val uiState by vm.uiState.collectAsState()
    val adRequestID by vm.adRequestID.collectAsState()

    val context = LocalContext.current
    // Holds the WebView's pending file-chooser callback between the chooser opening and the
    // launcher's result; the launcher below clears it after answering so one callback is never
    // answered twice.
    var filePathCallback by remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    // A successful pick with a data URI hands the web page's file callback that file; a cancelled
    // or empty result completes it with null, so the page can open the chooser again.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        val fileUri = if (it.resultCode == Activity.RESULT_OK) it.data?.dataString else null
        filePathCallback?.onReceiveValue(fileUri?.let { uri -> arrayOf(Uri.parse(uri)) })
        filePathCallback = null
    }
    // The client gets the launcher and a setter for filePathCallback. The launcher's result
    // handler above reads and clears that same state.
    val client = remember { RootWebChromeClient(launcher) { filePathCallback = it } }
    // Remembered once, so it takes uiState.deeplinkURL from the first composition only; a later
    // change to that field does not rebuild the controller. Its event callback sends settings
    // requests to SettingsActivity and page loading or loaded events to the view model.
    val webViewsController = remember { RootWebViewsController(context, client, uiState.deeplinkURL) {
        when (it) {
            is RootWebViewClient.Event.ShowSettingScreen -> context.startActivity(Intent(context, SettingsActivity::class.java))
            is RootWebViewClient.Event.OnPageLoaded -> vm.onPageLoaded(context, it.url)
            is RootWebViewClient.Event.OnPageLoading -> vm.onPageLoading(it.loading, it.url)
        }
    } }

    // lifecycle
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    // The permission result is only logged; whether it is granted or not changes nothing on
    // screen.
    val requestPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        Timber.d("isGranted: $isGranted")
    }
    // On API 33 and above, every ON_START checks POST_NOTIFICATIONS and asks again if it is not
    // granted. An observer added to a lifecycle that is already started is sent the missed events
    // up to the current state, so the check also runs right after the first composition.
    val observer = remember {
        LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) ==
                    android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    Timber.d("post notification granted")
                } else {
                    Timber.d("requesting for post notification")
                    requestPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        }
    }
    // Keyed on the lifecycle and the remembered observer, so the observer is moved if the owner's
    // lifecycle changes and removed when RootScreen leaves composition.
    DisposableEffect(lifecycle, observer) {
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    AppTheme(false) {
        Scaffold(
            topBar = {
                // read the back stack so the bar follows tab changes
                navController.currentBackStackEntryAsState().value
                val tab = navController.currentTab()
                TopBar(tab) { webViewsController.shareText(tab) }
            },
            bottomBar = {
                BottomBar(uiState, adRequestID, navController) { webViewsController.loadTop(it) }
            },
            floatingActionButton = {
                FloatingComposeButton(vm, navController)
            },
            content = { padding ->
                MainContent(
                    navController = navController,
                    uiState = uiState,
                    webViewsController = webViewsController,
                    realm = vm.realm,
                    cachingRenderer = vm.renderer,
                    onOpenAnime = { navController.popBackStack() },
                    modifier = Modifier.padding(padding),
                    reloadFiles = vm.reloadFiles,
                    openUrl = { url ->
                        navController.navigate(route(Tab.Home))
                        webViewsController.openURL(Tab.Home, url)
                    }
                )
            }
        )
    }

    // Because a newly added observer is brought up to the current state, vm.onResume also runs
    // once when the screen first appears while the activity is already resumed, not only on later
    // resumes.
    ObserveLifecycleEvent {
        when (it) {
            Lifecycle.Event.ON_RESUME -> vm.onResume()
            else -> {}
        }
    }
    val backStackEntry by navController.currentBackStackEntryAsState()
    // The effect restarts whenever the current entry changes, and onDispose sees the entry
    // captured by the run being ended. For example, going from Home to Notification passes the
    // Home entry. Leaving composition passes the last entry.
    DisposableEffect(backStackEntry) {
        onDispose {
            // screen disposed
            rootScreenOnDispose(vm, backStackEntry)
        }
    }
}

@Composable
private fun ObserveLifecycleEvent(
    onEvent: (Lifecycle.Event) -> Unit = {}
) {
    // The observer is registered once per lifecycle owner, but it always calls the newest onEvent
    // lambda, so recomposition with a new lambda needs no re-registration.
    val currentOnEvent = rememberUpdatedState(onEvent)
    val lifecycleOwner = LocalLifecycleOwner.current

    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            currentOnEvent.value.invoke(event)
        }

        lifecycleOwner.lifecycle.addObserver(observer)

        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
}

@Composable
private fun FloatingComposeButton(vm: RootViewModel, navController: NavHostController) {
    val uiState by vm.uiState.collectAsState()
    // Returning early also skips registering the canvas launcher, so it exists only while the
    // button is visible.
    if (!uiState.isFabVisible) return

    val context = LocalContext.current
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        // canvas screen finished, possibly with the uploaded anime URL
        val publishedURL = result.data?.getStringExtra(Const.EXTRA_UPLOADED_ANIME_URL)
        // The tab is read when the result arrives, not when the button was tapped. publishedURL is
        // null when the result has no data or no such extra.
        vm.onCanvasFinished(navController.currentTab(), publishedURL)
    }
    FloatingActionButton(
        onClick = {
            vm.viewModelScope.launch {
                vm.onFabClick(context, launcher)
            }
        },
        containerColor = MaterialTheme.colorScheme.primary,
        contentColor = MaterialTheme.colorScheme.onPrimary
    ) {
        Icon(Icons.Default.Add, contentDescription = null)
    }
}

@Composable
private fun MainContent(
    navController: NavHostController,
    uiState: RootUIState,
    webViewsController: RootWebViewsController,
    realm: Realm,
    cachingRenderer: CachingRenderer,
    onOpenAnime: () -> Unit,
    modifier: Modifier = Modifier,
    reloadFiles: StateFlow<UUID>,
    openUrl: (String) -> Unit,
) {
    Box(modifier = modifier) {
        // The Home, Notification and Account routes each get that tab's container from the
        // controller; the FileList route shows the Realm-backed list instead.
        NavHost(
            navController = navController,
            startDestination = route(Tab.Home),
            builder = {
                composable(route(Tab.Home)) {
                    WebViewComponent(
                        Tab.Home,
                        webViewsController[Tab.Home],
                        onOpenAnime)
                }
                composable(route(Tab.Notification)) {
                    WebViewComponent(
                        Tab.Notification,
                        webViewsController[Tab.Notification],
                        onOpenAnime)
                }
                composable(route(Tab.Account)) {
                    WebViewComponent(
                        Tab.Account,
                        webViewsController[Tab.Account],
                        onOpenAnime)
                }
                composable(route(Tab.FileList)) {
                    RootScreenFileList(
                        realm = realm,
                        cachingRenderer = cachingRenderer,
                        reloadFiles = reloadFiles,
                        openUrl = openUrl
                    )
                }
            }
        )
    }

    // Drawn over the whole area with zIndex 2 while uiState.loading is true, covering the content.
    if (uiState.loading) {
        Box(modifier = Modifier
            .fillMaxSize()
            .zIndex(2f),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(
                modifier = Modifier.width(64.dp),
                color = MaterialTheme.colorScheme.secondary,
            )
        }
    }
    // Runs again only when uploadedAnimeURL changes, so the same URL set twice in a row does not
    // reopen it; null does nothing. It switches to Home only when another route is showing, then
    // loads the URL in Home's WebView.
    LaunchedEffect(key1 = uiState.uploadedAnimeURL, block = {
        uiState.uploadedAnimeURL?.let { url ->
            if (navController.currentDestination?.route != route(Tab.Home)) {
                navController.navigate(route(Tab.Home))
            }
            webViewsController.openURL(Tab.Home, url)
        }
    })
}

@Composable
private fun WebViewComponent(tab: Tab, webViewContainer: RootWebViewContainer, onDestroy: () -> Unit) {
    val activity = LocalContext.current as? Activity
    // The factory returns the container's own WebView instead of a new one, so its page and
    // history stay with the container across tab switches; update asks the container to load when
    // needed after creation and on recomposition.
    AndroidView(
        factory = { webViewContainer.webView },
        update = { webViewContainer.loadIfNeed() })
    // Back goes first through the WebView's history. When that history is empty, Home finishes the
    // activity and other tabs call onDestroy, which RootScreen wires to popBackStack.
    BackHandler(enabled = true) {
        if (webViewContainer.webView.canGoBack()) {
            webViewContainer.webView.goBack()
        } else if (tab == Tab.Home) {
            activity?.finish()
        } else {
            onDestroy()
        }
    }
}

@Composable
private fun BottomBar(
    uiState: RootUIState,
    adRequestID: UUID,
    navController: NavController,
    loadTop: (Tab) -> Unit
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        if (uiState.isAdBannerVisible) {
            // A new request ID rebuilds AdBanner under a new key, so a fresh AdView is made and
            // the old one is released. The fresh remember starts from a random UUID that differs
            // from the ID, so the first update loads one ad. Later updates with the same ID skip
            // loading.
            key(adRequestID) {
                AdBanner(adRequestID)
            }
        }
        NavigationBar(modifier = Modifier.height(72.dp)) {
            val navBackStackEntry by navController.currentBackStackEntryAsState()
            val currentDestination = navBackStackEntry?.destination
            // A tab is shown selected when its route appears anywhere in the current destination's
            // hierarchy.
            uiState.tabs.forEach { tab ->
                NavigationBarItem(
                    selected = currentDestination?.hierarchy?.any { it.route == route(tab) } == true,
                    onClick = {
                        navController.navigate(route(tab)) {
                            // Tapping the tab already shown calls loadTop for it, and
                            // launchSingleTop keeps a second copy of the route off the stack. Any
                            // other tab pops back to the start destination, saving the popped
                            // state, and restoreState brings back that tab's saved state.
                            if (navController.currentDestination?.route == route(tab)) {
                                loadTop(tab)
                            } else {
                                popUpTo(navController.graph.findStartDestination().id) {
                                    saveState = true
                                }
                            }
                            launchSingleTop = true
                            restoreState = true
                        }
                    },
                    icon = {
                        Icon(tabIcon(tab), contentDescription = null)
                    }
                )
            }
        }
    }
}

@Composable
private fun AdBanner(adRequestID: UUID) {
    val lastLoadedAdRequestID = remember { mutableStateOf(UUID.randomUUID()) }
    AndroidView(
        factory = { context ->
            AdView(context).apply {
                // Uses the system's full display width in dp, not the view's width. For example,
                // 1080 px at density 2.75 is 392.7, which truncates to 392.
                val displayMetrics = Resources.getSystem().displayMetrics
                val adWidth = (displayMetrics.widthPixels / displayMetrics.density).toInt()
                // The ad unit ID comes from a string resource, and the adaptive size is set before
                // any loadAd call in update.
                adUnitId = context.getString(R.string.ad_banner_webview_unit_id)
                setAdSize(
                    AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth)
                )
            }
        },
        modifier = Modifier.fillMaxWidth(),
        // A banner that leaves the screen, or is made again for a new request, is destroyed.
        onRelease = { adView -> adView.destroy() },
        update = { adView ->
            if (adRequestID != lastLoadedAdRequestID.value) {
                lastLoadedAdRequestID.value = adRequestID
                Timber.d("reload ad $adRequestID")
                adView.loadAd(AdRequest.Builder().build())
            }
        }
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TopBar(selectedTab: Tab, shareText: () -> String?) {
    val context = LocalContext.current

    // The share action is left out only on FileList; settings is shown on every tab.
    TopAppBar(
        title = {
            Text(text = label(selectedTab), style = MaterialTheme.typography.titleLarge)
        },
        actions = {
            if (selectedTab != Tab.FileList) {
                ShareButton(shareText, context)
            }
            SettingButton(context)
        }
    )
}

@Composable
private fun SettingButton(context: Context) {
    IconButton(onClick = { context.startActivity(Intent(context, SettingsActivity::class.java)) }) {
        Icon(Icons.Default.Settings, contentDescription = null)
    }
}

/**
 * Nothing opens when shareText returns null.
 */
@Composable
private fun ShareButton(shareText: () -> String?, context: Context) {
    // The page's title and URL are read when tapped, after the page has loaded.
    IconButton(onClick = {
        shareText()?.let { shareText ->
            ShareCompat.IntentBuilder(context)
                .setType("text/plain")
                .setText(shareText)
                .startChooser()
        }
    }) {
        Icon(Icons.Default.Share, contentDescription = null)
    }
}

@Composable
internal fun label(selectedTab: Tab): String {
    // The when has no else branch, so any new Tab constant needs its own label here and its own
    // icon in tabIcon below.
    return when (selectedTab) {
        Tab.Home -> stringResource(R.string.home)
        Tab.Notification -> stringResource(R.string.notifications)
        Tab.FileList -> stringResource(R.string.title_activity_file_list)
        Tab.Account -> stringResource(R.string.my_page)
    }
}

internal fun tabIcon(tab: Tab) =
    when (tab) {
        Tab.Home -> Icons.Default.Home
        Tab.Notification -> Icons.Default.Notifications
        Tab.FileList -> Icons.Default.Folder
        Tab.Account -> Icons.Default.AccountCircle
    }

fun NavController.currentTab(): Tab {
    // Route strings must equal Tab constant names, since valueOf throws IllegalArgumentException
    // for any other string. No current destination gives Home.
    return currentDestination?.route?.let { route -> Tab.valueOf(route) } ?: Tab.Home
}

/**
 * Leaving a tab: the tab switch is handled as TabSwitchDisposable does.
 */
fun rootScreenOnDispose(vm: RootViewModel, entry: NavBackStackEntry?) {
    // The entry is wrapped in a new state object and disposed immediately, so
    // TabSwitchDisposable's dispose runs once for that entry.
    TabSwitchDisposable(vm, mutableStateOf(entry)).dispose()
}

/**
 * The FileList tab: the user's animes, reloaded whenever the reload flow emits; an anime uploaded
 * from the canvas opens on Home.
 */
@Composable
fun RootScreenFileList(
    realm: Realm,
    cachingRenderer: CachingRenderer,
    reloadFiles: StateFlow<UUID>,
    openUrl: (String) -> Unit
) {
    // A null URL from FilesScreen is ignored. A non-null one goes to openUrl, which RootScreen
    // wires to switch to Home and load it there.
    FilesScreen(realm, cachingRenderer, reloadFiles) { uploadedURL -> uploadedURL?.let(openUrl) }
}
