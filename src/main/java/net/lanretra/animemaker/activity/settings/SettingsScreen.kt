/*
 * Builds the Compose settings screen from values and callbacks passed in by the caller, so this
 * code holds no state of its own. SettingsScreen wraps everything in AppTheme and a Scaffold and
 * forwards each argument to SettingsScreenContent. The section composables each draw a card or a
 * line of text, and report taps back through the lambdas they receive. SubscriptionStatus picks
 * what to show from the subscription variant: a spinner, product details with offers, a premium
 * banner, or an error banner. The previews at the end render the screen with fixed sample states
 * so each variant can be checked in the IDE.
 */
package net.lanretra.animemaker.activity.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import net.lanretra.animemaker.R
import net.lanretra.animemaker.theme.AppTheme

/**
 * Every callback defaults to a no-op, so a caller, like the previews below, only has to supply
 * version, isPurchasing and subscriptionStatus. The screen shows new state only when the caller
 * recomposes it with new arguments.
 */
@Composable
fun SettingsScreen(
    isDebugEnabled: Boolean = false,
    version: String,
    isPurchasing: Boolean,
    isUseSurfaceCanvasV2: Boolean = false,
    subscriptionStatus: SubscriptionStatus,
    onRegisterButtonTap: (SubscriptionOffer) -> Unit = {},
    onManageSubscriptionButtonTap: () -> Unit = {},
    onDebugButtonTap: () -> Unit = {},
    onEmailButtonTap: () -> Unit = {},
    onTwitterButtonTap: () -> Unit = {},
    onExportButtonTap: () -> Unit = {},
    onImportButtonTap: () -> Unit = {},
    onUseSurfaceCanvasV2Toggle: (Boolean) -> Unit = {},
) {
    // AppTheme sits outside the Scaffold, so the MaterialTheme colors and typography read by the
    // sections come from the app theme rather than the Material defaults.
    AppTheme {
        Scaffold(
            topBar = {
            },
            content = { innerPadding ->
                SettingsScreenContent(
                    innerPadding = innerPadding,
                    isPurchasing = isPurchasing,
                    subscriptionStatus = subscriptionStatus,
                    onRegisterButtonTap = onRegisterButtonTap,
                    onManageSubscriptionButtonTap = onManageSubscriptionButtonTap,
                    onEmailButtonTap = onEmailButtonTap,
                    onTwitterButtonTap = onTwitterButtonTap,
                    onExportButtonTap = onExportButtonTap,
                    onImportButtonTap = onImportButtonTap,
                    isUseSurfaceCanvasV2 = isUseSurfaceCanvasV2,
                    onUseSurfaceCanvasV2Toggle = onUseSurfaceCanvasV2Toggle,
                    version = version,
                    isDebugEnabled = isDebugEnabled,
                    onDebugButtonTap = onDebugButtonTap,
                )
            }
        )
    }
}

/**
 * The manage-subscription button is drawn under the status block for every status, including
 * loading and failure, so the caller's handler must cope with being tapped before any product has
 * loaded.
 */
@Composable
internal fun SubscriptionSection(
    subscriptionStatus: SubscriptionStatus,
    onRegisterButtonTap: (SubscriptionOffer) -> Unit,
    onManageSubscriptionButtonTap: () -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text(
                stringResource(R.string.subscription),
                style = MaterialTheme.typography.titleLarge
            )
            Column(Modifier.padding(vertical = 16.dp)) {
                SubscriptionStatus(subscriptionStatus, onRegisterButtonTap)
            }
            Text(stringResource(R.string.subscription_note),
                style = MaterialTheme.typography.bodyMedium)
            OutlinedButton(onClick = onManageSubscriptionButtonTap) {
                Text(stringResource(R.string.settings_manage_subscription))
            }
        }
    }
}

@Composable
private fun SubscriptionStatus(
    status: SubscriptionStatus,
    onRegisterButtonTap: (SubscriptionOffer) -> Unit,
) {
    // Idle and Loading share the spinner, so no offers can be tapped until the status becomes
    // Success.
    when (status) {
        is SubscriptionStatus.Idle,
        SubscriptionStatus.Loading -> {
            CircularProgressIndicator()
        }
        is SubscriptionStatus.Success -> {
            Text(status.product.title,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyLarge)
            Text(status.product.description,
                style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(16.dp))
            // A premium user sees only the highlighted banner in tertiary colors; the offer list
            // is drawn only when isPremium is false.
            if(status.isPremium) {
                Text(text = stringResource(R.string.subscribing),
                    modifier = Modifier.background(MaterialTheme.colorScheme.tertiaryContainer).padding(8.dp).fillMaxWidth(),
                    color = MaterialTheme.colorScheme.tertiary,
                    fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyLarge)
            } else {
                Column(Modifier) {
                    // Each offer's button lambda captures its own offer. In the not-registered
                    // preview, tapping the second button calls onRegisterButtonTap with
                    // SubscriptionOffer("1 month", "bbb"). An empty offers list draws nothing
                    // below the product description.
                    status.offers.forEach { offer ->
                        Column(Modifier) {
                            Text(offer.description,
                                style = MaterialTheme.typography.bodyLarge)
                            Button(onClick = { onRegisterButtonTap.invoke(offer) }) {
                            }
                        }
                    }
                }
            }
        }
        is SubscriptionStatus.Failure -> {
            // The text falls back to "error" when the Failure carries no throwable or the
            // throwable has no localized message.
            val e = status.error?.localizedMessage ?: "error"
            Text(e,
                modifier = Modifier.background(MaterialTheme.colorScheme.errorContainer).padding(8.dp).fillMaxWidth(),
                color = MaterialTheme.colorScheme.error,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge)
        }
    }
}

