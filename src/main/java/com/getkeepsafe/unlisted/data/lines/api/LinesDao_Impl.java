/*
 * Provides the Room data access for forwarding numbers and phone lines: it inserts, deletes and
 * lists ForwardingNumberEntity rows, updates fields of a LineEntity row and loads one line by id.
 * The constructor builds one insertion adapter and three reusable statements against the same
 * RoomDatabase. Each write method acquires its statement, binds values by position, and runs it
 * inside its own transaction. Each read method binds into a pooled query, then maps cursor columns
 * looked up by name into entities. Every method first checks that no suspending transaction is in
 * progress.
 */
package com.getkeepsafe.unlisted.data.lines.api;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.getkeepsafe.unlisted.data.lines.db.ForwardingNumberEntity;
import com.getkeepsafe.unlisted.data.user.db.LineEntity;

import java.util.ArrayList;
import java.util.List;

public final class LinesDao_Impl implements LinesDao {
  /**
   * Shared by all methods; every statement and query below runs against this database and its
   * transactions.
   */
  private final RoomDatabase __db;

  /**
   * Writes whole ForwardingNumberEntity objects; its SQL and bind order are defined in the
   * constructor.
   */
  private final EntityInsertionAdapter<ForwardingNumberEntity> __insertionAdapterOfForwardingNumberEntity;

