/*
 * Defines a dark and a light palette and a theme composable that picks one by isDark. It maps the
 * chosen palette onto a Material 3 color scheme and exposes the full palette to content.
 */
package com.fenlalor.courier.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

val DarkCourierPalette = CourierPalette(
    bg = Color(0xFF070B14), surface = Color(0xFF0D1424), card = Color(0xFF111A2E),
    cardElevated = Color(0xFF16223A), cardBorder = Color(0x26CBD5E1), goldBorder = Color(0x66E8C670),
    textPrimary = Color(0xFFF8FAFC), textMuted = Color(0xFF94A3B8), platinum = Color(0xFFE2E8F0),
    emerald = Color(0xFF10B981), emeraldDark = Color(0xFF047857), gold = Color(0xFFE8C670),
    goldDeep = Color(0xFFC59B38), cyan = Color(0xFF38BDF8), rose = Color(0xFFFB7185),
    violet = Color(0xFFA78BFA),
    isDark = true,
)

/**
 * Light set, chosen when isDark is false; emeraldDark holds the same value as in the dark set.
 */
val LightCourierPalette = CourierPalette(
    bg = Color(0xFFF4F6FA), surface = Color(0xFFFFFFFF), card = Color(0xFFFFFFFF),
    cardElevated = Color(0xFFF8FAFC), cardBorder = Color(0x1F0F172A), goldBorder = Color(0x73B8860B),
    textPrimary = Color(0xFF0B1220), textMuted = Color(0xFF475569), platinum = Color(0xFF334155),
    emerald = Color(0xFF059669), emeraldDark = Color(0xFF047857), gold = Color(0xFFB8860B),
    goldDeep = Color(0xFF926906), cyan = Color(0xFF0284C7), rose = Color(0xFFE11D48),
    violet = Color(0xFF7C3AED),
    isDark = false,
)

/**
 * Composables that read this with no theme provider above them get DarkCourierPalette. Being
 * static, a change in the provided value recomposes the whole provided subtree.
 */
val LocalCourierPalette = staticCompositionLocalOf { DarkCourierPalette }

@Composable
fun FenlalorCourierTheme(isDark: Boolean, content: @Composable () -> Unit) {
    val p = if (isDark) DarkCourierPalette else LightCourierPalette
    // Primary and secondary swap with mode: gold leads in dark and emerald in light. Surface is
    // mapped from card rather than surface, so Material components draw on the card color.
    val scheme = if (isDark) darkColorScheme(
        primary = p.gold, onPrimary = Color(0xFF070B14), secondary = p.emerald, onSecondary = Color.White,
        tertiary = p.cyan, background = p.bg, onBackground = p.textPrimary, surface = p.card, onSurface = p.textPrimary,
    ) else lightColorScheme(
        primary = p.emerald, onPrimary = Color.White, secondary = p.gold, onSecondary = Color.White,
        tertiary = p.cyan, background = p.bg, onBackground = p.textPrimary, surface = p.card, onSurface = p.textPrimary,
    )
    // Forces right-to-left layout whatever the device locale. It also provides p, so content can
    // read colors the Material scheme lacks, such as rose or violet.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl, LocalCourierPalette provides p) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}
