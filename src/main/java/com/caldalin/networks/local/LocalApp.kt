/*
 * The application: holds the one LocalRepository of the process, created on first use by the
 * view model or the SMS receiver.
 */
package com.caldalin.networks.local

import android.app.Application
import com.caldalin.networks.local.data.LocalRepository

class LocalApp : Application() {
    val repository: LocalRepository by lazy { LocalRepository(this) }
}
