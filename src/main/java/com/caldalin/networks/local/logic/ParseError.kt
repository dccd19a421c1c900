/*
 * Exception that carries a code string and uses it as its message.
 */
package com.caldalin.networks.local.logic

class ParseError(val code: String) : Exception(code)
