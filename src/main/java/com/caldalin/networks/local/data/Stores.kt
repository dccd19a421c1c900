package com.caldalin.networks.local.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/** DataStore for non-secret local settings. `internal` so only code in this
 *  module touches the raw instance. */
internal val Context.localSettingsStore by preferencesDataStore(name = "t4l_local_settings")
