/*
 * The launcher activity: asks for the SMS permissions while they are missing, and shows the
 * local screen under the Material theme that the stored theme choice picks.
 */
package com.caldalin.networks.local

import android.Manifest
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.caldalin.networks.core.ui.ThemeMode
import com.caldalin.networks.local.data.hasSmsPermission
import com.caldalin.networks.local.ui.LocalScreen

/**
 * viewModels() scopes the view model to this activity, so it outlives rotation, and the one
 * instance feeds both the theme collected below and LocalScreen.
 */
class LocalActivity : ComponentActivity() {
    private val viewModel: LocalViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The request launches only while hasSmsPermission reports the permissions missing. It is
        // registered in onCreate because an activity result launcher must be registered before the
        // activity starts, and its empty callback leaves the outcome unread here.
        if (!hasSmsPermission(this)) {
            registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}
                .launch(arrayOf(Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS))
        }
        setContent {
            val theme by viewModel.themeMode.collectAsStateWithLifecycle()
            // Only DARK and LIGHT force a scheme. SYSTEM, or any other value, follows the device's
            // night setting, so "system" on a phone in night mode gives the dark scheme.
            val dark = when (theme) {
                ThemeMode.DARK -> true
                ThemeMode.LIGHT -> false
                else -> isSystemInDarkTheme()
            }
            MaterialTheme(colorScheme = if (dark) darkColorScheme() else lightColorScheme()) {
                LocalScreen(viewModel)
            }
        }
    }
}
