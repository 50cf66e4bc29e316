/*
 * Stores and loads project metadata rows in one SQLite table through Room, turning the entity's
 * access control, last-updated-by, subscriptions and sections fields into text columns and back
 * with four shared converter instances. Writes go through two insertion adapters that bind the
 * same eleven columns in the same order; single inserts abort on a conflict, while list inserts
 * replace the conflicting row. Reads come in three forms: a suspending lookup by id that yields
 * one entity or null, a LiveData that re-runs the full-table query when the table changes, and a
 * blocking full-table query. Each read maps columns by name into the entity's eleven-argument
 * constructor, with the same null handling per column.
 */
package com.fenriria.app_database.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.fenriria.app_database.entities.ProjectMetadataEntity;
import com.fenriria.app_database.entities.SectionMetadata;
import com.fenriria.app_database.entities.SubscriptionMetadata;
import com.fenriria.app_database.type_converters.ProjectAccessControlConverter;
import com.fenriria.app_database.type_converters.SectionMetadataConverter;
import com.fenriria.app_database.type_converters.SubscriptionMetadataConverter;
import com.fenriria.app_database.type_converters.UpdatedByConverters;
import com.fenriria.offline.ProjectAccessControl;
import com.fenriria.ui.projects.UpdatedBy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ProjectMetadataDao_Impl implements ProjectMetadataDao {
  // Database handle shared by both adapters and every query; it supplies transactions, cursors and
  // the invalidation tracker behind the LiveData read.
  private final RoomDatabase __db;

  // Used only by insertProjectMetadata; its INSERT OR ABORT statement makes a constraint conflict
  // fail that insert instead of overwriting the stored row.
  private final EntityInsertionAdapter<ProjectMetadataEntity> __insertionAdapterOfProjectMetadataEntity;

  // The converters are field initializers, so they already exist when the constructor body builds
  // the adapters that call them; one instance of each serves every bind and every row mapping.
  private final ProjectAccessControlConverter __projectAccessControlConverter = new ProjectAccessControlConverter();

  private final UpdatedByConverters __updatedByConverters = new UpdatedByConverters();

  private final SubscriptionMetadataConverter __subscriptionMetadataConverter = new SubscriptionMetadataConverter();

  private final SectionMetadataConverter __sectionMetadataConverter = new SectionMetadataConverter();

  // Used only by insertProjectMetadataList; its INSERT OR REPLACE statement lets a list overwrite
  // rows that conflict with it.
  private final EntityInsertionAdapter<ProjectMetadataEntity> __insertionAdapterOfProjectMetadataEntity_1;

  // Both adapters are built here once and kept for the life of the object; they capture __db and
  // the converter fields, so neither can be swapped later.
  public ProjectMetadataDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfProjectMetadataEntity = new EntityInsertionAdapter<ProjectMetadataEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The eleven placeholders follow this column list, and bind below must use indices 1 to 11
        // in exactly this order, or values land in the wrong columns.
        return "INSERT OR ABORT INTO `ProjectMetadataEntity` (`id`,`title`,`accessControl`,`lastUpdated`,`lastUpdatedBy`,`projectSchemaVersion`,`createdOn`,`blurb`,`coverImageUrl`,`subscriptionsMetadata`,`sectionsMetadata`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ProjectMetadataEntity entity) {
        // Id and title have no null branch and are bound straight to slots 1 and 2, so the entity
        // is expected to carry non-null values for both.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getTitle());
        // The converter's output decides the binding: a null result is stored as SQL NULL in slot
        // 3, anything else as text.
        final String _tmp = __projectAccessControlConverter.toString(entity.getAccessControl());
        if (_tmp == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, _tmp);
        }
        // The primitive long timestamps need no null check and go to slots 4 and 7.
        statement.bindLong(4, entity.getLastUpdated());
        final String _tmp_1 = __updatedByConverters.fromUpdatedBy(entity.getLastUpdatedBy());
        if (_tmp_1 == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, _tmp_1);
        }
        // Schema version, blurb and cover image URL are plain nullable strings, so each is bound
        // as NULL when absent and as text otherwise.
        if (entity.getProjectSchemaVersion() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getProjectSchemaVersion());
        }
        statement.bindLong(7, entity.getCreatedOn());
        if (entity.getBlurb() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getBlurb());
        }
        if (entity.getCoverImageUrl() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getCoverImageUrl());
        }
        // Subscriptions and sections get no null branch; whatever the converters return is bound
        // as text to slots 10 and 11.
        final String _tmp_2 = __subscriptionMetadataConverter.toString(entity.getSubscriptionsMetadata());
        statement.bindString(10, _tmp_2);
        final String _tmp_3 = __sectionMetadataConverter.toString(entity.getSectionsMetadata());
        statement.bindString(11, _tmp_3);
      }
    };
    // Same binding as the first adapter; only the conflict clause in createQuery differs, so a
    // change to the column list or bind order must be made in both.
    this.__insertionAdapterOfProjectMetadataEntity_1 = new EntityInsertionAdapter<ProjectMetadataEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // With OR REPLACE, a row whose key conflicts with the new values is removed and the new
        // row inserted in its place.
        return "INSERT OR REPLACE INTO `ProjectMetadataEntity` (`id`,`title`,`accessControl`,`lastUpdated`,`lastUpdatedBy`,`projectSchemaVersion`,`createdOn`,`blurb`,`coverImageUrl`,`subscriptionsMetadata`,`sectionsMetadata`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ProjectMetadataEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getTitle());
        final String _tmp = __projectAccessControlConverter.toString(entity.getAccessControl());
        if (_tmp == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, _tmp);
        }
        statement.bindLong(4, entity.getLastUpdated());
        final String _tmp_1 = __updatedByConverters.fromUpdatedBy(entity.getLastUpdatedBy());
        if (_tmp_1 == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, _tmp_1);
        }
        if (entity.getProjectSchemaVersion() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getProjectSchemaVersion());
        }
        statement.bindLong(7, entity.getCreatedOn());
        if (entity.getBlurb() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getBlurb());
        }
        if (entity.getCoverImageUrl() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getCoverImageUrl());
        }
        final String _tmp_2 = __subscriptionMetadataConverter.toString(entity.getSubscriptionsMetadata());
        statement.bindString(10, _tmp_2);
        final String _tmp_3 = __sectionMetadataConverter.toString(entity.getSectionsMetadata());
        statement.bindString(11, _tmp_3);
      }
    };
  }

  // The insert blocks the calling thread, so it asserts it is not inside a suspending transaction
  // first. setTransactionSuccessful runs only if the insert returns normally; if it throws,
  // endTransaction rolls back and the exception reaches the caller.
  @Override
  public void insertProjectMetadata(final ProjectMetadataEntity projectMetadata) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfProjectMetadataEntity.insert(projectMetadata);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // The whole list is inserted inside one transaction, so either every row is committed or, on an
  // exception, none is. With OR REPLACE, two entries sharing a key leave the later one stored; an
  // empty list commits an empty transaction.
  @Override
  public void insertProjectMetadataList(final List<ProjectMetadataEntity> projectMetadataList) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfProjectMetadataEntity_1.insert(projectMetadataList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Suspending lookup by id; it returns the row's entity, or null when no row matches.
  @Override
  public Object getProjectMetadata(final String id,
      final Continuation<? super ProjectMetadataEntity> continuation) {
    final String _sql = "SELECT * FROM ProjectMetadataEntity where id = ?";
    // The statement is acquired with one argument slot, and the id is bound to it at index 1
    // before the query runs.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    // The cancellation signal is passed to CoroutinesRoom.execute so cancelling the calling
    // coroutine can stop the query; false means the read is not wrapped in a transaction.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ProjectMetadataEntity>() {
      @Override
      @Nullable
      public ProjectMetadataEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name, not assumed from the SELECT * order; a missing
          // column throws before any row is read.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfAccessControl = CursorUtil.getColumnIndexOrThrow(_cursor, "accessControl");
          final int _cursorIndexOfLastUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdated");
          final int _cursorIndexOfLastUpdatedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdatedBy");
          final int _cursorIndexOfProjectSchemaVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "projectSchemaVersion");
          final int _cursorIndexOfCreatedOn = CursorUtil.getColumnIndexOrThrow(_cursor, "createdOn");
          final int _cursorIndexOfBlurb = CursorUtil.getColumnIndexOrThrow(_cursor, "blurb");
          final int _cursorIndexOfCoverImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "coverImageUrl");
          final int _cursorIndexOfSubscriptionsMetadata = CursorUtil.getColumnIndexOrThrow(_cursor, "subscriptionsMetadata");
          final int _cursorIndexOfSectionsMetadata = CursorUtil.getColumnIndexOrThrow(_cursor, "sectionsMetadata");
          final ProjectMetadataEntity _result;
          // Only the first row is read; further rows are ignored, and an empty result gives null
          // instead of an exception.
          if(_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final ProjectAccessControl _tmpAccessControl;
            final String _tmp;
            // A NULL access control column is still passed to the converter, as a null string, so
            // the converter decides what null maps to.
            if (_cursor.isNull(_cursorIndexOfAccessControl)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfAccessControl);
            }
            _tmpAccessControl = __projectAccessControlConverter.fromString(_tmp);
            final long _tmpLastUpdated;
            _tmpLastUpdated = _cursor.getLong(_cursorIndexOfLastUpdated);
            final UpdatedBy _tmpLastUpdatedBy;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfLastUpdatedBy)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfLastUpdatedBy);
            }
            // Unlike access control, last-updated-by skips its converter for null and stays null
            // in the entity.
            if (_tmp_1 == null) {
              _tmpLastUpdatedBy = null;
            } else {
              _tmpLastUpdatedBy = __updatedByConverters.fromString(_tmp_1);
            }
            final String _tmpProjectSchemaVersion;
            if (_cursor.isNull(_cursorIndexOfProjectSchemaVersion)) {
              _tmpProjectSchemaVersion = null;
            } else {
              _tmpProjectSchemaVersion = _cursor.getString(_cursorIndexOfProjectSchemaVersion);
            }
            final long _tmpCreatedOn;
            _tmpCreatedOn = _cursor.getLong(_cursorIndexOfCreatedOn);
            final String _tmpBlurb;
            if (_cursor.isNull(_cursorIndexOfBlurb)) {
              _tmpBlurb = null;
            } else {
              _tmpBlurb = _cursor.getString(_cursorIndexOfBlurb);
            }
            final String _tmpCoverImageUrl;
            if (_cursor.isNull(_cursorIndexOfCoverImageUrl)) {
              _tmpCoverImageUrl = null;
            } else {
              _tmpCoverImageUrl = _cursor.getString(_cursorIndexOfCoverImageUrl);
            }
            final Map<String, SubscriptionMetadata> _tmpSubscriptionsMetadata;
            final String _tmp_2;
            // Subscriptions and sections are read without an isNull check, matching the writers,
            // which never store NULL in these columns.
            _tmp_2 = _cursor.getString(_cursorIndexOfSubscriptionsMetadata);
            _tmpSubscriptionsMetadata = __subscriptionMetadataConverter.fromString(_tmp_2);
            final List<SectionMetadata> _tmpSectionsMetadata;
            final String _tmp_3;
            _tmp_3 = _cursor.getString(_cursorIndexOfSectionsMetadata);
            _tmpSectionsMetadata = __sectionMetadataConverter.fromString(_tmp_3);
            // Arguments must follow the constructor's order, which here matches the column order
            // of the insert statements.
            _result = new ProjectMetadataEntity(_tmpId,_tmpTitle,_tmpAccessControl,_tmpLastUpdated,_tmpLastUpdatedBy,_tmpProjectSchemaVersion,_tmpCreatedOn,_tmpBlurb,_tmpCoverImageUrl,_tmpSubscriptionsMetadata,_tmpSectionsMetadata);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed and the statement released in finally, so both are freed even
          // when mapping throws; the statement serves this one call only.
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  // Returns a LiveData over every row of the table; the query runs when observers are active and
  // again after each change to the table.
  @Override
  public LiveData<List<ProjectMetadataEntity>> getProjectsListLiveData() {
    final String _sql = "SELECT * FROM ProjectMetadataEntity";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table name array tells the invalidation tracker which writes make the LiveData re-run
    // the callable; false means the query runs without a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"ProjectMetadataEntity"}, false, new Callable<List<ProjectMetadataEntity>>() {
      @Override
      @Nullable
      public List<ProjectMetadataEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfAccessControl = CursorUtil.getColumnIndexOrThrow(_cursor, "accessControl");
          final int _cursorIndexOfLastUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdated");
          final int _cursorIndexOfLastUpdatedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdatedBy");
          final int _cursorIndexOfProjectSchemaVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "projectSchemaVersion");
          final int _cursorIndexOfCreatedOn = CursorUtil.getColumnIndexOrThrow(_cursor, "createdOn");
          final int _cursorIndexOfBlurb = CursorUtil.getColumnIndexOrThrow(_cursor, "blurb");
          final int _cursorIndexOfCoverImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "coverImageUrl");
          final int _cursorIndexOfSubscriptionsMetadata = CursorUtil.getColumnIndexOrThrow(_cursor, "subscriptionsMetadata");
          final int _cursorIndexOfSectionsMetadata = CursorUtil.getColumnIndexOrThrow(_cursor, "sectionsMetadata");
          // The list is sized from the row count up front; an empty table yields an empty list,
          // never null.
          final List<ProjectMetadataEntity> _result = new ArrayList<ProjectMetadataEntity>(_cursor.getCount());
          // The cursor starts before the first row, so moveToNext reaches every row in turn and
          // stops after the last.
          while(_cursor.moveToNext()) {
            final ProjectMetadataEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final ProjectAccessControl _tmpAccessControl;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfAccessControl)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfAccessControl);
            }
            _tmpAccessControl = __projectAccessControlConverter.fromString(_tmp);
            final long _tmpLastUpdated;
            _tmpLastUpdated = _cursor.getLong(_cursorIndexOfLastUpdated);
            final UpdatedBy _tmpLastUpdatedBy;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfLastUpdatedBy)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfLastUpdatedBy);
            }
            if (_tmp_1 == null) {
              _tmpLastUpdatedBy = null;
            } else {
              _tmpLastUpdatedBy = __updatedByConverters.fromString(_tmp_1);
            }
            final String _tmpProjectSchemaVersion;
            if (_cursor.isNull(_cursorIndexOfProjectSchemaVersion)) {
              _tmpProjectSchemaVersion = null;
            } else {
              _tmpProjectSchemaVersion = _cursor.getString(_cursorIndexOfProjectSchemaVersion);
            }
            final long _tmpCreatedOn;
            _tmpCreatedOn = _cursor.getLong(_cursorIndexOfCreatedOn);
            final String _tmpBlurb;
            if (_cursor.isNull(_cursorIndexOfBlurb)) {
              _tmpBlurb = null;
            } else {
              _tmpBlurb = _cursor.getString(_cursorIndexOfBlurb);
            }
            final String _tmpCoverImageUrl;
            if (_cursor.isNull(_cursorIndexOfCoverImageUrl)) {
              _tmpCoverImageUrl = null;
            } else {
              _tmpCoverImageUrl = _cursor.getString(_cursorIndexOfCoverImageUrl);
            }
            final Map<String, SubscriptionMetadata> _tmpSubscriptionsMetadata;
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfSubscriptionsMetadata);
            _tmpSubscriptionsMetadata = __subscriptionMetadataConverter.fromString(_tmp_2);
            final List<SectionMetadata> _tmpSectionsMetadata;
            final String _tmp_3;
            _tmp_3 = _cursor.getString(_cursorIndexOfSectionsMetadata);
            _tmpSectionsMetadata = __sectionMetadataConverter.fromString(_tmp_3);
            // Each row is mapped with the same per-column rules as the single-row lookup, so a
            // change to those rules must be made in all three readers.
            _item = new ProjectMetadataEntity(_tmpId,_tmpTitle,_tmpAccessControl,_tmpLastUpdated,_tmpLastUpdatedBy,_tmpProjectSchemaVersion,_tmpCreatedOn,_tmpBlurb,_tmpCoverImageUrl,_tmpSubscriptionsMetadata,_tmpSectionsMetadata);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed here; the statement stays live because the callable runs
          // again on every table change and reuses it.
          _cursor.close();
        }
      }

      // The statement is released only when the callable is finalized, since no single query run
      // marks the end of its use.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Blocking full-table read on the calling thread; it asserts it is not inside a suspending
  // transaction before opening the cursor.
  @Override
  public List<ProjectMetadataEntity> getProjectsList() {
    final String _sql = "SELECT * FROM ProjectMetadataEntity";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfAccessControl = CursorUtil.getColumnIndexOrThrow(_cursor, "accessControl");
      final int _cursorIndexOfLastUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdated");
      final int _cursorIndexOfLastUpdatedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdatedBy");
      final int _cursorIndexOfProjectSchemaVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "projectSchemaVersion");
      final int _cursorIndexOfCreatedOn = CursorUtil.getColumnIndexOrThrow(_cursor, "createdOn");
      final int _cursorIndexOfBlurb = CursorUtil.getColumnIndexOrThrow(_cursor, "blurb");
      final int _cursorIndexOfCoverImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "coverImageUrl");
      final int _cursorIndexOfSubscriptionsMetadata = CursorUtil.getColumnIndexOrThrow(_cursor, "subscriptionsMetadata");
      final int _cursorIndexOfSectionsMetadata = CursorUtil.getColumnIndexOrThrow(_cursor, "sectionsMetadata");
      // Preallocating from getCount gives an empty list, never null, when the table has no rows.
      final List<ProjectMetadataEntity> _result = new ArrayList<ProjectMetadataEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ProjectMetadataEntity _item;
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final ProjectAccessControl _tmpAccessControl;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfAccessControl)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfAccessControl);
        }
        _tmpAccessControl = __projectAccessControlConverter.fromString(_tmp);
        final long _tmpLastUpdated;
        _tmpLastUpdated = _cursor.getLong(_cursorIndexOfLastUpdated);
        final UpdatedBy _tmpLastUpdatedBy;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfLastUpdatedBy)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfLastUpdatedBy);
        }
        if (_tmp_1 == null) {
          _tmpLastUpdatedBy = null;
        } else {
          _tmpLastUpdatedBy = __updatedByConverters.fromString(_tmp_1);
        }
        final String _tmpProjectSchemaVersion;
        if (_cursor.isNull(_cursorIndexOfProjectSchemaVersion)) {
          _tmpProjectSchemaVersion = null;
        } else {
          _tmpProjectSchemaVersion = _cursor.getString(_cursorIndexOfProjectSchemaVersion);
        }
        final long _tmpCreatedOn;
        _tmpCreatedOn = _cursor.getLong(_cursorIndexOfCreatedOn);
        final String _tmpBlurb;
        if (_cursor.isNull(_cursorIndexOfBlurb)) {
          _tmpBlurb = null;
        } else {
          _tmpBlurb = _cursor.getString(_cursorIndexOfBlurb);
        }
        final String _tmpCoverImageUrl;
        if (_cursor.isNull(_cursorIndexOfCoverImageUrl)) {
          _tmpCoverImageUrl = null;
        } else {
          _tmpCoverImageUrl = _cursor.getString(_cursorIndexOfCoverImageUrl);
        }
        final Map<String, SubscriptionMetadata> _tmpSubscriptionsMetadata;
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfSubscriptionsMetadata);
        _tmpSubscriptionsMetadata = __subscriptionMetadataConverter.fromString(_tmp_2);
        final List<SectionMetadata> _tmpSectionsMetadata;
        final String _tmp_3;
        _tmp_3 = _cursor.getString(_cursorIndexOfSectionsMetadata);
        _tmpSectionsMetadata = __sectionMetadataConverter.fromString(_tmp_3);
        _item = new ProjectMetadataEntity(_tmpId,_tmpTitle,_tmpAccessControl,_tmpLastUpdated,_tmpLastUpdatedBy,_tmpProjectSchemaVersion,_tmpCreatedOn,_tmpBlurb,_tmpCoverImageUrl,_tmpSubscriptionsMetadata,_tmpSectionsMetadata);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // Unlike the LiveData read, this statement is used once, so it is released as soon as the
      // cursor is closed.
      _statement.release();
    }
  }

  // Reports no converters that must be supplied from outside, since the four this class uses are
  // created in its own fields.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
