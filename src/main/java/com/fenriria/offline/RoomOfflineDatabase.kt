/*
 * Declares the Room database holding the offline tables, with one abstract accessor per DAO and
 * type converters for non-primitive fields such as ProjectEntity's access control. getInstance
 * builds one shared instance on first use and returns it on every later call. The volatile field
 * lets callers skip the lock once it is set, and the second null check inside synchronized stops
 * two racing threads from each building a database.
 */
package com.fenriria.offline

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.AutoMigrationSpec
import com.fenriria.app_database.type_converters.ProjectAccessControlConverter
import com.fenriria.app_database.type_converters.UpdatedByConverters
import com.fenriria.database.models.FileObj
import com.fenriria.services.CommentEntity
import com.fenriria.ui.projects.FileObjDao

/**
 * Raising version needs a matching migration from 42; otherwise the destructive fallback wipes all
 * tables. 40 to 42 go through the given auto-migration classes.
 */
@Database(
    entities = [
        CommentEntity::class,
        PostCommentEntity::class,
        ItemDto::class,
        FileObj::class,
        ProjectEntity::class,
        ItemFinalized::class,
        SuggestionEntity::class,
        ContentModelEntity::class,
    ],
    version = 42,
    exportSchema = false,
)
@TypeConverters(ProjectAccessControlConverter::class, UpdatedByConverters::class)
abstract class RoomOfflineDatabase : RoomDatabase() {

    /**
     * Room generates the implementations of these accessors at build time.
     */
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

        fun getInstance(context: Context): RoomOfflineDatabase {
            return INSTANCE ?: synchronized(this) {
                // The application context keeps the instance from holding an Activity. The
                // explicit migrations run in version order. A start version with no path, such as
                // one below 31, is handled by dropping and recreating the tables. Main-thread
                // queries are allowed so that the blocking DAO methods can be called from the UI
                // thread.
                INSTANCE ?: Room.databaseBuilder(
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
                        MIGRATION_39_40,
                        RoomOfflineDatabase_AutoMigration_40_41_Impl(),
                        RoomOfflineDatabase_AutoMigration_41_42_Impl()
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
