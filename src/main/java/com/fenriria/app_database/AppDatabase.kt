/*
 * Defines the app's Room database of forms, categories, project metadata, subscriptions, tracking
 * events and cached function calls, with migrations from schema 7 to 11. getInstance builds one
 * shared instance and registers the migrations so Room chains them in order on upgrade. Callers
 * then reach the tables through the DAO accessors.
 */
package com.fenriria.app_database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.sqlite.db.SupportSQLiteDatabase
import com.fenriria.app_database.dao.CachedFunctionCallDao
import com.fenriria.app_database.dao.CategoryEntityDao
import com.fenriria.app_database.dao.FormsDao
import com.fenriria.app_database.dao.ProjectMetadataDao
import com.fenriria.app_database.dao.SubscriptionDao
import com.fenriria.app_database.dao.TrackingEventDao
import com.fenriria.app_database.entities.CachedFunctionCallEntity
import com.fenriria.app_database.entities.CategoryEntity
import com.fenriria.app_database.entities.FormEntity
import com.fenriria.app_database.entities.ProjectMetadataEntity
import com.fenriria.app_database.entities.SubscriptionEntity
import com.fenriria.app_database.entities.TrackingEvent
import com.fenriria.app_database.type_converters.FormActionConverter
import com.fenriria.app_database.type_converters.FormActionDetailsConverter
import com.fenriria.app_database.type_converters.FormFieldConverters
import com.fenriria.app_database.type_converters.ProjectAccessControlConverter
import com.fenriria.app_database.type_converters.SectionMetadataConverter
import com.fenriria.app_database.type_converters.StringListConverter
import com.fenriria.app_database.type_converters.SubscriptionMetadataConverter
import com.fenriria.app_database.type_converters.UpdatedByConverters
import com.fenriria.offline.ErrorCatchingMigration

/**
 * Adds status to existing subscription rows. NOT NULL needs a DEFAULT so SQLite can fill the rows
 * already present.
 */
val MIGRATION_7_8: ErrorCatchingMigration = object : ErrorCatchingMigration(7, 8) {
    override fun migrateInternal(db: SupportSQLiteDatabase) {
        db.execSQL(
            """ALTER TABLE SubscriptionEntity ADD COLUMN status TEXT NOT NULL DEFAULT ''""".trimMargin()
        )
    }
}

/**
 * Creates the tracking table keyed by timestamp, so no two events may share one. The column `from`
 * is quoted because FROM is an SQL keyword. Room checks this table against the TrackingEvent
 * entity on open, so the columns must match it.
 */
val MIGRATION_8_9: ErrorCatchingMigration = object : ErrorCatchingMigration(8, 9) {
    override fun migrateInternal(db: SupportSQLiteDatabase) {
        db.execSQL(
            """
                CREATE TABLE IF NOT EXISTS `TrackingEvent` 
                (`timestamp` INTEGER NOT NULL, `online` INTEGER NOT NULL, 
                `event` TEXT NOT NULL, `from` TEXT NOT NULL, 
                PRIMARY KEY(`timestamp`))
            """.trimIndent()
        )
    }
}

/**
 * The column is nullable, so events stored before version 10 read back with errorData null.
 */
val MIGRATION_9_10: ErrorCatchingMigration = object : ErrorCatchingMigration(9, 10) {
    override fun migrateInternal(db: SupportSQLiteDatabase) {
        db.execSQL(
            """
                ALTER TABLE TrackingEvent ADD COLUMN errorData TEXT DEFAULT NULL
            """.trimIndent()
        )
    }
}

/**
 * Creates the cache table with a text id as primary key. The columns must match
 * CachedFunctionCallEntity, or Room's schema check fails on open.
 */
val MIGRATION_10_11: ErrorCatchingMigration = object : ErrorCatchingMigration(10, 11) {
    override fun migrateInternal(db: SupportSQLiteDatabase) {
        db.execSQL(
            """
                CREATE TABLE IF NOT EXISTS `CachedFunctionCallEntity` 
                (`id` TEXT NOT NULL,
                `functionName` TEXT NOT NULL, 
                `body` TEXT NOT NULL, 
                `timestamp` INTEGER NOT NULL, 
                PRIMARY KEY(`id`))
            """.trimIndent()
        )
    }
}

/**
 * Version 11 must equal the target of the last migration. A device at version 9 runs
 * MIGRATION_9_10 and then MIGRATION_10_11.
 */
@Database(
    entities = [CategoryEntity::class, FormEntity::class, ProjectMetadataEntity::class, SubscriptionEntity::class, TrackingEvent::class, CachedFunctionCallEntity::class],
    version = 11,
    exportSchema = false
)
@TypeConverters(
    StringListConverter::class, FormActionDetailsConverter::class, FormFieldConverters::class, FormActionConverter::class,
    ProjectAccessControlConverter::class, UpdatedByConverters::class, SubscriptionMetadataConverter::class, SectionMetadataConverter::class
)
abstract class AppDatabase : RoomDatabase() {

    abstract fun categoryEntityDao(): CategoryEntityDao
    abstract fun formsDao(): FormsDao
    abstract fun projectMetadataDao(): ProjectMetadataDao
    abstract fun subscriptionDao(): SubscriptionDao
    abstract fun trackingEventDao(): TrackingEventDao
    abstract fun cachedFunctionCallDao(): CachedFunctionCallDao

    companion object {
        /**
         * Volatile, so each thread sees an instance that another thread assigned.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * Double-checked locking: the outer read skips the lock once the database is built, and
         * the second check inside synchronized stops two threads that both saw null from building
         * two databases. Using applicationContext keeps no activity alive.
         */
        fun getInstance(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                // allowMainThreadQueries lets the DAOs' non-suspend methods run on the UI thread.
                // fallbackToDestructiveMigration drops all data when upgrading from below version
                // 7.
                val instance = INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "app_database"
                ).addMigrations(MIGRATION_7_8, MIGRATION_8_9, MIGRATION_9_10, MIGRATION_10_11)
                    .fallbackToDestructiveMigration()
                    .allowMainThreadQueries()
                    .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
