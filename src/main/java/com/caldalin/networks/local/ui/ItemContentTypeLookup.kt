/*
 * Adapts an item content-type function to look up items by index.
 */
package com.caldalin.networks.local.ui

private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
