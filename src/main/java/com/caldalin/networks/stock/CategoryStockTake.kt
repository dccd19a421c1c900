/*
 * A category together with the cards taken out of it before it was deleted.
 */
package com.caldalin.networks.stock

data class CategoryStockTake(val category: StockCategory, val taken: List<StockCard>)
