/*
 * Implements the sync-operation queue on the sync_operations table. enqueue inserts a row and
 * returns its id, getPending reads one profile's rows oldest first, recordError bumps a row's
 * retry counter, and three methods remove rows: by id, by unique key, or by profile and task.
 * Every method blocks the calling thread through DBUtil.performBlocking; writes run inside a
 * transaction and reads run outside one. Two adapters are built once in the constructor and hold
 * the insert and delete statements. The query methods prepare their own statement on each call and
 * close it in a finally block.
 */
package andrey.martynov.data;

import androidx.annotation.NonNull;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SyncOperationDao_Impl implements SyncOperationDao {
  // Database that every method runs against through performBlocking.
  private final RoomDatabase __db;

  // Built once and reused by each enqueue call; pairs the INSERT OR REPLACE text with the rule for
  // filling its nine placeholders from an entity.
  private final EntityInsertAdapter<SyncOperationEntity> __insertAdapterOfSyncOperationEntity;

  // Reused by delete; it matches rows on localId alone.
  private final EntityDeleteOrUpdateAdapter<SyncOperationEntity> __deleteAdapterOfSyncOperationEntity;

  public SyncOperationDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfSyncOperationEntity = new EntityInsertAdapter<SyncOperationEntity>() {
      @Override
      protected @NonNull String createQuery() {
        // nullif turns a localId of 0 into NULL, so SQLite assigns a fresh rowid to the integer
        // primary key. For example, localId 0 gets the next free id, while localId 7 replaces the
        // existing row 7. OR REPLACE also removes any row that clashes on another unique
        // constraint before inserting.
        return "INSERT OR REPLACE INTO `sync_operations` (`attempts`,`createdAt`,`localId`,`taskId`,`uniqueKey`,`profileId`,`type`,`categoryKey`,`lastError`) VALUES (?,?,nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final SyncOperationEntity entity) {
        // Placeholder order must match the column list in the query: attempts, createdAt, localId,
        // taskId, then the five text columns.
        statement.bindLong(1, entity.attempts);
        statement.bindLong(2, entity.createdAt);
        // Bound as is; the nullif in the SQL, not this code, handles the unsaved value 0.
        statement.bindLong(3, entity.localId);
        statement.bindLong(4, entity.taskId);
        // Each text field binds SQL NULL when the Java field is null and its text otherwise.
        if (entity.uniqueKey == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.uniqueKey);
        }
        if (entity.profileId == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.profileId);
        }
        if (entity.type == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.type);
        }
        if (entity.categoryKey == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.categoryKey);
        }
        if (entity.lastError == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.lastError);
        }
      }
    };
    this.__deleteAdapterOfSyncOperationEntity = new EntityDeleteOrUpdateAdapter<SyncOperationEntity>() {
      @Override
      protected @NonNull String createQuery() {
        return "DELETE FROM `sync_operations` WHERE `localId` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final SyncOperationEntity entity) {
        // Only the key is bound, so stale values in the entity's other fields have no effect.
        statement.bindLong(1, entity.localId);
      }
    };
  }

  @Override
  public long enqueue(final SyncOperationEntity operation) {
    // Returns the rowid of the inserted row, which becomes its localId; this method does not write
    // that id back into operation.
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      return __insertAdapterOfSyncOperationEntity.insertAndReturnId(_connection, operation);
    });
  }

  @Override
  public void delete(final SyncOperationEntity operation) {
    // A localId that matches no row deletes nothing and raises no error.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __deleteAdapterOfSyncOperationEntity.handle(_connection, operation);
      return null;
    });
  }

  @Override
  public int count() {
    // Counts rows across every profile, read-only and outside a transaction.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final String _sql = "SELECT COUNT(*) FROM sync_operations";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _result;
        // COUNT(*) yields one row, so the 0 branch is only a fallback; the long result is narrowed
        // to int.
        if (_stmt.step()) {
          final int _tmp;
          _tmp = (int) (_stmt.getLong(0));
          _result = _tmp;
        } else {
          _result = 0;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public int countForProfile(final String profileId) {
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final String _sql = "SELECT COUNT(*) FROM sync_operations WHERE profileId=?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null profileId binds NULL, and profileId=NULL is never true in SQL, so the count comes
        // out 0.
        if (profileId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, profileId);
        }
        final int _result;
        if (_stmt.step()) {
          final int _tmp;
          _tmp = (int) (_stmt.getLong(0));
          _result = _tmp;
        } else {
          _result = 0;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public List<SyncOperationEntity> getPending(final String profileId) {
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      // Oldest first by createdAt; rows with equal createdAt keep a fixed order by ascending
      // localId.
      final String _sql = "SELECT * FROM sync_operations WHERE profileId=? ORDER BY createdAt, localId";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // As in countForProfile, a null profileId matches no row and gives an empty list.
        if (profileId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, profileId);
        }
        // Columns are looked up by name in the SELECT * result, so the table's column order does
        // not matter; a missing column throws instead of filling the wrong field.
        final int _columnIndexOfAttempts = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "attempts");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfLocalId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localId");
        final int _columnIndexOfTaskId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "taskId");
        final int _columnIndexOfUniqueKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uniqueKey");
        final int _columnIndexOfProfileId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "profileId");
        final int _columnIndexOfType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "type");
        final int _columnIndexOfCategoryKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "categoryKey");
        final int _columnIndexOfLastError = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastError");
        // A new list on each call, empty rather than null when nothing matches.
        final List<SyncOperationEntity> _result = new ArrayList<SyncOperationEntity>();
        while (_stmt.step()) {
          final SyncOperationEntity _item;
          _item = new SyncOperationEntity();
          final int _tmpAttempts;
          // attempts is read as a long and narrowed back to int.
          _tmpAttempts = (int) (_stmt.getLong(_columnIndexOfAttempts));
          _item.attempts = _tmpAttempts;
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          _item.createdAt = _tmpCreatedAt;
          final long _tmpLocalId;
          _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId);
          _item.localId = _tmpLocalId;
          final long _tmpTaskId;
          _tmpTaskId = _stmt.getLong(_columnIndexOfTaskId);
          _item.taskId = _tmpTaskId;
          final String _tmpUniqueKey;
          // A SQL NULL in a text column comes back as a null field, not an empty string.
          if (_stmt.isNull(_columnIndexOfUniqueKey)) {
            _tmpUniqueKey = null;
          } else {
            _tmpUniqueKey = _stmt.getText(_columnIndexOfUniqueKey);
          }
          _item.uniqueKey = _tmpUniqueKey;
          final String _tmpProfileId;
          if (_stmt.isNull(_columnIndexOfProfileId)) {
            _tmpProfileId = null;
          } else {
            _tmpProfileId = _stmt.getText(_columnIndexOfProfileId);
          }
          _item.profileId = _tmpProfileId;
          final String _tmpType;
          if (_stmt.isNull(_columnIndexOfType)) {
            _tmpType = null;
          } else {
            _tmpType = _stmt.getText(_columnIndexOfType);
          }
          _item.type = _tmpType;
          final String _tmpCategoryKey;
          if (_stmt.isNull(_columnIndexOfCategoryKey)) {
            _tmpCategoryKey = null;
          } else {
            _tmpCategoryKey = _stmt.getText(_columnIndexOfCategoryKey);
          }
          _item.categoryKey = _tmpCategoryKey;
          final String _tmpLastError;
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null;
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError);
          }
          _item.lastError = _tmpLastError;
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public SyncOperationEntity getByUniqueKey(final String uniqueKey) {
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      // uniqueKey has a unique index, so at most one row matches.
      final String _sql = "SELECT * FROM sync_operations WHERE uniqueKey=? LIMIT 1";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null key binds NULL, which matches nothing, so the method returns null.
        if (uniqueKey == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, uniqueKey);
        }
        final int _columnIndexOfAttempts = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "attempts");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfLocalId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localId");
        final int _columnIndexOfTaskId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "taskId");
        final int _columnIndexOfUniqueKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uniqueKey");
        final int _columnIndexOfProfileId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "profileId");
        final int _columnIndexOfType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "type");
        final int _columnIndexOfCategoryKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "categoryKey");
        final int _columnIndexOfLastError = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastError");
        final SyncOperationEntity _result;
        // With LIMIT 1 a single step is enough; when nothing matches the result stays null, and
        // callers must check for that.
        if (_stmt.step()) {
          _result = new SyncOperationEntity();
          final int _tmpAttempts;
          _tmpAttempts = (int) (_stmt.getLong(_columnIndexOfAttempts));
          _result.attempts = _tmpAttempts;
          final long _tmpCreatedAt;
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt);
          _result.createdAt = _tmpCreatedAt;
          final long _tmpLocalId;
          _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId);
          _result.localId = _tmpLocalId;
          final long _tmpTaskId;
          _tmpTaskId = _stmt.getLong(_columnIndexOfTaskId);
          _result.taskId = _tmpTaskId;
          final String _tmpUniqueKey;
          if (_stmt.isNull(_columnIndexOfUniqueKey)) {
            _tmpUniqueKey = null;
          } else {
            _tmpUniqueKey = _stmt.getText(_columnIndexOfUniqueKey);
          }
          _result.uniqueKey = _tmpUniqueKey;
          final String _tmpProfileId;
          if (_stmt.isNull(_columnIndexOfProfileId)) {
            _tmpProfileId = null;
          } else {
            _tmpProfileId = _stmt.getText(_columnIndexOfProfileId);
          }
          _result.profileId = _tmpProfileId;
          final String _tmpType;
          if (_stmt.isNull(_columnIndexOfType)) {
            _tmpType = null;
          } else {
            _tmpType = _stmt.getText(_columnIndexOfType);
          }
          _result.type = _tmpType;
          final String _tmpCategoryKey;
          if (_stmt.isNull(_columnIndexOfCategoryKey)) {
            _tmpCategoryKey = null;
          } else {
            _tmpCategoryKey = _stmt.getText(_columnIndexOfCategoryKey);
          }
          _result.categoryKey = _tmpCategoryKey;
          final String _tmpLastError;
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null;
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError);
          }
          _result.lastError = _tmpLastError;
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public void deleteByUniqueKey(final String uniqueKey) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // Removes the row with this key, if any. A null key removes nothing.
      final String _sql = "DELETE FROM sync_operations WHERE uniqueKey=?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (uniqueKey == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, uniqueKey);
        }
        // One step executes the DELETE; it returns no rows to read.
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  @Override
  public void deleteForTask(final String profileId, final long taskId) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // Both conditions must hold, so only that task's operations within that profile are removed;
      // a null profileId removes nothing.
      final String _sql = "DELETE FROM sync_operations WHERE profileId=? AND taskId=?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (profileId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, profileId);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, taskId);
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  @Override
  public void recordError(final long id, final String error) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // The increment uses the stored value inside SQL, so the caller does not read the row first.
      // For example, attempts 2 becomes 3 and lastError is overwritten with the new message.
      final String _sql = "UPDATE sync_operations SET attempts=attempts+1, lastError=? WHERE localId=?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (error == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, error);
        }
        _argIndex = 2;
        // id is the localId; an id that matches no row updates nothing and raises no error.
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No type converters are needed because every mapped field is a primitive or a String.
    return Collections.emptyList();
  }
}