  /**
   * Each of these shared statements is compiled once and reused; a caller must release it after
   * use so the next acquire can reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteForwardingNumber;

  private final SharedSQLiteStatement __preparedStmtOfUpdateLine;

  private final SharedSQLiteStatement __preparedStmtOfUpdateGreetingUrl;

  public LinesDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfForwardingNumberEntity = new EntityInsertionAdapter<ForwardingNumberEntity>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means inserting an entity whose id already exists overwrites that row instead
        // of failing on the key conflict.
        return "INSERT OR REPLACE INTO `ForwardingNumberEntity` (`id`,`phone_number`,`friendly_name`,`description`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ForwardingNumberEntity value) {
        // Bind indexes 1 to 4 must follow the column order in the INSERT list above; a null string
        // field is stored as SQL NULL.
        stmt.bindLong(1, value.getId());
        if (value.getPhone_number() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPhone_number());
        }
        if (value.getFriendly_name() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getFriendly_name());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDescription());
        }
      }
    };
    this.__preparedStmtOfDeleteForwardingNumber = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM ForwardingNumberEntity WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateLine = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The seven placeholders are bound by position in updateLine, so reordering columns here
        // requires the same change there.
        final String _query = "UPDATE LineEntity SET description=?, enabled=?, send_calls_to_vm=?, forwarding_line_id=?, color=?, notification_type=? WHERE id=?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateGreetingUrl = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE LineEntity SET greeting_url=? WHERE id=?";
        return _query;
      }
    };
  }

  @Override
  public long insertForwardingNumber(ForwardingNumberEntity forwardingNumberEntity) {
    // Guards against running this blocking call while a suspending transaction is open.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the row id of the inserted or replaced row, and the transaction commits only if
      // this call does not throw.
      long _result = __insertionAdapterOfForwardingNumberEntity.insertAndReturnId(forwardingNumberEntity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // Runs even on failure, so an exception leaves the transaction rolled back instead of open.
      __db.endTransaction();
    }
  }

  @Override
  public void deleteForwardingNumber(long id) {
    __db.assertNotSuspendingTransaction();
    // Binding happens before the transaction begins; if the id matches no row, the delete simply
    // affects nothing.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteForwardingNumber.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after the transaction ends, whether or not the delete succeeded, so the shared
      // statement is never left held.
      __preparedStmtOfDeleteForwardingNumber.release(_stmt);
    }
  }

  @Override
  public void updateLine(int id, String description, Boolean enabled, Boolean sendCallsToVM,
      Integer lineIdToForward, String color, int notificationType) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateLine.acquire();
    int _argIndex = 1;
    if (description == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, description);
    }
    _argIndex = 2;
    final Integer _tmp;
    // Booleans are stored as integers: true binds 1, false binds 0, and null binds SQL NULL, for
    // example enabled = false writes 0.
    if (enabled == null) {
      _tmp = null;
    } else {
      _tmp = enabled ? 1 : 0;
    }
    if (_tmp == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, _tmp);
    }
    _argIndex = 3;
    final Integer _tmp_1;
    if (sendCallsToVM == null) {
      _tmp_1 = null;
    } else {
      _tmp_1 = sendCallsToVM ? 1 : 0;
    }
    if (_tmp_1 == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, _tmp_1);
    }
    _argIndex = 4;
    // A null forwarding line id clears the column to NULL.
    if (lineIdToForward == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, lineIdToForward);
    }
    _argIndex = 5;
    if (color == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, color);
    }
    _argIndex = 6;
    // The notification type is a primitive int, so it is always bound and never NULL.
    _stmt.bindLong(_argIndex, notificationType);
    _argIndex = 7;
    // The id goes last because the WHERE placeholder is the seventh in the statement; if no line
    // has this id, no row changes.
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Release follows endTransaction in the finally block so the statement returns to reuse even
      // when the update throws.
      __preparedStmtOfUpdateLine.release(_stmt);
    }
  }

  @Override
  public void updateGreetingUrl(int lineId, String url) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateGreetingUrl.acquire();
    // A null url stores NULL in greeting_url for that line.
    int _argIndex = 1;
    if (url == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, url);
    }
    _argIndex = 2;
    // The line id fills the WHERE placeholder, the second one in the statement.
    _stmt.bindLong(_argIndex, lineId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateGreetingUrl.release(_stmt);
    }
  }

  @Override
  public List<ForwardingNumberEntity> getForwardingNumbers() {
    // The ORDER BY makes the list come back by ascending id.
    final String _sql = "SELECT * FROM ForwardingNumberEntity ORDER BY id ASC";
    // The query object is pooled; zero declares that this SQL has no arguments to bind.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name, so the mapping does not depend on column order; a missing
      // column throws here.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_number");
      final int _cursorIndexOfFriendlyName = CursorUtil.getColumnIndexOrThrow(_cursor, "friendly_name");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      // Presized to the row count; an empty table yields an empty list, never null.
      final List<ForwardingNumberEntity> _result = new ArrayList<ForwardingNumberEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ForwardingNumberEntity _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpPhone_number;
        _tmpPhone_number = _cursor.getString(_cursorIndexOfPhoneNumber);
        final String _tmpFriendly_name;
        _tmpFriendly_name = _cursor.getString(_cursorIndexOfFriendlyName);
        final String _tmpDescription;
        _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        // One entity is built per row, in the cursor's order.
        _item = new ForwardingNumberEntity(_tmpId,_tmpPhone_number,_tmpFriendly_name,_tmpDescription);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query object returned to its pool even if mapping a row
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LineEntity getLine(int lineId) {
    final String _sql = "SELECT * FROM LineEntity WHERE id=?";
    // The argument count of one matches the single id placeholder bound next.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, lineId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "enabled");
      final int _cursorIndexOfLocal = CursorUtil.getColumnIndexOrThrow(_cursor, "local");
      final int _cursorIndexOfPhoneNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_number");
      final int _cursorIndexOfFriendlyName = CursorUtil.getColumnIndexOrThrow(_cursor, "friendly_name");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfForwardingLineId = CursorUtil.getColumnIndexOrThrow(_cursor, "forwarding_line_id");
      final int _cursorIndexOfSendCallsToVm = CursorUtil.getColumnIndexOrThrow(_cursor, "send_calls_to_vm");
      final int _cursorIndexOfExpirationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "expiration_date");
      final int _cursorIndexOfPlanId = CursorUtil.getColumnIndexOrThrow(_cursor, "planId");
      final int _cursorIndexOfColor = CursorUtil.getColumnIndexOrThrow(_cursor, "color");
      final int _cursorIndexOfNotificationType = CursorUtil.getColumnIndexOrThrow(_cursor, "notification_type");
      final int _cursorIndexOfGreetingUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "greeting_url");
      final LineEntity _result;
      // Only the first row is read; since id is matched with equality, no row means the method
      // returns null.
      if(_cursor.moveToFirst()) {
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final Boolean _tmpEnabled;
        final Integer _tmp;
        // Nullable boolean columns are read in two steps: a NULL column becomes null, otherwise
        // any nonzero integer means true, for example 2 maps to true and 0 to false.
        if (_cursor.isNull(_cursorIndexOfEnabled)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfEnabled);
        }
        if (_tmp == null) {
          _tmpEnabled = null;
        } else {
          _tmpEnabled = _tmp != 0;
        }
        final Boolean _tmpLocal;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfLocal)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfLocal);
        }
        if (_tmp_1 == null) {
          _tmpLocal = null;
        } else {
          _tmpLocal = _tmp_1 != 0;
        }
        final String _tmpPhone_number;
        _tmpPhone_number = _cursor.getString(_cursorIndexOfPhoneNumber);
        final String _tmpFriendly_name;
        _tmpFriendly_name = _cursor.getString(_cursorIndexOfFriendlyName);
        final String _tmpDescription;
        _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        final Integer _tmpForwarding_line_id;
        // Nullable numeric columns are checked with isNull first so that NULL maps to a null
        // Integer or Long instead of a number.
        if (_cursor.isNull(_cursorIndexOfForwardingLineId)) {
          _tmpForwarding_line_id = null;
        } else {
          _tmpForwarding_line_id = _cursor.getInt(_cursorIndexOfForwardingLineId);
        }
        final Boolean _tmpSend_calls_to_vm;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfSendCallsToVm)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfSendCallsToVm);
        }
        if (_tmp_2 == null) {
          _tmpSend_calls_to_vm = null;
        } else {
          _tmpSend_calls_to_vm = _tmp_2 != 0;
        }
        final Long _tmpExpiration_date;
        if (_cursor.isNull(_cursorIndexOfExpirationDate)) {
          _tmpExpiration_date = null;
        } else {
          _tmpExpiration_date = _cursor.getLong(_cursorIndexOfExpirationDate);
        }
        final String _tmpPlanId;
        _tmpPlanId = _cursor.getString(_cursorIndexOfPlanId);
        final String _tmpColor;
        _tmpColor = _cursor.getString(_cursorIndexOfColor);
        final int _tmpNotification_type;
        // Read with getInt into a primitive, without an isNull check, unlike the nullable columns
        // above.
        _tmpNotification_type = _cursor.getInt(_cursorIndexOfNotificationType);
        final String _tmpGreeting_url;
        _tmpGreeting_url = _cursor.getString(_cursorIndexOfGreetingUrl);
        // Constructor arguments follow the entity's parameter order, which differs from nothing in
        // the SQL since columns were fetched by name.
        _result = new LineEntity(_tmpId,_tmpEnabled,_tmpLocal,_tmpPhone_number,_tmpFriendly_name,_tmpDescription,_tmpForwarding_line_id,_tmpSend_calls_to_vm,_tmpExpiration_date,_tmpPlanId,_tmpColor,_tmpNotification_type,_tmpGreeting_url);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // Both cleanup steps run on every path, including when no row matched.
      _statement.release();
    }
  }
}
