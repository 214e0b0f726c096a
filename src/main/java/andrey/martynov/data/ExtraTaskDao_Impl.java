/*
 * Implements ExtraTaskDao directly on Room's connection API. Each method runs a blocking block on
 * the database: writes run inside a transaction, and reads use a read-only connection. Both upsert
 * methods share one insert adapter whose INSERT OR REPLACE statement binds eight entity fields by
 * position. Reads look up each column by name and copy it into a new ExtraTaskEntity. Booleans are
 * stored as 1 or 0, and a NULL text column comes back as a null field. Rows are keyed by taskId
 * plus serverExtraId, so an upsert with an existing pair replaces the stored row.
 */
package andrey.martynov.data;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ExtraTaskDao_Impl implements ExtraTaskDao {
  // Database passed in by the caller; each method obtains its connection through it for the length
  // of one call.
  private final RoomDatabase __db;

  // Built once in the constructor and reused by upsert and upsertAll; it holds the SQL text and
  // the mapping from fields to placeholders.
  private final EntityInsertAdapter<ExtraTaskEntity> __insertAdapterOfExtraTaskEntity;

  public ExtraTaskDao_Impl(@NonNull final RoomDatabase db) {
    this.__db = db;
    this.__insertAdapterOfExtraTaskEntity = new EntityInsertAdapter<ExtraTaskEntity>() {
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final ExtraTaskEntity entity) {
        // Placeholders 1 to 8 follow the column list in createQuery exactly, so adding or
        // reordering a column means changing both places. Booleans bind as 1 or 0, e.g. isDone
        // true binds 1.
        statement.bindLong(1, entity.isDone ? 1L : 0L);
        statement.bindLong(2, entity.localDirty ? 1L : 0L);
        statement.bindLong(3, entity.serverExtraId);
        statement.bindLong(4, entity.taskId);
        // A null string binds SQL NULL; the entity defaults these fields to the empty string, so
        // NULL is stored only when a caller sets a field to null.
        if (entity.title == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.title);
        }
        if (entity.description == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.description);
        }
        if (entity.comment == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.comment);
        }
        if (entity.photoPath == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.photoPath);
        }
      }

      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE removes any row with the same taskId and serverExtraId before inserting.
        // Every column, including isDone and localDirty, then takes the new entity's value;
        // nothing is merged with the old row.
        return "INSERT OR REPLACE INTO `extra_tasks` (`isDone`,`localDirty`,`serverExtraId`,`taskId`,`title`,`description`,`comment`,`photoPath`) VALUES (?,?,?,?,?,?,?,?)";
      }
    };
  }

  @Override
  public void upsert(final ExtraTaskEntity extra) {
    // The flags false, true ask for a writable connection inside a transaction, so the row is
    // committed only if the block returns normally.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfExtraTaskEntity.insert(_connection, extra);
      return null;
    });
  }

  @Override
  public void upsertAll(final List<ExtraTaskEntity> extras) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // The adapter inserts the list elements one after another in the same transaction, so an
      // exception partway through rolls back the rows already written.
      __insertAdapterOfExtraTaskEntity.insert(_connection, extras);
      return null;
    });
  }

  @Override
  public ExtraTaskEntity get(final long taskId, final long extraId) {
    final String _sql = "SELECT * FROM extra_tasks WHERE taskId=? AND serverExtraId=? LIMIT 1";
    // The flags true, false ask for a read-only connection without a transaction, and the block's
    // return value becomes the method's result.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, taskId);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, extraId);
        // Columns are found by name, so the column order produced by SELECT * does not matter; a
        // missing column throws instead of reading the wrong slot.
        final int _columnIndexOfIsDone = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isDone");
        final int _columnIndexOfLocalDirty = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localDirty");
        final int _columnIndexOfServerExtraId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverExtraId");
        final int _columnIndexOfTaskId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "taskId");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfDescription = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "description");
        final int _columnIndexOfComment = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "comment");
        final int _columnIndexOfPhotoPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "photoPath");
        final ExtraTaskEntity _result;
        // Only the first row is read, and the composite key allows at most one. With no match the
        // method returns null, so callers must check for it.
        if (_stmt.step()) {
          _result = new ExtraTaskEntity();
          final int _tmp;
          // Any nonzero stored value reads as true: 1 gives true and 0 gives false.
          _tmp = (int) (_stmt.getLong(_columnIndexOfIsDone));
          _result.isDone = _tmp != 0;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfLocalDirty));
          _result.localDirty = _tmp_1 != 0;
          _result.serverExtraId = _stmt.getLong(_columnIndexOfServerExtraId);
          _result.taskId = _stmt.getLong(_columnIndexOfTaskId);
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _result.title = null;
          } else {
            _result.title = _stmt.getText(_columnIndexOfTitle);
          }
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _result.description = null;
          } else {
            _result.description = _stmt.getText(_columnIndexOfDescription);
          }
          if (_stmt.isNull(_columnIndexOfComment)) {
            _result.comment = null;
          } else {
            _result.comment = _stmt.getText(_columnIndexOfComment);
          }
          if (_stmt.isNull(_columnIndexOfPhotoPath)) {
            _result.photoPath = null;
          } else {
            _result.photoPath = _stmt.getText(_columnIndexOfPhotoPath);
          }
        } else {
          _result = null;
        }
        return _result;
      } finally {
        // Closing in finally releases the statement even when binding or reading throws.
        _stmt.close();
      }
    });
  }

  @Override
  public List<ExtraTaskEntity> getForTask(final long taskId) {
    // Rows come back in ascending serverExtraId order; a task with no extras yields an empty list,
    // never null.
    final String _sql = "SELECT * FROM extra_tasks WHERE taskId=? ORDER BY serverExtraId";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, taskId);
        final int _columnIndexOfIsDone = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isDone");
        final int _columnIndexOfLocalDirty = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localDirty");
        final int _columnIndexOfServerExtraId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverExtraId");
        final int _columnIndexOfTaskId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "taskId");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfDescription = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "description");
        final int _columnIndexOfComment = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "comment");
        final int _columnIndexOfPhotoPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "photoPath");
        final List<ExtraTaskEntity> _result = new ArrayList<ExtraTaskEntity>();
        while (_stmt.step()) {
          final ExtraTaskEntity _item;
          _item = new ExtraTaskEntity();
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfIsDone));
          _item.isDone = _tmp != 0;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfLocalDirty));
          _item.localDirty = _tmp_1 != 0;
          _item.serverExtraId = _stmt.getLong(_columnIndexOfServerExtraId);
          _item.taskId = _stmt.getLong(_columnIndexOfTaskId);
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _item.title = null;
          } else {
            _item.title = _stmt.getText(_columnIndexOfTitle);
          }
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _item.description = null;
          } else {
            _item.description = _stmt.getText(_columnIndexOfDescription);
          }
          if (_stmt.isNull(_columnIndexOfComment)) {
            _item.comment = null;
          } else {
            _item.comment = _stmt.getText(_columnIndexOfComment);
          }
          if (_stmt.isNull(_columnIndexOfPhotoPath)) {
            _item.photoPath = null;
          } else {
            _item.photoPath = _stmt.getText(_columnIndexOfPhotoPath);
          }
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public void deleteForTask(final long taskId) {
    final String _sql = "DELETE FROM extra_tasks WHERE taskId=?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, taskId);
        // A single step executes the delete; the number of rows removed is not reported.
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  @Override
  public void markSynced(final long taskId) {
    // Clears localDirty on every extra of the task, whether or not it was dirty, and leaves every
    // other column unchanged.
    final String _sql = "UPDATE extra_tasks SET localDirty=0 WHERE taskId=?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, taskId);
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No type converters are needed because every column maps to a long or to text.
    return Collections.emptyList();
  }
}
