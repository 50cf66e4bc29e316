/*
 * Stores and reads suggestion rows, each an id, a category and a JSON string, in the
 * SuggestionEntity table through Room. Inserts run as a suspending call inside a transaction,
 * deletes run blocking through one shared prepared statement, and reads map every cursor row into
 * a list, all over the database handle given to the constructor.
 */
package com.fenriria.offline;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SuggestionDao_Impl implements SuggestionDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<SuggestionEntity> __insertionAdapterOfSuggestionEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteCO;

  public SuggestionDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Built once and reused for each insert; bind fills positions 1 to 3 in the column order of
    // the query.
    this.__insertionAdapterOfSuggestionEntity = new EntityInsertionAdapter<SuggestionEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE makes an insert that clashes with a unique or key constraint replace the
        // stored row instead of failing.
        return "INSERT OR REPLACE INTO `SuggestionEntity` (`id`,`category`,`suggestionJson`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final SuggestionEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getCategory());
        statement.bindString(3, entity.getSuggestionJson());
      }
    };
    this.__preparedStmtOfDeleteCO = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // SQLite matches table names without regard to case, so this reaches the SuggestionEntity
        // table.
        final String _query = "DELETE FROM suggestionentity WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public Object insertCO(final SuggestionEntity suggestionEntity,
      final Continuation<? super Unit> $completion) {
    // True marks the callable as transactional for Room's coroutine support; the returned Object
    // follows Kotlin's suspend convention, with the outcome delivered through $completion.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfSuggestionEntity.insert(suggestionEntity);
          // Without this mark, endTransaction rolls the insert back.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public void deleteCO(final String id) {
    // Room's check that this blocking call is not made from within a suspending transaction.
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteCO.acquire();
    int _argIndex = 1;
    _stmt.bindString(_argIndex, id);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      // Released even when the delete throws, so the shared statement can be acquired by the next
      // delete.
      __preparedStmtOfDeleteCO.release(_stmt);
    }
  }

  @Override
  public List<SuggestionEntity> getAllSuggestions() {
    final String _sql = "SELECT * FROM suggestionentity";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name, and a missing one throws rather than reading the wrong
      // field.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
      final int _cursorIndexOfSuggestionJson = CursorUtil.getColumnIndexOrThrow(_cursor, "suggestionJson");
      // Sized to the row count; an empty table yields an empty list, never null.
      final List<SuggestionEntity> _result = new ArrayList<SuggestionEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final SuggestionEntity _item;
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpCategory;
        _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
        final String _tmpSuggestionJson;
        _tmpSuggestionJson = _cursor.getString(_cursorIndexOfSuggestionJson);
        _item = new SuggestionEntity(_tmpId,_tmpCategory,_tmpSuggestionJson);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Empty, as every column read or bound here is a plain string.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
