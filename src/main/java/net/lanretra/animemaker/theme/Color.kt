/*
 * Holds the Material 3 color roles for a light and a dark scheme as top-level constants, plus a
 * seed color. Each value is an ARGB literal, and every one here has full alpha. In both schemes
 * the primary, secondary and tertiary groups repeat the same four values, so those roles look
 * alike. The schemes mirror each other: light inversePrimary equals dark primary, and dark
 * inversePrimary equals light primary.
 */
package net.lanretra.animemaker.theme

import androidx.compose.ui.graphics.Color

/**
 * Light surfaceTint reuses this value, so tinted surfaces follow primary.
 */
val md_theme_light_primary = Color(0xFF1F54D1)
val md_theme_light_onPrimary = Color(0xFFFFFFFF)
val md_theme_light_primaryContainer = Color(0xFFDBE1FF)
val md_theme_light_onPrimaryContainer = Color(0xFF00174D)
val md_theme_light_secondary = Color(0xFF1F54D1)
val md_theme_light_onSecondary = Color(0xFFFFFFFF)
val md_theme_light_secondaryContainer = Color(0xFFDBE1FF)
val md_theme_light_onSecondaryContainer = Color(0xFF00174D)
val md_theme_light_tertiary = Color(0xFF1F54D1)
val md_theme_light_onTertiary = Color(0xFFFFFFFF)
val md_theme_light_tertiaryContainer = Color(0xFFDBE1FF)
val md_theme_light_onTertiaryContainer = Color(0xFF00174D)
val md_theme_light_error = Color(0xFFBA1A1A)
val md_theme_light_errorContainer = Color(0xFFFFDAD6)
val md_theme_light_onError = Color(0xFFFFFFFF)
val md_theme_light_onErrorContainer = Color(0xFF410002)
/**
 * Background and surface share one value, as do onBackground and onSurface; the dark scheme pairs
 * them the same way.
 */
val md_theme_light_background = Color(0xFFFEFBFF)
val md_theme_light_onBackground = Color(0xFF1B1B1F)
val md_theme_light_surface = Color(0xFFFEFBFF)
val md_theme_light_onSurface = Color(0xFF1B1B1F)
val md_theme_light_surfaceVariant = Color(0xFFE2E1EC)
val md_theme_light_onSurfaceVariant = Color(0xFF45464F)
val md_theme_light_outline = Color(0xFF767680)
val md_theme_light_inverseOnSurface = Color(0xFFF2F0F4)
val md_theme_light_inverseSurface = Color(0xFF303034)
val md_theme_light_inversePrimary = Color(0xFFB5C4FF)
/**
 * Shadow and scrim are both opaque black in each scheme.
 */
val md_theme_light_shadow = Color(0xFF000000)
val md_theme_light_surfaceTint = Color(0xFF1F54D1)
val md_theme_light_outlineVariant = Color(0xFFC6C6D0)
val md_theme_light_scrim = Color(0xFF000000)

val md_theme_dark_primary = Color(0xFFB5C4FF)
val md_theme_dark_onPrimary = Color(0xFF00297A)
val md_theme_dark_primaryContainer = Color(0xFF003DAB)
val md_theme_dark_onPrimaryContainer = Color(0xFFDBE1FF)
val md_theme_dark_secondary = Color(0xFFB5C4FF)
val md_theme_dark_onSecondary = Color(0xFF00297A)
val md_theme_dark_secondaryContainer = Color(0xFF003DAB)
val md_theme_dark_onSecondaryContainer = Color(0xFFDBE1FF)
val md_theme_dark_tertiary = Color(0xFFB5C4FF)
val md_theme_dark_onTertiary = Color(0xFF00297A)
val md_theme_dark_tertiaryContainer = Color(0xFF003DAB)
val md_theme_dark_onTertiaryContainer = Color(0xFFDBE1FF)
val md_theme_dark_error = Color(0xFFFFB4AB)
val md_theme_dark_errorContainer = Color(0xFF93000A)
val md_theme_dark_onError = Color(0xFF690005)
val md_theme_dark_onErrorContainer = Color(0xFFFFDAD6)
val md_theme_dark_background = Color(0xFF1B1B1F)
val md_theme_dark_onBackground = Color(0xFFE4E2E6)
val md_theme_dark_surface = Color(0xFF1B1B1F)
val md_theme_dark_onSurface = Color(0xFFE4E2E6)
val md_theme_dark_surfaceVariant = Color(0xFF45464F)
val md_theme_dark_onSurfaceVariant = Color(0xFFC6C6D0)
val md_theme_dark_outline = Color(0xFF8F909A)
/**
 * Dark inverseOnSurface reuses the dark background value.
 */
val md_theme_dark_inverseOnSurface = Color(0xFF1B1B1F)
val md_theme_dark_inverseSurface = Color(0xFFE4E2E6)
val md_theme_dark_inversePrimary = Color(0xFF1F54D1)
val md_theme_dark_shadow = Color(0xFF000000)
val md_theme_dark_surfaceTint = Color(0xFFB5C4FF)
/**
 * Dark outlineVariant reuses the dark surfaceVariant value.
 */
val md_theme_dark_outlineVariant = Color(0xFF45464F)
val md_theme_dark_scrim = Color(0xFF000000)

/**
 * Its value matches none of the role colors above.
 */
val seed = Color(0xFF4F7BF8)
