/*
 * Pairs one project's metadata entity with a list of section metadata records for the search UI.
 */
package com.fenriria.ui.search

import com.fenriria.app_database.entities.ProjectMetadataEntity
import com.fenriria.app_database.entities.SectionMetadata

data class BookSectionModel(val projectMetadata: ProjectMetadataEntity, val sections: List<SectionMetadata>)
