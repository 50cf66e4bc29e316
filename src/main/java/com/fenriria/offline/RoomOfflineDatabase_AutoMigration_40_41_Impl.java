/*
 * Migrates the offline database from schema 40 to 41 by rebuilding ItemFinalized: create a
 * replacement table, copy the rows, drop the old table, rename the replacement, then run the
 * spec's post-migration hook.
 */
package com.fenriria.offline;

import androidx.annotation.NonNull;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@SuppressWarnings("unchecked")
final class RoomOfflineDatabase_AutoMigration_40_41_Impl extends Migration {
  private final AutoMigrationSpec callback;

  public RoomOfflineDatabase_AutoMigration_40_41_Impl() {
    super(40, 41);
    this.callback = new RoomOfflineDatabase.RemoveActiveColumnMigration();
  }

  @Override
  public void migrate(@NonNull final SupportSQLiteDatabase db) {
    // Every column but defaultZoom is NOT NULL and (id, category) is the key, so an old row with a
    // NULL there or a repeated pair makes the copy below fail.
    db.execSQL("CREATE TABLE IF NOT EXISTS `_new_ItemFinalized` (`id` TEXT NOT NULL, `category` TEXT NOT NULL, `firstLabel` TEXT NOT NULL, `secondLabel` TEXT NOT NULL, `thirdLabel` TEXT NOT NULL, `background` TEXT NOT NULL, `backgroundUrl` TEXT NOT NULL, `iconUrl` TEXT NOT NULL, `tags` TEXT NOT NULL, `cellHeight` REAL NOT NULL, `lastUpdated` TEXT NOT NULL, `lat` REAL NOT NULL, `lng` REAL NOT NULL, `status` TEXT NOT NULL, `mapCalloutLabel` TEXT NOT NULL, `mapStyle` TEXT NOT NULL, `defaultZoom` REAL, `nameOrTitle` TEXT NOT NULL, `oneLine` INTEGER NOT NULL, `firstLabelSize` REAL NOT NULL, `secondLabelSize` REAL NOT NULL, `firstLabelColor` TEXT NOT NULL, `secondLabelColor` TEXT NOT NULL, PRIMARY KEY(`id`, `category`))");
    // Only the listed columns are copied, so any other column of the old table is lost at the
    // drop.
    db.execSQL("INSERT INTO `_new_ItemFinalized` (`id`,`category`,`firstLabel`,`secondLabel`,`thirdLabel`,`background`,`backgroundUrl`,`iconUrl`,`tags`,`cellHeight`,`lastUpdated`,`lat`,`lng`,`status`,`mapCalloutLabel`,`mapStyle`,`defaultZoom`,`nameOrTitle`,`oneLine`,`firstLabelSize`,`secondLabelSize`,`firstLabelColor`,`secondLabelColor`) SELECT `id`,`category`,`firstLabel`,`secondLabel`,`thirdLabel`,`background`,`backgroundUrl`,`iconUrl`,`tags`,`cellHeight`,`lastUpdated`,`lat`,`lng`,`status`,`mapCalloutLabel`,`mapStyle`,`defaultZoom`,`nameOrTitle`,`oneLine`,`firstLabelSize`,`secondLabelSize`,`firstLabelColor`,`secondLabelColor` FROM `ItemFinalized`");
    db.execSQL("DROP TABLE `ItemFinalized`");
    // Must follow the drop, since the name ItemFinalized is taken until then.
    db.execSQL("ALTER TABLE `_new_ItemFinalized` RENAME TO `ItemFinalized`");
    // Runs last, so the spec sees the finished table.
    callback.onPostMigrate(db);
  }
}
