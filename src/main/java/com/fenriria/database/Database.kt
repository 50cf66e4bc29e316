/*
 * Top-level mutable globals for current and selected coordinates, defaulting to 0.0.
 */
package com.fenriria.database

import com.fenriria.database.models.Children

var myLat: Double = 0.0
var myLon: Double = 0.0
var selectedLat: Double = 0.0
var selectedLon: Double = 0.0
var toc_selected: Children? = null
