/*
 * Implements DefectDao against the defects table with prepared SQLite statements run through the
 * shared RoomDatabase. The constructor builds two reusable adapters, one that inserts or replaces
 * a whole DefectEntity and one that deletes by primary key. The write methods go through these
 * adapters or through their own UPDATE and DELETE statements. Each method blocks the caller until
 * its work is done, and rows map to entities column by column, with SQL NULL kept as Java null and
 * localDirty stored as 0 or 1.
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

@SuppressWarnings({"unchecked", "deprecation", "this-escape"})
public final class DefectDao_Impl implements DefectDao {
  // Database whose connections each method borrows for one blocking unit of work.
  private final RoomDatabase __db;

  private final EntityInsertAdapter<DefectEntity> __insertAdapterOfDefectEntity;

  private final EntityDeleteOrUpdateAdapter<DefectEntity> __deleteAdapterOfDefectEntity;

  public DefectDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // nullif(?, 0) turns a localId of 0 into NULL, so SQLite generates a new id for an unsaved
    // entity, while any other id replaces the row with that id. For example, upserting an entity
    // with localId 0 might store it as row 7 and return 7; upserting it again with localId 7
    // replaces row 7.
    this.__insertAdapterOfDefectEntity = new EntityInsertAdapter<DefectEntity>() {
      @Override
      protected @NonNull String createQuery() {
        return "INSERT OR REPLACE INTO `defects` (`localId`,`taskId`,`categoryKey`,`defectType`,`skuName`,`expiryDate`,`comment`,`photoPath`,`localDirty`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final DefectEntity entity) {
        // Bind positions follow the column list in the INSERT text, so both must change together.
        statement.bindLong(1, entity.localId);
        statement.bindLong(2, entity.taskId);
        // Entity strings default to "", but a field set to null is stored as SQL NULL rather than
        // an empty string.
        if (entity.categoryKey == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.categoryKey);
        }
        if (entity.defectType == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.defectType);
        }
        if (entity.skuName == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.skuName);
        }
        if (entity.expiryDate == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.expiryDate);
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
        // SQLite has no boolean type, so the flag is stored as 1 or 0.
        final int _tmp = entity.localDirty ? 1 : 0;
        statement.bindLong(9, _tmp);
      }
    };
    // Only localId is bound, so the other fields of the passed entity are ignored, and an id with
    // no row deletes nothing.
    this.__deleteAdapterOfDefectEntity = new EntityDeleteOrUpdateAdapter<DefectEntity>() {
      @Override
      protected @NonNull String createQuery() {
        return "DELETE FROM `defects` WHERE `localId` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final DefectEntity entity) {
        statement.bindLong(1, entity.localId);
      }
    };
  }

  @Override
  public long upsert(final DefectEntity defect) {
    // The flags run this as a write inside a transaction. insertAndReturnId returns the row id
    // SQLite assigned or reused, which is how a caller learns the id of a new defect.
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      return __insertAdapterOfDefectEntity.insertAndReturnId(_connection, defect);
    });
  }

  @Override
  public void delete(final DefectEntity defect) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __deleteAdapterOfDefectEntity.handle(_connection, defect);
      return null;
    });
  }

  @Override
  public DefectEntity get(final long id) {
    final String _sql = "SELECT * FROM defects WHERE localId=? LIMIT 1";
    // Reads run with the read-only flag set and no transaction.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        // Column positions are looked up by name once before stepping. getColumnIndexOrThrow
        // throws if the table lacks a column, so the code never reads a wrong index.
        final int _columnIndexOfLocalId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localId");
        final int _columnIndexOfTaskId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "taskId");
        final int _columnIndexOfCategoryKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "categoryKey");
        final int _columnIndexOfDefectType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "defectType");
        final int _columnIndexOfSkuName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "skuName");
        final int _columnIndexOfExpiryDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "expiryDate");
        final int _columnIndexOfComment = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "comment");
        final int _columnIndexOfPhotoPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "photoPath");
        final int _columnIndexOfLocalDirty = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localDirty");
        final DefectEntity _result;
        // A false step means no row has this id, and the method returns null instead of throwing.
        if (_stmt.step()) {
          _result = new DefectEntity();
          _result.localId = _stmt.getLong(_columnIndexOfLocalId);
          _result.taskId = _stmt.getLong(_columnIndexOfTaskId);
          if (_stmt.isNull(_columnIndexOfCategoryKey)) {
            _result.categoryKey = null;
          } else {
            _result.categoryKey = _stmt.getText(_columnIndexOfCategoryKey);
          }
          if (_stmt.isNull(_columnIndexOfDefectType)) {
            _result.defectType = null;
          } else {
            _result.defectType = _stmt.getText(_columnIndexOfDefectType);
          }
          if (_stmt.isNull(_columnIndexOfSkuName)) {
            _result.skuName = null;
          } else {
            _result.skuName = _stmt.getText(_columnIndexOfSkuName);
          }
          if (_stmt.isNull(_columnIndexOfExpiryDate)) {
            _result.expiryDate = null;
          } else {
            _result.expiryDate = _stmt.getText(_columnIndexOfExpiryDate);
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
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfLocalDirty));
          // Any nonzero stored value reads as true.
          _result.localDirty = _tmp != 0;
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
  public List<DefectEntity> getForTask(final long taskId) {
    final String _sql = "SELECT * FROM defects WHERE taskId=? ORDER BY localId";
    // Returns an empty list, never null, when the task has no defects. Rows come back in localId
    // order.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, taskId);
        final int _columnIndexOfLocalId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localId");
        final int _columnIndexOfTaskId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "taskId");
        final int _columnIndexOfCategoryKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "categoryKey");
        final int _columnIndexOfDefectType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "defectType");
        final int _columnIndexOfSkuName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "skuName");
        final int _columnIndexOfExpiryDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "expiryDate");
        final int _columnIndexOfComment = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "comment");
        final int _columnIndexOfPhotoPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "photoPath");
        final int _columnIndexOfLocalDirty = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localDirty");
        final List<DefectEntity> _result = new ArrayList<DefectEntity>();
        while (_stmt.step()) {
          final DefectEntity _item;
          _item = new DefectEntity();
          _item.localId = _stmt.getLong(_columnIndexOfLocalId);
          _item.taskId = _stmt.getLong(_columnIndexOfTaskId);
          if (_stmt.isNull(_columnIndexOfCategoryKey)) {
            _item.categoryKey = null;
          } else {
            _item.categoryKey = _stmt.getText(_columnIndexOfCategoryKey);
          }
          if (_stmt.isNull(_columnIndexOfDefectType)) {
            _item.defectType = null;
          } else {
            _item.defectType = _stmt.getText(_columnIndexOfDefectType);
          }
          if (_stmt.isNull(_columnIndexOfSkuName)) {
            _item.skuName = null;
          } else {
            _item.skuName = _stmt.getText(_columnIndexOfSkuName);
          }
          if (_stmt.isNull(_columnIndexOfExpiryDate)) {
            _item.expiryDate = null;
          } else {
            _item.expiryDate = _stmt.getText(_columnIndexOfExpiryDate);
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
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfLocalDirty));
          _item.localDirty = _tmp != 0;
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
    // Removes every defect of the task in one statement; an unknown taskId changes nothing.
    final String _sql = "DELETE FROM defects WHERE taskId=?";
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

  @Override
  public void markSynced(final long taskId) {
    // Clears the flag on every defect of the task, whether or not it was dirty, so a defect edited
    // after the data being synced was read would also be marked clean.
    final String _sql = "UPDATE defects SET localDirty=0 WHERE taskId=?";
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

  @Override
  public void setPhoto(final long id, final String path) {
    final String _sql = "UPDATE defects SET photoPath=? WHERE localId=?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null path is stored as SQL NULL. An id with no matching row updates nothing and raises
        // no error.
        if (path == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, path);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // The list is empty because every field is a long, String or boolean, which map straight to
  // SQLite types without converters.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
