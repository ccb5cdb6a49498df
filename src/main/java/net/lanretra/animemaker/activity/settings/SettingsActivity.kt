/*
 * Runs the settings screen: builds a SettingsViewModel from the realm and billing manager, renders
 * its state flows through the SettingsScreen composable, and sends each tap back to the view
 * model. The view model requests navigation, export and import pickers and message dialogs through
 * LiveData events. This activity turns those into startActivity calls, result launches or dialogs.
 * Export results go straight back to the view model, while import results first pass through a
 * confirmation dialog. The onCreate and onResume hooks are relayed to the view model.
 */
package net.lanretra.animemaker.activity.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.lifecycle.ViewModelProvider
import net.lanretra.animemaker.R
import net.lanretra.animemaker.activity.billingManager
import net.lanretra.animemaker.activity.getRealm

class SettingsActivity : ComponentActivity() {

    /**
     * Registered as a property initializer, so the launcher exists before the activity is started,
     * as the result API requires; the raw ActivityResult, including a cancelled one, is passed to
     * exportAnimeData.
     */
    private val exportActivityResult = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()) {
        viewModel.exportAnimeData(this, it)
    }
    /**
     * Unlike export, the picked result is not applied at once but held until the user confirms.
     */
    private val importActivityResult = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()) {
        showImportConfirmDialog(it)
    }

    // Returns the instance already stored by the factory-backed delegate in onCreate
    private val viewModel: SettingsViewModel
        get() = ViewModelProvider(this)[SettingsViewModel::class.java]

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This local delegate shadows the viewModel property for the rest of onCreate, so the
        // composable and observers below use it directly.
        val viewModel: SettingsViewModel by viewModels {
            SettingsViewModel.ViewModelFactory(
                getRealm(),
                billingManager()
            )
        }
        setContent {
            val debug = viewModel.enableDebugButton.collectAsState()
            val version = viewModel.version.collectAsState()
            val purchasing = viewModel.purchasingProgressBar.collectAsState()
            val subscriptionStatus = viewModel.subscriptionStatus.collectAsState()
            val useSurfaceCanvasV2 = viewModel.useSurfaceCanvasV2.collectAsState()
            // remember keeps one lambda instance across recompositions so SettingsScreen receives
            // stable callbacks; this refers to the activity, not the lambda.
            val onSubscribeButtonDidTap: (SubscriptionOffer) -> Unit = remember {{
                viewModel.onSubscribeButtonDidTap(this, it.token)
            }}
            val onSubscriptionsPageButtonDidTap = remember {{ openStoreSubscriptionsPage() }}
            val onDebugButtonDidTap: () -> Unit = remember {{
                viewModel.onDebugButtonTap(this)
            }}
            val onEmailButtonDidTap: () -> Unit = remember{{
                viewModel.onEmailButtonTap(this)
            }}
            val onTwitterButtonDidTap: () -> Unit = remember {{
                viewModel.onTwitterButtonTap()
            }}
            val onExportButtonTap: () -> Unit = remember {{
                viewModel.onExportButtonTap()
            }}
            val onImportButtonTap: () -> Unit = remember {{
                viewModel.onImportButtonTap()
            }}
            val setUseSurfaceCanvasV2: (Boolean) -> Unit = remember {{
                viewModel.setUseSurfaceCanvasV2(this, it)
            }}
            SettingsScreen(
                isDebugEnabled = debug.value,
                version = version.value,
                isPurchasing = purchasing.value,
                isUseSurfaceCanvasV2 = useSurfaceCanvasV2.value,
                subscriptionStatus = subscriptionStatus.value,
                onSubscribeButtonDidTap,
                onSubscriptionsPageButtonDidTap,
                onDebugButtonTap = onDebugButtonDidTap,
                onEmailButtonTap = onEmailButtonDidTap,
                onTwitterButtonTap = onTwitterButtonDidTap,
                onExportButtonTap = onExportButtonTap,
                onImportButtonTap = onImportButtonTap,
                onUseSurfaceCanvasV2Toggle = setUseSurfaceCanvasV2
            )
        }
        // Observers are bound to the activity lifecycle, so events are delivered only while it is
        // at least started.
        viewModel.startActivity.observe(this) {
            startActivity(it)
        }
        viewModel.startExportActivity.observe(this) {
            exportActivityResult.launch(it)
        }
        viewModel.startImportActivity.observe(this) {
            importActivityResult.launch(it)
        }
        viewModel.showMessageDialog.observe(this) {
            showMessageDialog(it)
        }
        viewModel.onCreate(this)
    }

    override fun onResume() {
        super.onResume()
        // Relays each resume, including returns from activities launched from this screen, to the
        // view model through the property getter.
        viewModel.onResume(this)
    }

    private fun showMessageDialog(msg: String) {
        AlertDialog.Builder(this)
            .setMessage(msg)
            .create()
            .show()
    }

    /**
     * Cancel closes the dialog and drops the result; only OK hands it to importAnimeData.
     */
    private fun showImportConfirmDialog(result: ActivityResult) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.import_confirm_title))
            .setMessage(getString(R.string.import_confirm_msg))
            .setPositiveButton(android.R.string.ok) { _, _ ->
                viewModel.importAnimeData(this, result)
                // The toast is shown right after importAnimeData returns, in the same click
                // handler.
                Toast.makeText(this, getString(R.string.import_confirm_finish),
                    Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(android.R.string.cancel) { _, _ -> }
            .create()
            .show()
    }

    /**
     * Opens the store's subscription management page through an ACTION_VIEW intent, letting the
     * system choose which app handles it.
     */
    internal fun openStoreSubscriptionsPage() {
        val url = "https://play.google.com/store/account/subscriptions"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
    }
}
