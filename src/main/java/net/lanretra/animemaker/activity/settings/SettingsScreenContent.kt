/*
 * Lays out the settings screen as a scrolling column of sections, giving each section only the
 * state and callbacks it uses. Apart from the scroll position it holds no state: the caller
 * supplies every value and handles every tap.
 */
package net.lanretra.animemaker.activity.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The settings sections, top to bottom; a purchase in progress shows a progress bar above them.
 */
@Composable
fun SettingsScreenContent(
    innerPadding: PaddingValues,
    isPurchasing: Boolean,
    subscriptionStatus: SubscriptionStatus,
    onRegisterButtonTap: (SubscriptionOffer) -> Unit,
    onManageSubscriptionButtonTap: () -> Unit,
    onEmailButtonTap: () -> Unit,
    onTwitterButtonTap: () -> Unit,
    onExportButtonTap: () -> Unit,
    onImportButtonTap: () -> Unit,
    isUseSurfaceCanvasV2: Boolean,
    onUseSurfaceCanvasV2Toggle: (Boolean) -> Unit,
    version: String,
    isDebugEnabled: Boolean,
    onDebugButtonTap: () -> Unit,
) {
    // The padding is applied before verticalScroll, so the scaffold's insets and the 16 dp margin
    // stay fixed while the sections scroll inside them, 16 dp apart.
    Column(
        modifier = Modifier
            .padding(innerPadding)
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Shown above the subscription section while a purchase runs. Nothing here disables the
        // sections below it.
        if (isPurchasing) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        SubscriptionSection(subscriptionStatus, onRegisterButtonTap, onManageSubscriptionButtonTap)
        AnimeDataSection(onExportButtonTap, onImportButtonTap)
        ExperimentalSection(isUseSurfaceCanvasV2, onUseSurfaceCanvasV2Toggle)
        SupportSection(onEmailButtonTap, onTwitterButtonTap)
        VersionsSection(version)
        // The debug section appears only when the caller enables it.
        if (isDebugEnabled) {
            DebugSection(onDebugButtonTap)
        }
    }
}
