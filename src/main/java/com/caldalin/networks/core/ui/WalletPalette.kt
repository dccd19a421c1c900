package com.caldalin.networks.core.ui

import androidx.compose.ui.graphics.Color

/** ألوان التدرّج لبطاقة المحفظة. */
data class WalletPalette(
    val deep: Color,
    val mid: Color,
    val accent: Color,
    val glow: Color,
    val onCard: Color,
    val onMuted: Color,
)
