/*
 * Reports whether both the receive-SMS and send-SMS runtime permissions are granted to the given
 * context, and gives false if either is denied.
 *
 * LocalRepository joins the local stores (Room, the settings DataStore, the two encrypted stores
 * and the icon cache) with the device server. It builds the screen's snapshot, syncs the wallet
 * catalogue and the device profile, activates wallets, takes incoming SMS into the inbox, sends
 * cards by hand or automatically, and logs every attempt. Sending needs an activated, unlocked
 * device; anything else is refused with its reason, shown on the message and logged.
 */
package com.caldalin.networks.local.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.SmsManager
import com.caldalin.networks.core.net.describeConnectionError
import com.caldalin.networks.core.net.normalizeBaseUrl
import com.caldalin.networks.core.ui.ThemeMode
import com.caldalin.networks.local.logic.AutoSendDecision
import com.caldalin.networks.local.logic.CategoryPrice
import com.caldalin.networks.local.logic.decideAutoSend
import com.caldalin.networks.local.logic.inactiveReasonText
import com.caldalin.networks.local.logic.leaseExpired
import com.caldalin.networks.local.logic.parseSms
import com.caldalin.networks.local.logic.profileLockReason
import com.caldalin.networks.local.logic.sendersMatch
import com.caldalin.networks.local.logic.smsClockAnchor
import com.caldalin.networks.local.logic.verifyLease
import com.caldalin.networks.stock.formatAmount
import com.caldalin.networks.stock.parseAmount
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

