/*
 * Implements UserDao on top of a Room database for three tables: LineEntity, PlanEntity and
 * PreferenceEntity. The constructor builds insert, update and delete statement helpers once, and
 * the write methods reuse them. Each write first checks the thread with
 * assertNotSuspendingTransaction, then runs inside its own transaction, which commits only if the
 * statement returns without throwing. Each read binds its arguments to a pooled RoomSQLiteQuery,
 * maps cursor columns by name into entity constructors, and closes the cursor and releases the
 * query in a finally block. Nullable Booleans are stored as 1, 0 or NULL, and any nonzero value
 * reads back as true.
 */
package com.getkeepsafe.unlisted.data.user.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one RoomDatabase and eight statement helpers, all final and all set in the constructor, so
 * every DAO call on an instance shares the same compiled-statement holders.
 */
@SuppressWarnings("unchecked")
public final class UserDao_Impl implements UserDao {
  /**
   * Database that every query and transaction in this class runs against; its
   * begin/setSuccessful/end calls bracket each write.
   */
  private final RoomDatabase __db;

  /**
   * Writes LineEntity rows with INSERT OR REPLACE, so a row that collides on a unique key replaces
   * the stored row instead of failing.
   */
  private final EntityInsertionAdapter<LineEntity> __insertionAdapterOfLineEntity;

  /**
   * Same replace-on-conflict insert for PlanEntity, used by insertPlans.
   */
  private final EntityInsertionAdapter<PlanEntity> __insertionAdapterOfPlanEntity;

  /**
   * Replace-on-conflict insert for PreferenceEntity, used by insertPref.
   */
  private final EntityInsertionAdapter<PreferenceEntity> __insertionAdapterOfPreferenceEntity;

  /**
   * Updates a PlanEntity row matched by its id; used only by update.
   */
  private final EntityDeletionOrUpdateAdapter<PlanEntity> __updateAdapterOfPlanEntity;

