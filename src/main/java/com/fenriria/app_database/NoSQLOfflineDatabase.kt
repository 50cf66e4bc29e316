/*
 * Provides a separate Room database file that holds only NoSQLData rows, shared as one lazily
 * built instance.
 */
package com.fenriria.app_database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [NoSQLData::class], version = 1)
abstract class NoSQLOfflineDatabase : RoomDatabase() {

    abstract fun noSQLDataDao(): NoSQLDataDao

    companion object {
        @Volatile
        private var INSTANCE: NoSQLOfflineDatabase? = null

        /**
         * Uses the same double-checked locking as AppDatabase. It has no migrations, so any
         * version change drops the stored rows, and queries may run on the main thread.
         */
        fun getInstance(context: Context): NoSQLOfflineDatabase {
            return INSTANCE ?: synchronized(this) {
                val instance = INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    NoSQLOfflineDatabase::class.java,
                    "no-sql-db"
                )
                    .allowMainThreadQueries()
                    .fallbackToDestructiveMigration()
                    .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