fun hasSmsPermission(context: Context): Boolean {
    val receive = context.checkSelfPermission(Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED
    val send = context.checkSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED
    return receive && send
}

class LocalRepository(context: Context) {
    private val app = context.applicationContext
    internal val db = LocalDatabase.create(app)
    private val settings = SettingsStore(app)
    private val secrets = SecretStore(app)
    private val tokens = TokenStore(app)
    private val icons = WalletIcons(app)
    private val api = DeviceApi()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /** One send at a time, so a card is never reserved twice for two messages at once. */
    private val sendLock = Mutex()

    /** The device session: the stored profile while a device token exists, else null. */
    private val session = MutableStateFlow<DeviceProfile?>(null)
    private val failures = MutableStateFlow<Map<String, String>>(emptyMap())
    private val sendingId = MutableStateFlow<String?>(null)
    private val acceptedIds = MutableStateFlow<Set<String>>(emptySet())
    private val errorChannel = Channel<String>(Channel.BUFFERED)

    /** Errors for the user, each delivered once, kept until someone collects them. */
    val errors: Flow<String> = errorChannel.receiveAsFlow()
    val baseUrl: Flow<String> = settings.baseUrl
    val themeMode: StateFlow<String> = settings.themeMode.stateIn(scope, SharingStarted.Eagerly, ThemeMode.SYSTEM)

    /** Loads the stored session once; a store rebuilt on opening is reported here, once. */
    private val loaded = scope.launch {
        try {
            if (secrets.consumeRebuilt()) errorChannel.trySend("فُقدت جلسة الجهاز، فعّل المحفظة من جديد")
            if (tokens.consumeRebuilt()) errorChannel.trySend("فُقدت رموز المحافظ، فعّلها من جديد")
            if (secrets.deviceToken() != null) session.value = secrets.profile()
        } catch (e: Exception) {
            errorChannel.trySend(describeConnectionError(e))
        }
    }

    val snapshot: StateFlow<LocalSnapshot> = combine(
        combine(db.wallets().observeAll(), db.inbox().observeAll(), db.categories().observeAll(), db.cards().observeAll(), settings.autoSend, ::Quint),
        combine(settings.baseUrl, failures, sendingId, session, ::Quad),
        combine(acceptedIds, settings.latestSmsAt, db.logs().observeLoggedWalletIds(), settings.supportWhatsapp, ::Extra),
    ) { q, d, e ->
        val lock = d.profile?.let { lockReason(it, e.epoch) }
        LocalSnapshot(
            wallets = q.wallets,
            inbox = q.inbox,
            categories = q.categories,
            cards = q.cards,
            autoSend = q.auto,
            baseUrl = d.url,
            failures = d.failures,
            sendingId = d.sending,
            acceptedIds = e.accepted,
            profile = d.profile,
            activated = d.profile != null,
            locked = lock != null,
            lockReason = lock.orEmpty(),
            iconUrls = q.wallets.mapNotNull { w -> icons.uriFor(w.name)?.let { w.id to it } }.toMap(),
            loggedWalletIds = e.logged,
            supportWhatsapp = e.support,
        )
    }.stateIn(scope, SharingStarted.Eagerly, LocalSnapshot())

    fun observeLogs(): Flow<List<SalesLog>> = db.logs().observeAll()

    suspend fun setBaseUrl(url: String) = settings.setBaseUrl(url)
    suspend fun setAutoSend(value: Boolean) = settings.setAutoSend(value)
    suspend fun setTheme(value: String) = settings.setTheme(value)

    /**
     * Why this profile locks sending, or null: a lease that does not verify with the device key,
     * a lease expired on the trusted clock (the newest logged or received SMS moves it forward),
     * then the subscription's own reason.
     */
    private suspend fun lockReason(profile: DeviceProfile, latestSmsAt: Long?): String? {
        val lease = profile.lease
        if (!verifyLease(profile.device.id, lease.issuedAt, lease.expireAt, lease.signature)) return "ترخيص الجهاز غير موثّق"
        val anchor = smsClockAnchor(db.logs().latestLoggedSms(), latestSmsAt)
        if (leaseExpired(lease.expireAt, System.currentTimeMillis(), lease.issuedAt, anchor)) {
            return inactiveReasonText("subscription_expired", lease.expireAt)
        }
        val code = profileLockReason(profile.subscription.inactiveReason, profile.subscription.status) ?: return null
        return inactiveReasonText(code, profile.subscription.expireAt)
    }

    /** Null when a card may be sent now; otherwise why not. */
    private suspend fun sendRefusal(): String? {
        loaded.join()
        val profile = session.value ?: return "الجهاز غير مفعّل، فعّل محفظة أولاً"
        return lockReason(profile, settings.latestSmsAt.first())
    }

    /**
     * Catalogue into the wallets table: listed rows with their server flag and logo; unlisted rows
     * are dropped unless activated. With a device token, the profile then updates the wallets.
     */
    suspend fun refreshProfile() {
        val base = settings.baseUrl.first()
        if (base.isBlank()) error("أدخل عنوان الخادم")
        val items = api.catalog(base)
        val known = db.wallets().listAll().associateBy { it.id }
        for (item in items) {
            val old = known[item.id]
            if (old != null) icons.move(old.name, item.name)
            // A missing logo leaves the wallet without one rather than failing the sync.
            runCatching { api.downloadIcon(base, item.icon) }.getOrNull()?.let { icons.save(item.name, it) }
            db.wallets().upsert(
                old?.copy(name = item.name, icon = item.icon, smsSender = old.smsSender ?: item.smsSender, listed = true, serverActive = item.isActive)
                    ?: WalletEntity(item.id, item.name, item.icon, item.smsSender, null, "", null, serverActive = item.isActive)
            )
        }
        val listed = items.map { it.id }.toSet()
        val kept = known.values.filter { it.id !in listed && it.activated }
        kept.forEach { db.wallets().upsert(it.copy(listed = false)) }
        db.wallets().deleteMissing(listed.toList() + kept.map { it.id })
        loaded.join()
        val token = secrets.deviceToken() ?: return
        val profile = api.profile(base, token)
        secrets.saveProfile(profile)
        applyProfile(profile)
    }

    /** Activates a wallet with its token; the server answers with the device session. */
    suspend fun activateWallet(url: String, walletId: String, token: String) {
        val version = app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: "0.1.0"
        val out = api.activateWallet(normalizeBaseUrl(url), walletId, token.trim(), deviceFingerprint(app), version)
        secrets.saveSession(out.deviceToken, out.profile)
        tokens.put(walletId, out.deviceToken)
        applyProfile(out.profile)
    }

    /** The profile's wallets are the activated ones, with their sender, pattern and flags. */
    private suspend fun applyProfile(profile: DeviceProfile) {
        val rows = db.wallets().listAll()
        for (p in profile.wallets) {
            val old = rows.firstOrNull { sameWalletId(it.id, p.id) }
            db.wallets().upsert(
                WalletEntity(
                    old?.id ?: p.id, old?.name ?: p.name, p.icon ?: old?.icon, p.smsSender, p.parseRegex,
                    p.regexFlags.joinToString(","), p.updatedAt, activated = true, listed = old?.listed ?: false,
                    serverActive = old?.serverActive ?: true, inactiveReason = profile.subscription.inactiveReason,
                    expireAt = profile.lease.expireAt,
                )
            )
        }
        rows.filter { w -> w.activated && profile.wallets.none { sameWalletId(w.id, it.id) } }
            .forEach { db.wallets().upsert(it.copy(activated = false)) }
        profile.supportWhatsapp?.let { settings.setSupportWhatsapp(it) }
        session.value = profile
    }

    /**
     * An incoming SMS: only a sender of an activated wallet counts, and an SMS already stored or
     * logged is not handled again. The body is parsed with the wallet's pattern (an unparsed body
     * is kept without phone and amount); with auto-send on and sending allowed, the decision
     * either sends a card or is logged as a failed attempt.
     */
    suspend fun onSms(sender: String, body: String, receivedAt: Long) {
        val wallet = db.wallets().listActivatedWithSender().firstOrNull { sendersMatch(sender, it.smsSender.orEmpty()) } ?: return
        if (db.logs().countForSms(sender, body, receivedAt) > 0) return
        val parsed = runCatching {
            parseSms(body, wallet.parseRegex.orEmpty(), wallet.regexFlags.split(',').filter { it.isNotBlank() })
        }.getOrNull()
        val message = InboxMessage(
            inboxMessageId(sender, body, receivedAt), wallet.id, body, sender, receivedAt,
            parsed?.phone, parsed?.amount?.let(::formatAmount), null, null,
        )
        if (db.inbox().insertIgnore(message) == -1L) return
        settings.noteLatestSms(receivedAt)
        if (!settings.autoSend.first() || sendRefusal() != null) return
        val prices = db.categories().listAll().map { CategoryPrice(it.id, it.price, db.cards().availableCount(it.id)) }
        when (val decision = decideAutoSend(parsed, prices)) {
            is AutoSendDecision.Send -> {
                db.inbox().setCategory(message.id, decision.categoryId)
                send(message.id, decision.phone)
            }
            else -> log(message, false, message.parsedPhone, null, null, autoSendReason(decision))
        }
    }

    private fun autoSendReason(decision: AutoSendDecision): String = when (decision) {
        AutoSendDecision.Unparsed -> "تعذرت قراءة الرسالة"
        AutoSendDecision.NoMatchingCategory -> "لا توجد فئة بهذا المبلغ"
        AutoSendDecision.NonYemeniPhone -> "الرقم ليس رقم جوال يمنياً"
        else -> "نفدت كروت الفئة"
    }

    fun sendAsync(messageId: String, phone: String?) {
        scope.launch { send(messageId, phone) }
    }

    /**
     * Reserves the oldest available card of the message's category, sends its username and
     * password to the phone by SMS, marks it sold, logs the sale and takes the message out of the
     * inbox. A failure after the reservation gives the card back; every failure is shown on the
     * message and logged.
     */
    private suspend fun send(messageId: String, phone: String?) = sendLock.withLock {
        val message = db.inbox().get(messageId) ?: return@withLock
        val to = phone?.trim()?.takeIf { it.isNotEmpty() } ?: message.displayPhone
        val category = message.selectedCategoryId?.let { db.categories().get(it) }
        sendingId.value = messageId
        failures.update { it - messageId }
        var card: CardEntity? = null
        try {
            sendRefusal()?.let { error(it) }
            if (category == null) error("اختر فئة الكرت")
            if (to.isEmpty()) error("أدخل رقم الهاتف")
            card = db.cards().firstAvailable(category.id)?.takeIf { db.cards().reserve(it.id, messageId) == 1 }
                ?: error("نفدت كروت الفئة")
            @Suppress("DEPRECATION")
            SmsManager.getDefault().sendTextMessage(to, null, cardText(card), null, null)
            db.cards().markSold(card.id)
            log(message, true, to, category.name, card.username, null)
            acceptedIds.update { it + messageId }
            db.inbox().delete(messageId)
        } catch (e: Exception) {
            card?.let { db.cards().unreserve(it.id) }
            val reason = describeConnectionError(e)
            failures.update { it + (messageId to reason) }
            log(message, false, to, category?.name, null, reason)
        } finally {
            sendingId.value = null
        }
    }

    private fun cardText(card: CardEntity): String =
        "اسم المستخدم: ${card.username}" + if (card.password.isBlank()) "" else "\nكلمة المرور: ${card.password}"

    private suspend fun log(message: InboxMessage, success: Boolean, phone: String?, category: String?, username: String?, error: String?) =
        db.logs().insert(
            SalesLog(
                UUID.randomUUID().toString(), message.walletId, message.rawBody, message.originatingAddress,
                message.receivedAt, System.currentTimeMillis(), success, phone, message.parsedAmount, category, username, error,
            )
        )

    suspend fun deleteInbox(messageId: String) = db.inbox().delete(messageId)
    suspend fun setInboxCategory(messageId: String, categoryId: String?) = db.inbox().setCategory(messageId, categoryId)
    suspend fun setInboxPhone(messageId: String, phone: String) = db.inbox().setEditedPhone(messageId, phone)

    /** A blank name or a price that is not a positive amount is refused with its reason. */
    suspend fun addCategory(name: String, price: String) {
        val clean = name.trim()
        if (clean.isEmpty()) error("أدخل اسم الفئة")
        val amount = parseAmount(price) ?: error("السعر غير صالح")
        db.categories().upsert(CategoryEntity(UUID.randomUUID().toString(), clean, formatAmount(amount), System.currentTimeMillis()))
    }

    /** Deletes the categories and all their cards. */
    suspend fun deleteCategories(ids: List<String>) = ids.forEach {
        db.cards().deleteIn(it)
        db.categories().delete(it)
    }

    /**
     * One card per non-blank line: one token, or username and password apart by spaces, tab, comma
     * or colon; more is invalid. A username already stored, or earlier in the same text, is a
     * duplicate. Returns the counts added, duplicate, invalid.
     */
    suspend fun importCards(categoryId: String, text: String): Triple<Int, Int, Int> {
        db.categories().get(categoryId) ?: error("الفئة غير موجودة")
        val seen = db.cards().listUsernames().toHashSet()
        var added = 0
        var duplicate = 0
        var invalid = 0
        val now = System.currentTimeMillis()
        for (line in text.lines().map { it.trim() }.filter { it.isNotEmpty() }) {
            val parts = line.split(CARD_SEPARATORS)
            when {
                parts.size > 2 -> invalid++
                !seen.add(parts[0]) -> duplicate++
                else -> {
                    // Creation times keep the text's order, so cards go out in the order they came.
                    db.cards().insert(CardEntity(UUID.randomUUID().toString(), categoryId, parts[0], parts.getOrElse(1) { "" }, CardEntity.AVAILABLE, null, now + added))
                    added++
                }
            }
        }
        return Triple(added, duplicate, invalid)
    }

    private companion object {
        val CARD_SEPARATORS = Regex("[\\s,:]+")
    }
}