  /**
   * Unparameterised statement that empties LineEntity; taken with acquire and handed back with
   * release around each use.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllLines;

  /**
   * Parameterised delete of one LineEntity row; deleteLine binds argument 1 before running it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteLine;

  /**
   * Unparameterised statement that empties PlanEntity.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllPlans;

  /**
   * Parameterised delete of one PlanEntity row; deletePlan binds argument 1, possibly as NULL.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeletePlan;

  /**
   * Only creates helper objects; no SQL is run here, so construction does not touch table
   * contents.
   */
  public UserDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLineEntity = new EntityInsertionAdapter<LineEntity>(__db) {
      @Override
      public String createQuery() {
        // The 13 column names are listed in the same order as bind indexes 1 to 13 below, so
        // adding or reordering a column means changing both together.
        return "INSERT OR REPLACE INTO `LineEntity` (`id`,`enabled`,`local`,`phone_number`,`friendly_name`,`description`,`forwarding_line_id`,`send_calls_to_vm`,`expiration_date`,`planId`,`color`,`notification_type`,`greeting_url`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LineEntity value) {
        // The id is bound without a null check, so getId yields a primitive value here.
        stmt.bindLong(1, value.getId());
        final Integer _tmp;
        // Tri-state encoding: null is stored as SQL NULL, true as 1 and false as 0. For example,
        // getEnabled() == false binds 0 at index 2.
        _tmp = value.getEnabled() == null ? null : (value.getEnabled() ? 1 : 0);
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, _tmp);
        }
        final Integer _tmp_1;
        // Same 1/0/NULL encoding for the local flag at index 3.
        _tmp_1 = value.getLocal() == null ? null : (value.getLocal() ? 1 : 0);
        if (_tmp_1 == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp_1);
        }
        // Each nullable String binds NULL when absent rather than an empty string, so reads give
        // back null.
        if (value.getPhone_number() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPhone_number());
        }
        if (value.getFriendly_name() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getFriendly_name());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getDescription());
        }
        // Nullable integer reference to another line; NULL is kept, not turned into 0.
        if (value.getForwarding_line_id() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getForwarding_line_id());
        }
        final Integer _tmp_2;
        // The voicemail flag uses the same 1/0/NULL encoding as enabled and local.
        _tmp_2 = value.getSend_calls_to_vm() == null ? null : (value.getSend_calls_to_vm() ? 1 : 0);
        if (_tmp_2 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, _tmp_2);
        }
        // Expiration is stored as a nullable long and read back with getLong in getLines.
        if (value.getExpiration_date() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getExpiration_date());
        }
        if (value.getPlanId() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getPlanId());
        }
        if (value.getColor() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getColor());
        }
        // Notification type is bound with no null check, matching the primitive int read back in
        // getLines.
        stmt.bindLong(12, value.getNotification_type());
        if (value.getGreeting_url() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getGreeting_url());
        }
      }
    };
    this.__insertionAdapterOfPlanEntity = new EntityInsertionAdapter<PlanEntity>(__db) {
      @Override
      public String createQuery() {
        // Nine columns in bind order 1 to 9; unlike LineEntity, the id here is a String and may be
        // bound as NULL.
        return "INSERT OR REPLACE INTO `PlanEntity` (`id`,`title`,`subscription`,`group_id`,`expiration_date`,`num_openings`,`next_opening_at`,`lineId`,`status`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PlanEntity value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTitle());
        }
        final Integer _tmp;
        // Subscription flag uses the 1/0/NULL encoding, decoded in getPlan and getPlans as nonzero
        // meaning true.
        _tmp = value.getSubscription() == null ? null : (value.getSubscription() ? 1 : 0);
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp);
        }
        if (value.getGroup_id() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getGroup_id());
        }
        if (value.getExpiration_date() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getExpiration_date());
        }
        // Opening count and next-opening time are nullable numbers bound as longs, or as NULL when
        // absent.
        if (value.getNum_openings() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getNum_openings());
        }
        if (value.getNext_opening_at() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getNext_opening_at());
        }
        // Line reference bound as a long; getPlan and getPlans read it back with getInt.
        if (value.getLineId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getLineId());
        }
        if (value.getStatus() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getStatus());
        }
      }
    };
    this.__insertionAdapterOfPreferenceEntity = new EntityInsertionAdapter<PreferenceEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `PreferenceEntity` (`name`,`value`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PreferenceEntity value) {
        if (value.getName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getName());
        }
        if (value.getValue() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getValue());
        }
      }
    };
    this.__updateAdapterOfPlanEntity = new EntityDeletionOrUpdateAdapter<PlanEntity>(__db) {
      @Override
      public String createQuery() {
        // Indexes 1 to 9 are the SET values and index 10 is the WHERE key, both taken from the
        // same getId(). So an update can only rewrite the row that already has that id and never
        // changes it. OR ABORT makes a constraint violation throw.
        return "UPDATE OR ABORT `PlanEntity` SET `id` = ?,`title` = ?,`subscription` = ?,`group_id` = ?,`expiration_date` = ?,`num_openings` = ?,`next_opening_at` = ?,`lineId` = ?,`status` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PlanEntity value) {
        // SET values use the same null handling and order as the PlanEntity insert binder above.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getTitle() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getTitle());
        }
        final Integer _tmp;
        _tmp = value.getSubscription() == null ? null : (value.getSubscription() ? 1 : 0);
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp);
        }
        if (value.getGroup_id() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getGroup_id());
        }
        if (value.getExpiration_date() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.getExpiration_date());
        }
        if (value.getNum_openings() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getNum_openings());
        }
        if (value.getNext_opening_at() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getNext_opening_at());
        }
        if (value.getLineId() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getLineId());
        }
        if (value.getStatus() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getStatus());
        }
        // Index 10 is the WHERE key. A null id binds NULL, and `id = NULL` is never true in SQL,
        // so such an update changes no row.
        if (value.getId() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getId());
        }
      }
    };
    // No arguments, so deleteAllLines needs no binding between acquire and execute.
    this.__preparedStmtOfDeleteAllLines = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM LineEntity";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteLine = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Placeholder 1 is the line id bound by deleteLine.
        final String _query = "DELETE FROM LineEntity WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllPlans = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Clears every plan row in one statement.
        final String _query = "DELETE FROM PlanEntity";
        return _query;
      }
    };
    this.__preparedStmtOfDeletePlan = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Placeholder 1 is the plan id bound by deletePlan.
        final String _query = "DELETE FROM PlanEntity WHERE id = ?";
        return _query;
      }
    };
  }

  /**
   * Inserts the rows in list order inside one transaction and returns their SQLite row ids in the
   * same order. An empty list gives an empty result. If any insert throws,
   * setTransactionSuccessful is skipped and endTransaction rolls back every row from this call.
   */
  @Override
  public List<Long> insertLines(final List<LineEntity> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each returned value is the rowid that executeInsert reports for the matching list element.
      final List<Long> _result = __insertionAdapterOfLineEntity.insertAndReturnIdsList(list);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insertPlans(final List<PlanEntity> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final List<Long> _result = __insertionAdapterOfPlanEntity.insertAndReturnIdsList(list);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertPref(final PreferenceEntity preferenceEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfPreferenceEntity.insert(preferenceEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final PlanEntity plan) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfPlanEntity.handle(plan);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllLines() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllLines.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllLines.release(_stmt);
    }
  }

  @Override
  public void deleteLine(final int id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteLine.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteLine.release(_stmt);
    }
  }

  @Override
  public void deleteAllPlans() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllPlans.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllPlans.release(_stmt);
    }
  }

  @Override
  public void deletePlan(final String id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeletePlan.acquire();
    int _argIndex = 1;
    // A null id binds NULL, which `id = ?` never matches, so deletePlan(null) deletes nothing.
    if (id == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, id);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeletePlan.release(_stmt);
    }
  }

  @Override
  public List<LineEntity> getLines() {
    final String _sql = "SELECT * FROM LineEntity";
    // Zero bind arguments, matching the parameter-free SQL; the pooled query goes back to the pool
    // in the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The cursor is read directly (no copy, no cancellation signal), so it must stay open until
    // the loop below ends.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are resolved once by name before the loop. getColumnIndexOrThrow throws
      // if a column is missing, so a schema rename fails at once instead of reading the wrong
      // data.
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
      // The list is presized to the row count so it does not grow during the loop.
      final List<LineEntity> _result = new ArrayList<LineEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final LineEntity _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final Boolean _tmpEnabled;
        final Integer _tmp;
        // Decodes the tri-state flag: NULL becomes null, 0 becomes false, any other integer
        // becomes true. For example, a stored 2 reads back as true, even though the binder only
        // writes 1.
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
        // Strings are read with getString and no isNull check, unlike the numeric columns.
        _tmpPhone_number = _cursor.getString(_cursorIndexOfPhoneNumber);
        final String _tmpFriendly_name;
        _tmpFriendly_name = _cursor.getString(_cursorIndexOfFriendlyName);
        final String _tmpDescription;
        _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        final Integer _tmpForwarding_line_id;
        // Nullable Integer: NULL becomes null instead of the 0 that getInt alone would give.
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
        // Read as a primitive int with no null check, mirroring how the binder writes it.
        _tmpNotification_type = _cursor.getInt(_cursorIndexOfNotificationType);
        final String _tmpGreeting_url;
        _tmpGreeting_url = _cursor.getString(_cursorIndexOfGreetingUrl);
        // Constructor arguments follow the same order as the INSERT column list.
        _item = new LineEntity(_tmpId,_tmpEnabled,_tmpLocal,_tmpPhone_number,_tmpFriendly_name,_tmpDescription,_tmpForwarding_line_id,_tmpSend_calls_to_vm,_tmpExpiration_date,_tmpPlanId,_tmpColor,_tmpNotification_type,_tmpGreeting_url);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled query both run even if mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public PlanEntity getPlan(final String id) {
    final String _sql = "SELECT * FROM PlanEntity WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    // The thread check comes after binding but before the query runs, so nothing touches the
    // database until it passes.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfSubscription = CursorUtil.getColumnIndexOrThrow(_cursor, "subscription");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
      final int _cursorIndexOfExpirationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "expiration_date");
      final int _cursorIndexOfNumOpenings = CursorUtil.getColumnIndexOrThrow(_cursor, "num_openings");
      final int _cursorIndexOfNextOpeningAt = CursorUtil.getColumnIndexOrThrow(_cursor, "next_opening_at");
      final int _cursorIndexOfLineId = CursorUtil.getColumnIndexOrThrow(_cursor, "lineId");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final PlanEntity _result;
      // Only the first matching row is mapped; any further rows are ignored.
      if(_cursor.moveToFirst()) {
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final Boolean _tmpSubscription;
        final Integer _tmp;
        // Same 1/0/NULL to Boolean decoding as the line flags, for example 0 becomes false.
        if (_cursor.isNull(_cursorIndexOfSubscription)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfSubscription);
        }
        if (_tmp == null) {
          _tmpSubscription = null;
        } else {
          _tmpSubscription = _tmp != 0;
        }
        final String _tmpGroup_id;
        _tmpGroup_id = _cursor.getString(_cursorIndexOfGroupId);
        final Long _tmpExpiration_date;
        if (_cursor.isNull(_cursorIndexOfExpirationDate)) {
          _tmpExpiration_date = null;
        } else {
          _tmpExpiration_date = _cursor.getLong(_cursorIndexOfExpirationDate);
        }
        final Integer _tmpNum_openings;
        if (_cursor.isNull(_cursorIndexOfNumOpenings)) {
          _tmpNum_openings = null;
        } else {
          _tmpNum_openings = _cursor.getInt(_cursorIndexOfNumOpenings);
        }
        final Long _tmpNext_opening_at;
        if (_cursor.isNull(_cursorIndexOfNextOpeningAt)) {
          _tmpNext_opening_at = null;
        } else {
          _tmpNext_opening_at = _cursor.getLong(_cursorIndexOfNextOpeningAt);
        }
        final Integer _tmpLineId;
        // The line reference stays null when the column is NULL, so a plan with no line is told
        // apart from one pointing at id 0.
        if (_cursor.isNull(_cursorIndexOfLineId)) {
          _tmpLineId = null;
        } else {
          _tmpLineId = _cursor.getInt(_cursorIndexOfLineId);
        }
        final String _tmpStatus;
        _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
        // Argument order matches the PlanEntity insert and update column order.
        _result = new PlanEntity(_tmpId,_tmpTitle,_tmpSubscription,_tmpGroup_id,_tmpExpiration_date,_tmpNum_openings,_tmpNext_opening_at,_tmpLineId,_tmpStatus);
      } else {
        // No matching row gives null rather than an exception, so callers must check the result.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<PlanEntity> getPlans() {
    final String _sql = "SELECT * FROM PlanEntity";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
      final int _cursorIndexOfSubscription = CursorUtil.getColumnIndexOrThrow(_cursor, "subscription");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
      final int _cursorIndexOfExpirationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "expiration_date");
      final int _cursorIndexOfNumOpenings = CursorUtil.getColumnIndexOrThrow(_cursor, "num_openings");
      final int _cursorIndexOfNextOpeningAt = CursorUtil.getColumnIndexOrThrow(_cursor, "next_opening_at");
      final int _cursorIndexOfLineId = CursorUtil.getColumnIndexOrThrow(_cursor, "lineId");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      // Presized from getCount, as in getLines.
      final List<PlanEntity> _result = new ArrayList<PlanEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final PlanEntity _item;
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final Boolean _tmpSubscription;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfSubscription)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfSubscription);
        }
        if (_tmp == null) {
          _tmpSubscription = null;
        } else {
          _tmpSubscription = _tmp != 0;
        }
        final String _tmpGroup_id;
        _tmpGroup_id = _cursor.getString(_cursorIndexOfGroupId);
        final Long _tmpExpiration_date;
        if (_cursor.isNull(_cursorIndexOfExpirationDate)) {
          _tmpExpiration_date = null;
        } else {
          _tmpExpiration_date = _cursor.getLong(_cursorIndexOfExpirationDate);
        }
        final Integer _tmpNum_openings;
        if (_cursor.isNull(_cursorIndexOfNumOpenings)) {
          _tmpNum_openings = null;
        } else {
          _tmpNum_openings = _cursor.getInt(_cursorIndexOfNumOpenings);
        }
        final Long _tmpNext_opening_at;
        if (_cursor.isNull(_cursorIndexOfNextOpeningAt)) {
          _tmpNext_opening_at = null;
        } else {
          _tmpNext_opening_at = _cursor.getLong(_cursorIndexOfNextOpeningAt);
        }
        final Integer _tmpLineId;
        if (_cursor.isNull(_cursorIndexOfLineId)) {
          _tmpLineId = null;
        } else {
          _tmpLineId = _cursor.getInt(_cursorIndexOfLineId);
        }
        final String _tmpStatus;
        _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
        _item = new PlanEntity(_tmpId,_tmpTitle,_tmpSubscription,_tmpGroup_id,_tmpExpiration_date,_tmpNum_openings,_tmpNext_opening_at,_tmpLineId,_tmpStatus);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public PreferenceEntity getPref(final String name) {
    final String _sql = "SELECT * FROM PreferenceEntity WHERE name = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      final PreferenceEntity _result;
      if(_cursor.moveToFirst()) {
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final String _tmpValue;
        _tmpValue = _cursor.getString(_cursorIndexOfValue);
        // Both fields are copied straight from the row; a stored NULL value is read with getString
        // like the other text columns.
        _result = new PreferenceEntity(_tmpName,_tmpValue);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
