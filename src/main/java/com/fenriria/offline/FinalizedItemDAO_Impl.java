/*
 * Stores and reads ItemFinalized rows in the itemfinalized table through a Room database,
 * implementing the FinalizedItemDAO interface. Writes go through one cached insertion adapter
 * (insert-or-replace) and one shared delete statement, both built once in the constructor from the
 * same database handle. Reads build a RoomSQLiteQuery, bind any category values, run it through
 * DBUtil.query and map each cursor row into ItemFinalized or the narrower ItemFinalizedMaps.
 * Blocking methods assert they are not inside a suspending transaction, the suspend variants run
 * through CoroutinesRoom on Room's executor, and watchCount re-runs its count whenever the table
 * is invalidated.
 */
package com.fenriria.offline;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.lifecycle.LiveData;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Every query method follows the same pattern: acquire a statement, query, read columns, then
 * close the cursor and release the statement in a finally block so pooled statements return to
 * Room even when mapping throws.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class FinalizedItemDAO_Impl implements FinalizedItemDAO {
  // Database handle shared by every statement, adapter and transaction in this class; all reads
  // and writes go through it.
  private final RoomDatabase __db;

  // Cached insert helper that compiles the INSERT OR REPLACE statement once and rebinds it for
  // each entity passed to insertCO.
  private final EntityInsertionAdapter<ItemFinalized> __insertionAdapterOfItemFinalized;

  // Shared DELETE statement reused across deleteAll calls; it must be released after each acquire,
  // or later callers get a fresh compiled statement instead of the cached one.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Builds the insertion adapter and delete statement up front so each call only binds values; the
  // database must already be open or openable, since both helpers compile against it lazily.
  public FinalizedItemDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The adapter's column list and bind order must stay in step: placeholder n receives the nth
    // column, so adding a column means updating both the SQL text and bind().
    this.__insertionAdapterOfItemFinalized = new EntityInsertionAdapter<ItemFinalized>(__db) {
      @Override
      protected String createQuery() {
        // OR REPLACE means a constraint conflict deletes the existing row and inserts the new one,
        // so re-inserting an item overwrites all 16 columns rather than failing.
        return "INSERT OR REPLACE INTO `ItemFinalized` (`id`,`category`,`firstLabel`,`secondLabel`,`thirdLabel`,`background`,`backgroundUrl`,`iconUrl`,`tags`,`cellHeight`,`lastUpdated`,`lat`,`lng`,`status`,`mapCalloutLabel`,`nameOrTitle`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Binds the 16 fields in the same order as the column list above; indexes are 1-based, so id
      // goes to 1 and nameOrTitle to 16.
      @Override
      protected void bind(SupportSQLiteStatement stmt, ItemFinalized value) {
        stmt.bindString(1, value.getId());
        stmt.bindString(2, value.getCategory());
        stmt.bindString(3, value.getFirstLabel());
        stmt.bindString(4, value.getSecondLabel());
        stmt.bindString(5, value.getThirdLabel());
        stmt.bindString(6, value.getBackground());
        stmt.bindString(7, value.getBackgroundUrl());
        stmt.bindString(8, value.getIconUrl());
        stmt.bindString(9, value.getTags());
        // cellHeight, lat and lng are bound as doubles; every other column is bound as a string.
        stmt.bindDouble(10, value.getCellHeight());
        stmt.bindString(11, value.getLastUpdated());
        stmt.bindDouble(12, value.getLat());
        stmt.bindDouble(13, value.getLng());
        stmt.bindString(14, value.getStatus());
        stmt.bindString(15, value.getMapCalloutLabel());
        stmt.bindString(16, value.getNameOrTitle());
      }
    };
    // The delete has no WHERE clause, so it empties the whole table regardless of status or
    // category.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM itemfinalized";
        return _query;
      }
    };
  }

  // Suspend insert: CoroutinesRoom.execute is told it is in a transaction and runs the callable
  // off the caller's thread, resuming $completion with the new row id.
  @Override
  public Object insertCO(final ItemFinalized obj, final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        // The explicit transaction makes the insert atomic; endTransaction in the finally block
        // rolls back if insertAndReturnId throws before setTransactionSuccessful.
        __db.beginTransaction();
        try {
          // Returns the SQLite rowid of the inserted row, which after a REPLACE is the rowid of
          // the new row, not of the one it displaced.
          final Long _result = __insertionAdapterOfItemFinalized.insertAndReturnId(obj);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Runs the interface's own insertAll body inside RoomDatabaseKt.withTransaction, so every insert
  // it makes for the list commits together or not at all.
  @Override
  public Object insertAll(final List<ItemFinalized> itemFinalized,
      final Continuation<? super Unit> $completion) {
    // Passing this instance lets the interface body call back into this DAO's insert methods while
    // the single transaction is open.
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> FinalizedItemDAO.DefaultImpls.insertAll(FinalizedItemDAO_Impl.this, itemFinalized, __cont), $completion);
  }

  // Blocking delete of every row; must not be called from inside a suspending transaction, which
  // assertNotSuspendingTransaction enforces by throwing.
  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // Acquire hands out the shared compiled statement when it is free; the outer finally always
    // returns it through release.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    try {
      // The transaction wraps the delete so that observers such as watchCount see one change, and
      // a failure leaves the table as it was.
      __db.beginTransaction();
      try {
        // executeUpdateDelete returns the number of removed rows, which this method discards.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  // Blocking read of all rows whose status is anything other than the literal 'inactive', across
  // every category, with no ordering.
  @Override
  public List<ItemFinalized> getAllActiveItemsList() {
    // The comparison is exact and case-sensitive under SQLite's default collation, so a status of
    // 'Inactive' is still returned; a NULL status also fails the != test and is left out.
    final String _sql = "SELECT * FROM itemfinalized where status != \'inactive\'";
    // Zero bind arguments because the SQL text contains no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The false argument asks for no row-count caching by DBUtil and null means no cancellation
    // signal, since this call blocks the caller until done.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name rather than assumed, so SELECT * keeps working if
      // the table's column order differs; a missing column throws IllegalArgumentException.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
      final int _cursorIndexOfFirstLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "firstLabel");
      final int _cursorIndexOfSecondLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "secondLabel");
      final int _cursorIndexOfThirdLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "thirdLabel");
      final int _cursorIndexOfBackground = CursorUtil.getColumnIndexOrThrow(_cursor, "background");
      final int _cursorIndexOfBackgroundUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "backgroundUrl");
      final int _cursorIndexOfIconUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "iconUrl");
      final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
      final int _cursorIndexOfCellHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "cellHeight");
      final int _cursorIndexOfLastUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdated");
      final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
      final int _cursorIndexOfLng = CursorUtil.getColumnIndexOrThrow(_cursor, "lng");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfMapCalloutLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "mapCalloutLabel");
      final int _cursorIndexOfNameOrTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "nameOrTitle");
      // The list is presized to the cursor's row count, so the loop below appends without growing
      // it.
      final List<ItemFinalized> _result = new ArrayList<ItemFinalized>(_cursor.getCount());
      // moveToNext starts before the first row, so an empty result skips the loop and an empty
      // list is returned, never null.
      while(_cursor.moveToNext()) {
        final ItemFinalized _item;
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpCategory;
        _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
        final String _tmpFirstLabel;
        _tmpFirstLabel = _cursor.getString(_cursorIndexOfFirstLabel);
        final String _tmpSecondLabel;
        _tmpSecondLabel = _cursor.getString(_cursorIndexOfSecondLabel);
        final String _tmpThirdLabel;
        _tmpThirdLabel = _cursor.getString(_cursorIndexOfThirdLabel);
        final String _tmpBackground;
        _tmpBackground = _cursor.getString(_cursorIndexOfBackground);
        final String _tmpBackgroundUrl;
        _tmpBackgroundUrl = _cursor.getString(_cursorIndexOfBackgroundUrl);
        final String _tmpIconUrl;
        _tmpIconUrl = _cursor.getString(_cursorIndexOfIconUrl);
        final String _tmpTags;
        _tmpTags = _cursor.getString(_cursorIndexOfTags);
        final double _tmpCellHeight;
        _tmpCellHeight = _cursor.getDouble(_cursorIndexOfCellHeight);
        final String _tmpLastUpdated;
        _tmpLastUpdated = _cursor.getString(_cursorIndexOfLastUpdated);
        final double _tmpLat;
        _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
        final double _tmpLng;
        _tmpLng = _cursor.getDouble(_cursorIndexOfLng);
        final String _tmpStatus;
        _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
        final String _tmpMapCalloutLabel;
        _tmpMapCalloutLabel = _cursor.getString(_cursorIndexOfMapCalloutLabel);
        final String _tmpNameOrTitle;
        _tmpNameOrTitle = _cursor.getString(_cursorIndexOfNameOrTitle);
        _item = new ItemFinalized(_tmpId,_tmpCategory,_tmpFirstLabel,_tmpSecondLabel,_tmpThirdLabel,_tmpBackground,_tmpBackgroundUrl,_tmpIconUrl,_tmpTags,_tmpCellHeight,_tmpLastUpdated,_tmpLat,_tmpLng,_tmpStatus,_tmpMapCalloutLabel,_tmpNameOrTitle);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Suspend read of non-inactive rows limited to the given categories; the SQL and bindings are
  // built on the calling thread, and the query itself runs through CoroutinesRoom off that thread.
  @Override
  public Object getAllActiveItemsList(final List<String> cat,
      final Continuation<? super List<ItemFinalized>> $completion) {
    // The IN list is assembled at call time because its length depends on cat; for cat =
    // ["a","b","c"] the text becomes IN (?,?,?) followed by the status filter.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM itemfinalized WHERE category IN (");
    final int _inputSize = cat.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") and status != 'inactive'");
    final String _sql = _stringBuilder.toString();
    // One bind argument per category, matching the placeholders just appended.
    final int _argCount =  _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Bind indexes start at 1 and follow list order, so cat.get(0) fills the first placeholder;
    // duplicate categories bind twice but match the same rows once.
    for (String _item : cat) {
      _statement.bindString(_argIndex, _item);
      _argIndex++;
    }
    // The cancellation signal lets a cancelled coroutine abort the running SQLite query instead of
    // waiting for it to finish.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false means no transaction is opened; the query reads whatever is committed when it runs.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ItemFinalized>>() {
      @Override
      public List<ItemFinalized> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
          final int _cursorIndexOfFirstLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "firstLabel");
          final int _cursorIndexOfSecondLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "secondLabel");
          final int _cursorIndexOfThirdLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "thirdLabel");
          final int _cursorIndexOfBackground = CursorUtil.getColumnIndexOrThrow(_cursor, "background");
          final int _cursorIndexOfBackgroundUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "backgroundUrl");
          final int _cursorIndexOfIconUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "iconUrl");
          final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
          final int _cursorIndexOfCellHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "cellHeight");
          final int _cursorIndexOfLastUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdated");
          final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
          final int _cursorIndexOfLng = CursorUtil.getColumnIndexOrThrow(_cursor, "lng");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfMapCalloutLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "mapCalloutLabel");
          final int _cursorIndexOfNameOrTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "nameOrTitle");
          final List<ItemFinalized> _result = new ArrayList<ItemFinalized>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ItemFinalized _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpCategory;
            _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
            final String _tmpFirstLabel;
            _tmpFirstLabel = _cursor.getString(_cursorIndexOfFirstLabel);
            final String _tmpSecondLabel;
            _tmpSecondLabel = _cursor.getString(_cursorIndexOfSecondLabel);
            final String _tmpThirdLabel;
            _tmpThirdLabel = _cursor.getString(_cursorIndexOfThirdLabel);
            final String _tmpBackground;
            _tmpBackground = _cursor.getString(_cursorIndexOfBackground);
            final String _tmpBackgroundUrl;
            _tmpBackgroundUrl = _cursor.getString(_cursorIndexOfBackgroundUrl);
            final String _tmpIconUrl;
            _tmpIconUrl = _cursor.getString(_cursorIndexOfIconUrl);
            final String _tmpTags;
            _tmpTags = _cursor.getString(_cursorIndexOfTags);
            final double _tmpCellHeight;
            _tmpCellHeight = _cursor.getDouble(_cursorIndexOfCellHeight);
            final String _tmpLastUpdated;
            _tmpLastUpdated = _cursor.getString(_cursorIndexOfLastUpdated);
            final double _tmpLat;
            _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
            final double _tmpLng;
            _tmpLng = _cursor.getDouble(_cursorIndexOfLng);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpMapCalloutLabel;
            _tmpMapCalloutLabel = _cursor.getString(_cursorIndexOfMapCalloutLabel);
            final String _tmpNameOrTitle;
            _tmpNameOrTitle = _cursor.getString(_cursorIndexOfNameOrTitle);
            _item = new ItemFinalized(_tmpId,_tmpCategory,_tmpFirstLabel,_tmpSecondLabel,_tmpThirdLabel,_tmpBackground,_tmpBackgroundUrl,_tmpIconUrl,_tmpTags,_tmpCellHeight,_tmpLastUpdated,_tmpLat,_tmpLng,_tmpStatus,_tmpMapCalloutLabel,_tmpNameOrTitle);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // The statement is released inside the callable, after the background query, because it
          // was acquired outside and must outlive the hop to Room's executor.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Blocking version of the category filter; it builds the same IN list and applies the same
  // status != 'inactive' filter as the suspend getAllActiveItemsList above.
  @Override
  public List<ItemFinalized> getAllItemsList(final List<String> cat) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM itemfinalized WHERE category IN (");
    final int _inputSize = cat.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") and status != 'inactive'");
    final String _sql = _stringBuilder.toString();
    final int _argCount =  _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // For cat = ["x","y"], "x" binds to index 1 and "y" to index 2, in iteration order.
    for (String _item : cat) {
      _statement.bindString(_argIndex, _item);
      _argIndex++;
    }
    // Checked after binding but before querying, so a misuse inside a suspending transaction
    // throws before any database work.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
      final int _cursorIndexOfFirstLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "firstLabel");
      final int _cursorIndexOfSecondLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "secondLabel");
      final int _cursorIndexOfThirdLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "thirdLabel");
      final int _cursorIndexOfBackground = CursorUtil.getColumnIndexOrThrow(_cursor, "background");
      final int _cursorIndexOfBackgroundUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "backgroundUrl");
      final int _cursorIndexOfIconUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "iconUrl");
      final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
      final int _cursorIndexOfCellHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "cellHeight");
      final int _cursorIndexOfLastUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdated");
      final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
      final int _cursorIndexOfLng = CursorUtil.getColumnIndexOrThrow(_cursor, "lng");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfMapCalloutLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "mapCalloutLabel");
      final int _cursorIndexOfNameOrTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "nameOrTitle");
      final List<ItemFinalized> _result = new ArrayList<ItemFinalized>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        // The _item_1 name avoids clashing with the loop variable _item used while binding
        // categories earlier in the same method.
        final ItemFinalized _item_1;
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpCategory;
        _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
        final String _tmpFirstLabel;
        _tmpFirstLabel = _cursor.getString(_cursorIndexOfFirstLabel);
        final String _tmpSecondLabel;
        _tmpSecondLabel = _cursor.getString(_cursorIndexOfSecondLabel);
        final String _tmpThirdLabel;
        _tmpThirdLabel = _cursor.getString(_cursorIndexOfThirdLabel);
        final String _tmpBackground;
        _tmpBackground = _cursor.getString(_cursorIndexOfBackground);
        final String _tmpBackgroundUrl;
        _tmpBackgroundUrl = _cursor.getString(_cursorIndexOfBackgroundUrl);
        final String _tmpIconUrl;
        _tmpIconUrl = _cursor.getString(_cursorIndexOfIconUrl);
        final String _tmpTags;
        _tmpTags = _cursor.getString(_cursorIndexOfTags);
        final double _tmpCellHeight;
        _tmpCellHeight = _cursor.getDouble(_cursorIndexOfCellHeight);
        final String _tmpLastUpdated;
        _tmpLastUpdated = _cursor.getString(_cursorIndexOfLastUpdated);
        final double _tmpLat;
        _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
        final double _tmpLng;
        _tmpLng = _cursor.getDouble(_cursorIndexOfLng);
        final String _tmpStatus;
        _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
        final String _tmpMapCalloutLabel;
        _tmpMapCalloutLabel = _cursor.getString(_cursorIndexOfMapCalloutLabel);
        final String _tmpNameOrTitle;
        _tmpNameOrTitle = _cursor.getString(_cursorIndexOfNameOrTitle);
        _item_1 = new ItemFinalized(_tmpId,_tmpCategory,_tmpFirstLabel,_tmpSecondLabel,_tmpThirdLabel,_tmpBackground,_tmpBackgroundUrl,_tmpIconUrl,_tmpTags,_tmpCellHeight,_tmpLastUpdated,_tmpLat,_tmpLng,_tmpStatus,_tmpMapCalloutLabel,_tmpNameOrTitle);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Suspend query returning the lighter ItemFinalizedMaps projection of non-inactive rows in the
  // given categories, reading only the eight columns a map marker needs.
  @Override
  public Object getAllActiveItemsListMap(final List<String> cat,
      final Continuation<? super List<ItemFinalizedMaps>> $completion) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Only these eight columns are selected, in this order; the row reader below depends on that
    // exact order.
    _stringBuilder.append("SELECT id, category,firstLabel,lat, lng, lastUpdated, iconUrl, mapCalloutLabel FROM itemfinalized WHERE category IN (");
    final int _inputSize = cat.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") and status != 'inactive'");
    final String _sql = _stringBuilder.toString();
    final int _argCount =  _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : cat) {
      _statement.bindString(_argIndex, _item);
      _argIndex++;
    }
    // Same cancellation wiring as the full-row category query, so a cancelled caller stops the
    // SQLite work.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ItemFinalizedMaps>>() {
      @Override
      public List<ItemFinalizedMaps> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Projection rows are read by fixed position 0 to 7 rather than by name, so changing the
          // SELECT column order requires changing these indexes.
          final List<ItemFinalizedMaps> _result = new ArrayList<ItemFinalizedMaps>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final ItemFinalizedMaps _item;
            final String _tmpId;
            _tmpId = _cursor.getString(0);
            final String _tmpCategory;
            _tmpCategory = _cursor.getString(1);
            final String _tmpFirstLabel;
            _tmpFirstLabel = _cursor.getString(2);
            final double _tmpLat;
            _tmpLat = _cursor.getDouble(3);
            final double _tmpLng;
            _tmpLng = _cursor.getDouble(4);
            final String _tmpLastUpdated;
            _tmpLastUpdated = _cursor.getString(5);
            final String _tmpIconUrl;
            _tmpIconUrl = _cursor.getString(6);
            final String _tmpMapCalloutLabel;
            _tmpMapCalloutLabel = _cursor.getString(7);
            // The constructor takes iconUrl and lastUpdated before lat and lng, unlike the SELECT
            // order, so values are passed by variable rather than by cursor position.
            _item = new ItemFinalizedMaps(_tmpId,_tmpCategory,_tmpFirstLabel,_tmpIconUrl,_tmpLastUpdated,_tmpLat,_tmpLng,_tmpMapCalloutLabel);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Blocking counterpart returning the map projection for every non-inactive row in all
  // categories.
  @Override
  public List<ItemFinalizedMaps> getAllActiveItemsListMap() {
    // Same eight columns in the same order as the category version, so the positional reads below
    // line up identically.
    final String _sql = "SELECT id, category,firstLabel,lat, lng, lastUpdated, iconUrl, mapCalloutLabel FROM itemfinalized where status != \'inactive\'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<ItemFinalizedMaps> _result = new ArrayList<ItemFinalizedMaps>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ItemFinalizedMaps _item;
        final String _tmpId;
        _tmpId = _cursor.getString(0);
        final String _tmpCategory;
        _tmpCategory = _cursor.getString(1);
        final String _tmpFirstLabel;
        _tmpFirstLabel = _cursor.getString(2);
        final double _tmpLat;
        _tmpLat = _cursor.getDouble(3);
        final double _tmpLng;
        _tmpLng = _cursor.getDouble(4);
        final String _tmpLastUpdated;
        _tmpLastUpdated = _cursor.getString(5);
        final String _tmpIconUrl;
        _tmpIconUrl = _cursor.getString(6);
        final String _tmpMapCalloutLabel;
        _tmpMapCalloutLabel = _cursor.getString(7);
        _item = new ItemFinalizedMaps(_tmpId,_tmpCategory,_tmpFirstLabel,_tmpIconUrl,_tmpLastUpdated,_tmpLat,_tmpLng,_tmpMapCalloutLabel);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Blocking lookup of one row by id and category together; the status column is not filtered
  // here, so an inactive row is still returned.
  @Override
  public ItemFinalized getItem(final String id, final String cat) {
    final String _sql = "SELECT * FROM itemfinalized WHERE id = ? AND category=?";
    // Two placeholders: id binds to 1 and cat to 2.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    _argIndex = 2;
    _statement.bindString(_argIndex, cat);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
      final int _cursorIndexOfFirstLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "firstLabel");
      final int _cursorIndexOfSecondLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "secondLabel");
      final int _cursorIndexOfThirdLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "thirdLabel");
      final int _cursorIndexOfBackground = CursorUtil.getColumnIndexOrThrow(_cursor, "background");
      final int _cursorIndexOfBackgroundUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "backgroundUrl");
      final int _cursorIndexOfIconUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "iconUrl");
      final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
      final int _cursorIndexOfCellHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "cellHeight");
      final int _cursorIndexOfLastUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdated");
      final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
      final int _cursorIndexOfLng = CursorUtil.getColumnIndexOrThrow(_cursor, "lng");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfMapCalloutLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "mapCalloutLabel");
      final int _cursorIndexOfNameOrTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "nameOrTitle");
      final ItemFinalized _result;
      // Only the first matching row is mapped; if several rows share this id and category the rest
      // are ignored, and no match returns null.
      if (_cursor.moveToFirst()) {
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpCategory;
        _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
        final String _tmpFirstLabel;
        _tmpFirstLabel = _cursor.getString(_cursorIndexOfFirstLabel);
        final String _tmpSecondLabel;
        _tmpSecondLabel = _cursor.getString(_cursorIndexOfSecondLabel);
        final String _tmpThirdLabel;
        _tmpThirdLabel = _cursor.getString(_cursorIndexOfThirdLabel);
        final String _tmpBackground;
        _tmpBackground = _cursor.getString(_cursorIndexOfBackground);
        final String _tmpBackgroundUrl;
        _tmpBackgroundUrl = _cursor.getString(_cursorIndexOfBackgroundUrl);
        final String _tmpIconUrl;
        _tmpIconUrl = _cursor.getString(_cursorIndexOfIconUrl);
        final String _tmpTags;
        _tmpTags = _cursor.getString(_cursorIndexOfTags);
        final double _tmpCellHeight;
        _tmpCellHeight = _cursor.getDouble(_cursorIndexOfCellHeight);
        final String _tmpLastUpdated;
        _tmpLastUpdated = _cursor.getString(_cursorIndexOfLastUpdated);
        final double _tmpLat;
        _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
        final double _tmpLng;
        _tmpLng = _cursor.getDouble(_cursorIndexOfLng);
        final String _tmpStatus;
        _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
        final String _tmpMapCalloutLabel;
        _tmpMapCalloutLabel = _cursor.getString(_cursorIndexOfMapCalloutLabel);
        final String _tmpNameOrTitle;
        _tmpNameOrTitle = _cursor.getString(_cursorIndexOfNameOrTitle);
        _result = new ItemFinalized(_tmpId,_tmpCategory,_tmpFirstLabel,_tmpSecondLabel,_tmpThirdLabel,_tmpBackground,_tmpBackgroundUrl,_tmpIconUrl,_tmpTags,_tmpCellHeight,_tmpLastUpdated,_tmpLat,_tmpLng,_tmpStatus,_tmpMapCalloutLabel,_tmpNameOrTitle);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Blocking read of the row in one category with the greatest lastUpdated value, or null if the
  // category has no rows; status is not filtered.
  @Override
  public ItemFinalized getLatestItem(final String cat) {
    // LIMIT 1 after ORDER BY lastUpdated DESC keeps only the top-sorted row, so ties resolve to
    // whichever row SQLite emits first.
    final String _sql = "SELECT * FROM itemfinalized WHERE category=? ORDER BY lastUpdated DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, cat);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
      final int _cursorIndexOfFirstLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "firstLabel");
      final int _cursorIndexOfSecondLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "secondLabel");
      final int _cursorIndexOfThirdLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "thirdLabel");
      final int _cursorIndexOfBackground = CursorUtil.getColumnIndexOrThrow(_cursor, "background");
      final int _cursorIndexOfBackgroundUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "backgroundUrl");
      final int _cursorIndexOfIconUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "iconUrl");
      final int _cursorIndexOfTags = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
      final int _cursorIndexOfCellHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "cellHeight");
      final int _cursorIndexOfLastUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdated");
      final int _cursorIndexOfLat = CursorUtil.getColumnIndexOrThrow(_cursor, "lat");
      final int _cursorIndexOfLng = CursorUtil.getColumnIndexOrThrow(_cursor, "lng");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfMapCalloutLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "mapCalloutLabel");
      final int _cursorIndexOfNameOrTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "nameOrTitle");
      final ItemFinalized _result;
      // With LIMIT 1 the cursor holds at most one row, so moveToFirst decides between mapping it
      // and returning null.
      if (_cursor.moveToFirst()) {
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpCategory;
        _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
        final String _tmpFirstLabel;
        _tmpFirstLabel = _cursor.getString(_cursorIndexOfFirstLabel);
        final String _tmpSecondLabel;
        _tmpSecondLabel = _cursor.getString(_cursorIndexOfSecondLabel);
        final String _tmpThirdLabel;
        _tmpThirdLabel = _cursor.getString(_cursorIndexOfThirdLabel);
        final String _tmpBackground;
        _tmpBackground = _cursor.getString(_cursorIndexOfBackground);
        final String _tmpBackgroundUrl;
        _tmpBackgroundUrl = _cursor.getString(_cursorIndexOfBackgroundUrl);
        final String _tmpIconUrl;
        _tmpIconUrl = _cursor.getString(_cursorIndexOfIconUrl);
        final String _tmpTags;
        _tmpTags = _cursor.getString(_cursorIndexOfTags);
        final double _tmpCellHeight;
        _tmpCellHeight = _cursor.getDouble(_cursorIndexOfCellHeight);
        final String _tmpLastUpdated;
        _tmpLastUpdated = _cursor.getString(_cursorIndexOfLastUpdated);
        final double _tmpLat;
        _tmpLat = _cursor.getDouble(_cursorIndexOfLat);
        final double _tmpLng;
        _tmpLng = _cursor.getDouble(_cursorIndexOfLng);
        final String _tmpStatus;
        _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
        final String _tmpMapCalloutLabel;
        _tmpMapCalloutLabel = _cursor.getString(_cursorIndexOfMapCalloutLabel);
        final String _tmpNameOrTitle;
        _tmpNameOrTitle = _cursor.getString(_cursorIndexOfNameOrTitle);
        _result = new ItemFinalized(_tmpId,_tmpCategory,_tmpFirstLabel,_tmpSecondLabel,_tmpThirdLabel,_tmpBackground,_tmpBackgroundUrl,_tmpIconUrl,_tmpTags,_tmpCellHeight,_tmpLastUpdated,_tmpLat,_tmpLng,_tmpStatus,_tmpMapCalloutLabel,_tmpNameOrTitle);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns LiveData holding the total row count of itemfinalized, including inactive rows; Room
  // re-runs the callable whenever the invalidation tracker reports a change to that table while
  // the LiveData is observed.
  @Override
  public LiveData<Integer> watchCount() {
    final String _sql = "SELECT COUNT(*) FROM itemfinalized";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table name array tells the invalidation tracker which writes should trigger a recount,
    // and false means the query is not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"itemfinalized"}, false, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        // The same acquired statement is reused for every recount, which is why it is released
        // only in finalize rather than after each query.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // A NULL in the first column or an empty cursor both yield a null value for observers
          // rather than zero.
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Releases the shared statement only when the callable is finalized by the garbage
      // collector, tying its lifetime to the LiveData that holds this callable.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // This DAO uses no type converters, so the list Room checks for required converters is empty.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
