/*
 * Defines the hand-written schema steps from version 31 to 40, each an ErrorCatchingMigration
 * given its from and to versions. All of them are registered in RoomOfflineDatabase.getInstance.
 * Five steps add a column to ItemFinalized, one adds two columns, 32 to 33 drops SchemaEntity, and
 * three only bump the version. JvmName sets the name of the generated Java class holding these
 * values to RoomOfflineDatabaseKt.
 */
@file:JvmName("RoomOfflineDatabaseKt")

package com.fenriria.offline

import androidx.sqlite.db.SupportSQLiteDatabase

val MIGRATION_31_32 = object : ErrorCatchingMigration(31, 32) {
    override fun migrateInternal(db: SupportSQLiteDatabase) {
        // SQLite only accepts a NOT NULL column in ALTER TABLE with a non-null default, so
        // existing rows here get empty text.
        val SQL_ADD_MAP_CALLOUT_LABEL = "ALTER TABLE ItemFinalized ADD COLUMN mapCalloutLabel TEXT NOT NULL DEFAULT ''"
        db.execSQL(SQL_ADD_MAP_CALLOUT_LABEL)
    }
}

val MIGRATION_32_33 = object : ErrorCatchingMigration(32, 33) {
    override fun migrateInternal(db: SupportSQLiteDatabase) {
        val SQL_DROP_SCHEMA_ENTITY = "DROP TABLE SchemaEntity"
        db.execSQL(SQL_DROP_SCHEMA_ENTITY)
    }
}

/**
 * An empty step is still needed so Room finds a path from 33 to 34 instead of using the
 * destructive fallback.
 */
val MIGRATION_33_34 = object : ErrorCatchingMigration(33, 34) {
    override fun migrateInternal(db: SupportSQLiteDatabase) {
        // Version bump only; no schema changes
    }
}

val MIGRATION_34_35 = object : ErrorCatchingMigration(34, 35) {
    override fun migrateInternal(db: SupportSQLiteDatabase) {
        val SQL_ADD_THIRD_LABEL = "ALTER TABLE ItemFinalized ADD COLUMN thirdLabel TEXT NOT NULL DEFAULT ''"
        db.execSQL(SQL_ADD_THIRD_LABEL)
    }
}

val MIGRATION_35_36 = object : ErrorCatchingMigration(35, 36) {
    override fun migrateInternal(db: SupportSQLiteDatabase) {
        // Version bump only; no schema changes
    }
}

val MIGRATION_36_37 = object : ErrorCatchingMigration(36, 37) {
    override fun migrateInternal(db: SupportSQLiteDatabase) {
        val SQL_ADD_MAP_STYLE = "ALTER TABLE ItemFinalized ADD COLUMN mapStyle TEXT NOT NULL DEFAULT ''"
        db.execSQL(SQL_ADD_MAP_STYLE)

        // Unlike the text columns, this REAL column allows null. Existing rows receive 14.0.
        val SQL_ADD_DEFAULT_ZOOM = "ALTER TABLE ItemFinalized ADD COLUMN defaultZoom REAL DEFAULT 14.0"
        db.execSQL(SQL_ADD_DEFAULT_ZOOM)
    }
}

val MIGRATION_37_38 = object : ErrorCatchingMigration(37, 38) {
    override fun migrateInternal(db: SupportSQLiteDatabase) {
        // Version bump only; no schema changes
    }
}
val MIGRATION_38_39 = object : ErrorCatchingMigration(38, 39) {
    override fun migrateInternal(db: SupportSQLiteDatabase) {
        val SQL_ADD_NAME_OR_TITLE = "ALTER TABLE ItemFinalized ADD COLUMN nameOrTitle TEXT NOT NULL DEFAULT ''"
        db.execSQL(SQL_ADD_NAME_OR_TITLE)
    }
}

val MIGRATION_39_40 = object : ErrorCatchingMigration(39, 40) {
    override fun migrateInternal(db: SupportSQLiteDatabase) {
        // Rows that already exist start with status 'active'.
        val SQL_ADD_STATUS = "ALTER TABLE ItemFinalized ADD COLUMN status TEXT NOT NULL DEFAULT 'active'"
        db.execSQL(SQL_ADD_STATUS)
    }
}
