/*
 * Migrates schema 41 to 42 with the same create, copy, drop and rename of ItemFinalized as the 40
 * to 41 step, but the new table leaves out mapStyle, defaultZoom, oneLine, firstLabelSize,
 * secondLabelSize, firstLabelColor and secondLabelColor, so their values are gone once the old
 * table is dropped.
 */
package com.fenriria.offline;

import androidx.annotation.NonNull;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@SuppressWarnings("unchecked")
final class RoomOfflineDatabase_AutoMigration_41_42_Impl extends Migration {
  private final AutoMigrationSpec callback;

  public RoomOfflineDatabase_AutoMigration_41_42_Impl() {
    super(41, 42);
    this.callback = new RoomOfflineDatabase.RemoveDeprecatedColumnsMigration();
  }

  @Override
  public void migrate(@NonNull final SupportSQLiteDatabase db) {
    // All sixteen columns are NOT NULL, so a NULL in any copied column of an old row makes the
    // INSERT below fail.
    db.execSQL("CREATE TABLE IF NOT EXISTS `_new_ItemFinalized` (`id` TEXT NOT NULL, `category` TEXT NOT NULL, `firstLabel` TEXT NOT NULL, `secondLabel` TEXT NOT NULL, `thirdLabel` TEXT NOT NULL, `background` TEXT NOT NULL, `backgroundUrl` TEXT NOT NULL, `iconUrl` TEXT NOT NULL, `tags` TEXT NOT NULL, `cellHeight` REAL NOT NULL, `lastUpdated` TEXT NOT NULL, `lat` REAL NOT NULL, `lng` REAL NOT NULL, `status` TEXT NOT NULL, `mapCalloutLabel` TEXT NOT NULL, `nameOrTitle` TEXT NOT NULL, PRIMARY KEY(`id`, `category`))");
    db.execSQL("INSERT INTO `_new_ItemFinalized` (`id`,`category`,`firstLabel`,`secondLabel`,`thirdLabel`,`background`,`backgroundUrl`,`iconUrl`,`tags`,`cellHeight`,`lastUpdated`,`lat`,`lng`,`status`,`mapCalloutLabel`,`nameOrTitle`) SELECT `id`,`category`,`firstLabel`,`secondLabel`,`thirdLabel`,`background`,`backgroundUrl`,`iconUrl`,`tags`,`cellHeight`,`lastUpdated`,`lat`,`lng`,`status`,`mapCalloutLabel`,`nameOrTitle` FROM `ItemFinalized`");
    db.execSQL("DROP TABLE `ItemFinalized`");
    db.execSQL("ALTER TABLE `_new_ItemFinalized` RENAME TO `ItemFinalized`");
    // Called only after the rename, once ItemFinalized has its schema 42 shape.
    callback.onPostMigrate(db);
  }
}
