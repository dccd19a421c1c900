/*
 * Works as a repository extension in two passes over the same ids: first it records each stored
 * category with its available cards, then it deletes cards and categories.
 */
package com.caldalin.networks.local.data

import com.caldalin.networks.stock.CategoryStockTake

/**
 * Collects the available cards of each existing category, then deletes those categories and their cards locally.
 */
internal suspend fun LocalRepository.takeAvailableThenDeleteCategories(categoryIds: List<String>): List<CategoryStockTake> {
    val takes = mutableListOf<CategoryStockTake>()
    for (catId in categoryIds) {
        // Unknown ids produce no entry, but they are still passed to the delete calls below.
        val entity = db.categories().get(catId) ?: continue
        val category = entity.toStock()
        val taken = db.cards().listAvailableIn(catId).map { it.toStock() }
        takes.add(CategoryStockTake(category, taken))
    }
    for (catId in categoryIds) {
        db.cards().deleteIn(catId)
        db.categories().delete(catId)
    }
    return takes
}
