/*
 * Reports whether both the receive-SMS and send-SMS runtime permissions are granted to the given
 * context, and gives false if either is denied.
 */
package com.caldalin.networks.local.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

fun hasSmsPermission(context: Context): Boolean {
    val receive = context.checkSelfPermission(Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED
    val send = context.checkSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED
    return receive && send
}