/**
 * The version string is shown exactly as given, so any prefix such as "v" has to come from the
 * caller.
 */
@Composable
internal fun VersionsSection(version: String) {
    Text(version, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.labelSmall)
}

@Composable
internal fun DebugSection(onDebugButtonTap: () -> Unit) {
    TextButton(onClick = onDebugButtonTap) {
        Text(stringResource(R.string.settings_debug))
    }
}

@Composable
internal fun AnimeDataSection(
    onExportButtonTap: () -> Unit,
    onImportButtonTap: () -> Unit
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text(stringResource(R.string.anime_data),
                style = MaterialTheme.typography.titleLarge)
            TextButton(onClick = onExportButtonTap) {
                Text(stringResource(R.string.settings_export))
            }
            TextButton(onClick = onImportButtonTap) {
                Text(stringResource(R.string.settings_import))
            }
        }
    }
}

/**
 * The checkbox is controlled: it shows isUseSurfaceCanvasV2 and hands the requested new value to
 * onUseSurfaceCanvasV2Toggle. It only changes once the caller passes the updated flag back in.
 * With the default no-op lambda, tapping it leaves the box unchanged.
 */
@Composable
internal fun ExperimentalSection(
    isUseSurfaceCanvasV2: Boolean,
    onUseSurfaceCanvasV2Toggle: (Boolean) -> Unit = {},
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text(stringResource(R.string.experimental),
                style = MaterialTheme.typography.titleLarge)
            Row(Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Checkbox(checked = isUseSurfaceCanvasV2, onCheckedChange = onUseSurfaceCanvasV2Toggle)
                Text(text = stringResource(R.string.use_rendering_logic_v2))
            }

        }
    }
}

/**
 * Both buttons only forward taps; opening email or the Twitter page is up to the caller's lambdas.
 */
@Composable
internal fun SupportSection(
    onEmailButtonTap: () -> Unit,
    onTwitterButtonTap: () -> Unit
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text(stringResource(R.string.support),
                style = MaterialTheme.typography.titleLarge)
            TextButton(onClick = onEmailButtonTap) {
                Text(stringResource(R.string.settings_email))
            }
            TextButton(onClick = onTwitterButtonTap) {
                Text(stringResource(R.string.settings_twitter))
            }
        }
    }
}

/**
 * Each preview uses a white background and the same version string, so the differences between
 * them come from the subscription state alone.
 */
@Preview(showBackground = true, backgroundColor = 0xFFFFFFFF)
@Composable
fun PreviewLoading() {
    SettingsScreen(
        version = "v1.2.3",
        isPurchasing = false,
        subscriptionStatus = SubscriptionStatus.Loading,
    )
}

@Preview(showBackground = true, backgroundColor = 0xFFFFFFFF)
@Composable
fun PreviewNotRegistered() {
    SettingsScreen(
        version = "v1.2.3",
        isPurchasing = false,
        subscriptionStatus = dummySuccess(false),
    )
}

@Preview(showBackground = true, backgroundColor = 0xFFFFFFFF)
@Composable
fun PreviewRegistered() {
    SettingsScreen(
        version = "v1.2.3",
        isPurchasing = false,
        subscriptionStatus = dummySuccess(true),
    )
}

@Preview(showBackground = true, backgroundColor = 0xFFFFFFFF)
@Composable
fun PreviewPurchasing() {
    // The only difference from PreviewNotRegistered is isPurchasing = true. That flag is passed
    // through to SettingsScreenContent.
    SettingsScreen(
        version = "v1.2.3",
        isPurchasing = true,
        subscriptionStatus = dummySuccess(false),
    )
}

@Preview(showBackground = true, backgroundColor = 0xFFFFFFFF)
@Composable
fun PreviewError() {
    // This preview turns isDebugEnabled on, and passes a Failure whose throwable carries a
    // message, so the error banner shows that message instead of the "error" fallback.
    SettingsScreen(
        isDebugEnabled = true,
        version = "v1.2.3",
        isPurchasing = false,
        subscriptionStatus = SubscriptionStatus.Failure(Throwable("Error!Error!Error!Error!Error!")),
    )
}

/**
 * Sample Success state for the previews. trimMargin strips each line's leading whitespace up to
 * and including the "|", so the description becomes three flush-left lines. isPremium chooses
 * between the banner and the two sample offers.
 */
private fun dummySuccess(isPremium: Boolean) = SubscriptionStatus.Success(
    isPremium = isPremium,
    product = ProductDetailValue(
        title = "プレミアム会員",
        description = """広告が非表示になります
                |広告が非表示になります
                |広告が非表示になります""".trimMargin()
    ),
    offers = listOf(
        SubscriptionOffer("1 week", "aaa"),
        SubscriptionOffer("1 month", "bbb"),
    )
)
