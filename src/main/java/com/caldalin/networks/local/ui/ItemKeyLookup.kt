/*
 * Turns an item key function into one that looks items up by index.
 */
package com.caldalin.networks.local.ui

private class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
