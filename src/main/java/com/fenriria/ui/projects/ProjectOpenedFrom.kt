/*
 * Records where a project was opened from: library, project tab or other.
 */
package com.fenriria.ui.projects

enum class ProjectOpenedFrom {
    LibraryTab,ProjectTab,Other
}
