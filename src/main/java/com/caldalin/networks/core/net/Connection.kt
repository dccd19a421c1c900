/*
 * Turns a typed server address into the base URL the clients append paths to, and any failure of
 * a server call into one Arabic line for the user.
 */
package com.caldalin.networks.core.net

import java.net.ConnectException
import java.net.MalformedURLException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.serialization.SerializationException

/**
 * Trims spaces and trailing slashes and adds "http://" when no scheme is given, so
 * " 10.0.0.2:8080/ " becomes "http://10.0.0.2:8080"; a blank input stays empty.
 */
fun normalizeBaseUrl(raw: String): String {
    val url = raw.trim().trimEnd('/')
    if (url.isEmpty() || url.contains("://")) return url
    return "http://$url"
}

/** Arabic reason for a failed server call; errors of other kinds keep their own message. */
fun describeConnectionError(e: Throwable): String = when (e) {
    is HttpStatusException -> "رفض الخادم الطلب (${e.status})" + if (e.reason.isBlank()) "" else ": ${e.reason}"
    is UnknownHostException -> "تعذر العثور على الخادم"
    is ConnectException, is NoRouteToHostException -> "تعذر الاتصال بالخادم"
    is SocketTimeoutException -> "انتهت مهلة الاتصال بالخادم"
    is MalformedURLException -> "عنوان الخادم غير صالح"
    is SerializationException -> "رد غير مفهوم من الخادم"
    else -> e.message ?: "حدث خطأ غير متوقع"
}
