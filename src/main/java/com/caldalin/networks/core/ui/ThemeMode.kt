/*
 * The stored theme choice: system, light or dark, with the Arabic label the settings panel shows.
 */
package com.caldalin.networks.core.ui

object ThemeMode {
    const val SYSTEM = "system"
    const val LIGHT = "light"
    const val DARK = "dark"

    /** The values the settings panel offers, in its order. */
    val values = listOf(SYSTEM, LIGHT, DARK)

    /** Any unknown value reads as [SYSTEM]. */
    fun normalize(value: String): String = value.trim().lowercase().takeIf { it in values } ?: SYSTEM

    /**
     * A stored theme wins; without one, the older dark-mode switch picks dark or light, and with
     * neither the system decides.
     */
    fun fromStored(theme: String?, dark: Boolean?): String = when {
        theme != null -> normalize(theme)
        dark == true -> DARK
        dark == false -> LIGHT
        else -> SYSTEM
    }

    fun label(value: String): String = when (value) {
        LIGHT -> "فاتح"
        DARK -> "داكن"
        else -> "حسب النظام"
    }
}
