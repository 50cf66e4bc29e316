package com.fenriria.offline

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.AutoMigrationSpec
import com.fenriria.ui.projects.FileObjDao

/**
 * Raising version needs a matching migration from 40; otherwise the destructive fallback wipes all
 * tables.
 */
@Database(
    entities = [
        CommentsModel::class,
        PostCommentModel::class,
        OfflineChildren::class,
        FileObj::class,
        ProjectEntity::class,
        ItemFinalized::class,
        SuggestionModel::class,
        ContentModel::class,
    ],
    version = 40,
)
@TypeConverters(Converters::class)
abstract class RoomOfflineDatabase : RoomDatabase() {

    abstract fun offlineDao(): OfflineDAO
    abstract fun commentsDao(): CommentsDao
    abstract fun postCommentDao(): PostCommentDao
    abstract fun projectEntityDao(): ProjectEntityDao
    abstract fun finalizedDao(): FinalizedItemDAO
    abstract fun suggestionDao(): SuggestionDao
    abstract fun contentDao(): ContentDao
    abstract fun fileObjDao(): FileObjDao



    companion object {
        // For Singleton instantiation
        @Volatile private var INSTANCE: RoomOfflineDatabase? = null

        /**
         * Volatile lets callers skip the lock once INSTANCE is set.
         */
        fun getInstance(context: Context): RoomOfflineDatabase {
            return INSTANCE ?: synchronized(this) {
                // Application context keeps the singleton from holding an Activity. Versions
                // without a migration path, such as below 31, are recreated empty, and non-suspend
                // DAO calls may run on the main thread.
                Room.databaseBuilder(
                    context.applicationContext,
                    RoomOfflineDatabase::class.java,
                    "las-db"
                )
                    .addMigrations(
                        MIGRATION_31_32,
                        MIGRATION_32_33,
                        MIGRATION_33_34,
                        MIGRATION_34_35,
                        MIGRATION_35_36,
                        MIGRATION_36_37,
                        MIGRATION_37_38,
                        MIGRATION_38_39,
                        MIGRATION_39_40
                    )
                    .fallbackToDestructiveMigration()
                    .allowMainThreadQueries()
                    .build().also { INSTANCE = it }
            }
        }

    }

    class RemoveDeprecatedColumnsMigration : AutoMigrationSpec

    class RemoveActiveColumnMigration : AutoMigrationSpec

}
