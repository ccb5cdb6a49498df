/*
 * Defines three composable lambdas that each draw one Material icon with a content description,
 * for use wherever a composable slot is expected.
 */
package net.lanretra.animemaker.activity.root

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * No tint is passed here, so Icon falls back to its default content color.
 */
internal val drawActionIcon: @Composable () -> Unit =
    { Icon(Icons.Filled.Edit, "Draw") }

/**
 * Settings and Share are tinted with the theme's onSurface color.
 */
internal val settingsActionIcon: @Composable () -> Unit =
    { Icon(Icons.Default.Settings, "Settings", tint = MaterialTheme.colorScheme.onSurface) }

internal val shareActionIcon: @Composable () -> Unit =
    { Icon(Icons.Default.Share, "Share", tint = MaterialTheme.colorScheme.onSurface) }
