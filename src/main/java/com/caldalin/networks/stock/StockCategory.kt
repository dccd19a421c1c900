/*
 * A stock category as the stock code sees it: id, name and face price text.
 */
package com.caldalin.networks.stock

data class StockCategory(val id: String, val name: String, val price: String)
