/*
 * Collects the non-null, non-blank image URLs from the schema's icon and table cell, then from
 * each variant's, keeping order and duplicates.
 */
package com.fenriria.database.models

fun ItemsSchemasModel.getImageLinks(): List<String> {

    return (
            (listOf(iconImageUrl, tableCell?.iconUrl, tableCell?.backgroundImageUrl)
                .filterNotNull()) +
                    this.variants.values.flatMap {
                        listOf(it.iconImageUrl, it.tableCell?.iconUrl, it.tableCell?.backgroundImageUrl)
                            .filterNotNull()
                    }).filter { it.isNotBlank() }

}
