/*
 * Returns the project entity list read through the local database's project DAO.
 */
package com.fenriria

import com.fenriria.offline.ProjectEntity

internal fun App.projectMetadataList(): List<ProjectEntity> {
    return dbHelper.projectEntityDao().getList()
}
