/*
 * A reply whose HTTP status is not 2xx: the status and the reason the server gave.
 */
package com.caldalin.networks.core.net

import java.io.IOException

class HttpStatusException(val status: Int, val reason: String) : IOException("HTTP $status: $reason")
