/*
 * Room migration base whose migrate runs the subclass's migrateInternal and only logs any
 * Exception it throws, so a failing step returns normally instead of propagating.
 */
package com.fenriria.offline

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import timber.log.Timber

abstract class ErrorCatchingMigration(from: Int, to: Int) : Migration(from, to) {
    override fun migrate(db: SupportSQLiteDatabase) {
        try {
            migrateInternal(db)
        } catch (e: Exception) {
            Timber.e("Error migrating database: $e" )
        }
    }

    abstract fun migrateInternal(db: SupportSQLiteDatabase)
}
