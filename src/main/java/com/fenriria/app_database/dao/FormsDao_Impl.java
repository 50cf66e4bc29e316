/*
 * Stores and reads form records in the FormEntity table through Room. Writes go through insert or
 * insertAll. Each wraps one shared insertion adapter in its own transaction. Reads come from
 * getAllLiveData and getForm, which return LiveData that re-runs its query whenever the FormEntity
 * table is invalidated, so a committed insert pushes fresh rows to observers. Three converter
 * instances are shared by the write and read paths. They turn action details, field lists and
 * action lists into single text columns and back. The column order bound on write must match the
 * column names read back.
 */
package com.fenriria.app_database.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.fenriria.app_database.entities.FormEntity;
import com.fenriria.app_database.entities.FormModelAction;
import com.fenriria.app_database.type_converters.FormActionConverter;
import com.fenriria.app_database.type_converters.FormActionDetailsConverter;
import com.fenriria.app_database.type_converters.FormFieldConverters;
import com.fenriria.database.models.BookFormField;
import com.fenriria.database.models.FormActionDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public final class FormsDao_Impl implements FormsDao {
  /**
   * Database whose transactions and invalidation tracker every method here uses; it is supplied
   * once through the constructor.
   */
  private final RoomDatabase __db;

  /**
   * Built once in the constructor and reused for every insert; it prepares the INSERT statement
   * and fills it through bind below.
   */
  private final EntityInsertionAdapter<FormEntity> __insertionAdapterOfFormEntity;

  /**
   * Flattens FormActionDetails into the actionDetails column in bind and parses it back in both
   * read callables; the same instance serves both directions.
   */
  private final FormActionDetailsConverter __formActionDetailsConverter = new FormActionDetailsConverter();

  /**
   * Converts the fields list to and from the fields text column, on write and on both reads.
   */
  private final FormFieldConverters __formFieldConverters = new FormFieldConverters();

  /**
   * Converts the actions list to and from the actions text column, on write and on both reads.
   */
  private final FormActionConverter __formActionConverter = new FormActionConverter();

  public FormsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFormEntity = new EntityInsertionAdapter<FormEntity>(__db) {
      @Override
      protected String createQuery() {
        // OR REPLACE means an insert that collides with an existing row on a unique constraint
        // deletes that row and writes the new one. Re-inserting a form with the same key therefore
        // updates it instead of failing. The thirteen placeholders line up one-to-one with the
        // bind indexes below.
        return "INSERT OR REPLACE INTO `FormEntity` (`id`,`action`,`actionDetails`,`blurb`,`createDate`,`fields`,`lastUpdated`,`name`,`submitButtonText`,`successMessageHeader`,`successMessage`,`successMessageOffline`,`actions`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, FormEntity value) {
        // Indexes are 1-based and follow the column list in createQuery exactly; reordering either
        // side writes values into the wrong columns.
        stmt.bindString(1, value.getId());
        stmt.bindString(2, value.getAction());
        // The structured properties are turned into strings by their converters before binding,
        // because their columns hold text.
        final String _tmp = __formActionDetailsConverter.fromData(value.getActionDetails());
        stmt.bindString(3, _tmp);
        stmt.bindString(4, value.getBlurb());
        // createDate and lastUpdated are bound as integers, unlike the text columns around them.
        stmt.bindLong(5, value.getCreateDate());
        final String _tmp_1 = __formFieldConverters.fromList(value.getFields());
        stmt.bindString(6, _tmp_1);
        stmt.bindLong(7, value.getLastUpdated());
        stmt.bindString(8, value.getName());
        stmt.bindString(9, value.getSubmitButtonText());
        stmt.bindString(10, value.getSuccessMessageHeader());
        stmt.bindString(11, value.getSuccessMessage());
        stmt.bindString(12, value.getSuccessMessageOffline());
        final String _tmp_2 = __formActionConverter.fromList(value.getActions());
        stmt.bindString(13, _tmp_2);
      }
    };
  }

  @Override
  public void insertAll(final List<FormEntity> forms) {
    // Room refuses blocking DAO writes made from inside a suspending transaction, so this check
    // fails before any transaction starts.
    __db.assertNotSuspendingTransaction();
    // The whole list is written in one transaction. If any row throws, setTransactionSuccessful is
    // skipped and endTransaction in finally rolls every row back, so either all forms are stored
    // or none are.
    __db.beginTransaction();
    try {
      __insertionAdapterOfFormEntity.insert(forms);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final FormEntity form) {
    // Same guard as insertAll, checked before the transaction begins.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A single row still commits inside a transaction, so observers of the table see the change
      // only after endTransaction commits.
      __insertionAdapterOfFormEntity.insert(form);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public LiveData<List<FormEntity>> getAllLiveData() {
    final String _sql = "SELECT * FROM FormEntity";
    // Acquired from Room's statement pool with zero arguments. It lives as long as the returned
    // LiveData and is reused on every re-run, so it is released only in finalize below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Observes the FormEntity table. Each committed write to it, such as insert or insertAll,
    // makes the callable run again and post a new list. The false flag runs the query outside a
    // transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"FormEntity"}, false, new Callable<List<FormEntity>>() {
      @Override
      public List<FormEntity> call() throws Exception {
        // The cursor is closed in finally even when a column lookup or a converter throws.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are resolved once by name before the loop; a missing column throws
          // instead of reading the wrong field.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAction = CursorUtil.getColumnIndexOrThrow(_cursor, "action");
          final int _cursorIndexOfActionDetails = CursorUtil.getColumnIndexOrThrow(_cursor, "actionDetails");
          final int _cursorIndexOfBlurb = CursorUtil.getColumnIndexOrThrow(_cursor, "blurb");
          final int _cursorIndexOfCreateDate = CursorUtil.getColumnIndexOrThrow(_cursor, "createDate");
          final int _cursorIndexOfFields = CursorUtil.getColumnIndexOrThrow(_cursor, "fields");
          final int _cursorIndexOfLastUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdated");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfSubmitButtonText = CursorUtil.getColumnIndexOrThrow(_cursor, "submitButtonText");
          final int _cursorIndexOfSuccessMessageHeader = CursorUtil.getColumnIndexOrThrow(_cursor, "successMessageHeader");
          final int _cursorIndexOfSuccessMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "successMessage");
          final int _cursorIndexOfSuccessMessageOffline = CursorUtil.getColumnIndexOrThrow(_cursor, "successMessageOffline");
          final int _cursorIndexOfActions = CursorUtil.getColumnIndexOrThrow(_cursor, "actions");
          // Presized to the row count; an empty table yields an empty list, not null.
          final List<FormEntity> _result = new ArrayList<FormEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final FormEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpAction;
            _tmpAction = _cursor.getString(_cursorIndexOfAction);
            final FormActionDetails _tmpActionDetails;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfActionDetails);
            // Each structured column is read as text and parsed by the same converter instance
            // that wrote it, so both directions of a converter must stay compatible.
            _tmpActionDetails = __formActionDetailsConverter.fromString(_tmp);
            final String _tmpBlurb;
            _tmpBlurb = _cursor.getString(_cursorIndexOfBlurb);
            final long _tmpCreateDate;
            _tmpCreateDate = _cursor.getLong(_cursorIndexOfCreateDate);
            final List<BookFormField> _tmpFields;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfFields);
            _tmpFields = __formFieldConverters.fromString(_tmp_1);
            final long _tmpLastUpdated;
            _tmpLastUpdated = _cursor.getLong(_cursorIndexOfLastUpdated);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpSubmitButtonText;
            _tmpSubmitButtonText = _cursor.getString(_cursorIndexOfSubmitButtonText);
            final String _tmpSuccessMessageHeader;
            _tmpSuccessMessageHeader = _cursor.getString(_cursorIndexOfSuccessMessageHeader);
            final String _tmpSuccessMessage;
            _tmpSuccessMessage = _cursor.getString(_cursorIndexOfSuccessMessage);
            final String _tmpSuccessMessageOffline;
            _tmpSuccessMessageOffline = _cursor.getString(_cursorIndexOfSuccessMessageOffline);
            final List<FormModelAction> _tmpActions;
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfActions);
            _tmpActions = __formActionConverter.fromString(_tmp_2);
            // Arguments are passed by position, so their order must follow the FormEntity
            // constructor's parameters.
            _item = new FormEntity(_tmpId,_tmpAction,_tmpActionDetails,_tmpBlurb,_tmpCreateDate,_tmpFields,_tmpLastUpdated,_tmpName,_tmpSubmitButtonText,_tmpSuccessMessageHeader,_tmpSuccessMessage,_tmpSuccessMessageOffline,_tmpActions);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the statement to the pool only when the callable is garbage-collected, because
        // the LiveData may re-run the query at any time before that.
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<FormEntity> getForm(final String id) {
    final String _sql = "SELECT * FROM FormEntity WHERE id = ?";
    // One argument slot is reserved for the id placeholder.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The id is bound once here, so every re-run of this LiveData queries the same form even after
    // the table changes.
    _statement.bindString(_argIndex, id);
    return __db.getInvalidationTracker().createLiveData(new String[]{"FormEntity"}, false, new Callable<FormEntity>() {
      @Override
      public FormEntity call() throws Exception {
        // Reuses the statement with the id already bound; the cursor is closed in finally whatever
        // happens below.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfAction = CursorUtil.getColumnIndexOrThrow(_cursor, "action");
          final int _cursorIndexOfActionDetails = CursorUtil.getColumnIndexOrThrow(_cursor, "actionDetails");
          final int _cursorIndexOfBlurb = CursorUtil.getColumnIndexOrThrow(_cursor, "blurb");
          final int _cursorIndexOfCreateDate = CursorUtil.getColumnIndexOrThrow(_cursor, "createDate");
          final int _cursorIndexOfFields = CursorUtil.getColumnIndexOrThrow(_cursor, "fields");
          final int _cursorIndexOfLastUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdated");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfSubmitButtonText = CursorUtil.getColumnIndexOrThrow(_cursor, "submitButtonText");
          final int _cursorIndexOfSuccessMessageHeader = CursorUtil.getColumnIndexOrThrow(_cursor, "successMessageHeader");
          final int _cursorIndexOfSuccessMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "successMessage");
          final int _cursorIndexOfSuccessMessageOffline = CursorUtil.getColumnIndexOrThrow(_cursor, "successMessageOffline");
          final int _cursorIndexOfActions = CursorUtil.getColumnIndexOrThrow(_cursor, "actions");
          final FormEntity _result;
          // Only the first row is read. If no form has this id, the LiveData posts null and
          // observers must handle that.
          if(_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpAction;
            _tmpAction = _cursor.getString(_cursorIndexOfAction);
            final FormActionDetails _tmpActionDetails;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfActionDetails);
            _tmpActionDetails = __formActionDetailsConverter.fromString(_tmp);
            final String _tmpBlurb;
            _tmpBlurb = _cursor.getString(_cursorIndexOfBlurb);
            final long _tmpCreateDate;
            _tmpCreateDate = _cursor.getLong(_cursorIndexOfCreateDate);
            final List<BookFormField> _tmpFields;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfFields);
            _tmpFields = __formFieldConverters.fromString(_tmp_1);
            final long _tmpLastUpdated;
            _tmpLastUpdated = _cursor.getLong(_cursorIndexOfLastUpdated);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpSubmitButtonText;
            _tmpSubmitButtonText = _cursor.getString(_cursorIndexOfSubmitButtonText);
            final String _tmpSuccessMessageHeader;
            _tmpSuccessMessageHeader = _cursor.getString(_cursorIndexOfSuccessMessageHeader);
            final String _tmpSuccessMessage;
            _tmpSuccessMessage = _cursor.getString(_cursorIndexOfSuccessMessage);
            final String _tmpSuccessMessageOffline;
            _tmpSuccessMessageOffline = _cursor.getString(_cursorIndexOfSuccessMessageOffline);
            final List<FormModelAction> _tmpActions;
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfActions);
            _tmpActions = __formActionConverter.fromString(_tmp_2);
            _result = new FormEntity(_tmpId,_tmpAction,_tmpActionDetails,_tmpBlurb,_tmpCreateDate,_tmpFields,_tmpLastUpdated,_tmpName,_tmpSubmitButtonText,_tmpSuccessMessageHeader,_tmpSuccessMessage,_tmpSuccessMessageOffline,_tmpActions);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * An empty list means no converter has to be provided from outside; the three this class uses
   * are created directly as fields.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
