/*
 * Two kinds of project card: Default and Search.
 */
package com.fenriria.ui.library

enum class ProjectCardType {
    Default,
    Search,
}
