/*
 * Bundles every named color the courier screens draw with, plus an isDark flag, into one value
 * that the theme swaps between its dark and light sets.
 */
package com.fenlalor.courier.ui

import androidx.compose.ui.graphics.Color

data class CourierPalette(
    val bg: Color,
    val surface: Color,
    val card: Color,
    val cardElevated: Color,
    val cardBorder: Color,
    val goldBorder: Color,
    val textPrimary: Color,
    val textMuted: Color,
    val platinum: Color,
    val emerald: Color,
    val emeraldDark: Color,
    val gold: Color,
    val goldDeep: Color,
    val cyan: Color,
    val rose: Color,
    val violet: Color,
    val isDark: Boolean,
)
