/*
 * Receives SMS_RECEIVED broadcasts: the parts of each sender's message are joined in order and
 * handed with the sender and the message time to the repository, off the main thread, while
 * goAsync keeps the broadcast open.
 */
package com.caldalin.networks.local

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        val bySender = Telephony.Sms.Intents.getMessagesFromIntent(intent).orEmpty().filterNotNull()
            .groupBy { it.originatingAddress.orEmpty() }
        if (bySender.isEmpty()) return
        val repository = (context.applicationContext as LocalApp).repository
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                for ((sender, parts) in bySender) {
                    repository.onSms(sender, parts.joinToString("") { it.messageBody.orEmpty() }, parts.first().timestampMillis)
                }
            } finally {
                pending.finish()
            }
        }
    }
}
