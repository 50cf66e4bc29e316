/*
 * Process-wide mutable limit, starting at 16000, changeable only through changedLimit.
 */
package com.fenriria.database

object ConstantsHelper {


    var currentLimit = 16000
        private set



    fun changedLimit(newLimit: Int) {
        currentLimit = newLimit
    }
}
