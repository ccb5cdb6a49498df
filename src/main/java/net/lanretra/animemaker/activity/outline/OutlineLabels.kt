/*
 * Small composables that give the outline screen its texts and its settings icon from string
 * resources, so callers pass no strings of their own. Each renders a single Text, except the
 * settings icon, whose string serves only as its accessibility description.
 */
package net.lanretra.animemaker.activity.outline

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.lanretra.animemaker.R

// The texts and icons of the outline screen.

@Composable
fun OutlineTitle() = Text(stringResource(R.string.outline))

@Composable
fun OutlineJumpLabel() = Text(stringResource(R.string.outline_jump))

/**
 * The icon shows no text; screen readers announce the contentDescription.
 */
@Composable
fun OutlineSettingIcon() = Icon(Icons.Default.Settings, contentDescription = stringResource(R.string.outline_setting))

@Composable
fun OutlineCanvasTabLabel() = Text(stringResource(R.string.outline_canvas_tab))

@Composable
fun OutlineBackgroundTabLabel() = Text(stringResource(R.string.outline_background_tab))

@Composable
fun OutlineCopyLabel() = Text(stringResource(R.string.outline_copy))

/**
 * The add and cancel labels use shared strings rather than outline-specific ones.
 */
@Composable
fun OutlineAddLabel() = Text(stringResource(R.string.add))

@Composable
fun OutlineCancelLabel() = Text(stringResource(R.string.button_cancel))

@Composable
fun OutlineRemoveLabel() = Text(stringResource(R.string.outline_remove))

@Composable
fun OutlineRemoveConfirmText() = Text(stringResource(R.string.outline_confirm_remove_dialog_msg))
