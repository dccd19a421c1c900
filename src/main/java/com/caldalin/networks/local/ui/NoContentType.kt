/*
 * A content-type function that returns null for every item it gets.
 */
package com.caldalin.networks.local.ui

private object NoContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
