/*
 * Implements ProfileDao on Room's connection API. upsertAll writes the list in one transaction
 * through an INSERT OR REPLACE adapter. getAll reads every profile on a read-only connection and
 * copies each row into a new ProfileEntity, looking up columns by name. A profile whose serverId
 * already exists replaces the stored row as a whole.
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
public final class ProfileDao_Impl implements ProfileDao {
  private final RoomDatabase __db;

  private final EntityInsertAdapter<ProfileEntity> __insertAdapterOfProfileEntity;

  public ProfileDao_Impl(@NonNull final RoomDatabase db) {
    this.__db = db;
    this.__insertAdapterOfProfileEntity = new EntityInsertAdapter<ProfileEntity>() {
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final ProfileEntity entity) {
        // Placeholders follow the column order in createQuery: lastUsedAt, serverId, then
        // displayName.
        statement.bindLong(1, entity.lastUsedAt);
        // A null serverId binds NULL here rather than failing in this method.
        if (entity.serverId == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.serverId);
        }
        if (entity.displayName == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.displayName);
        }
      }

      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `profiles` (`lastUsedAt`,`serverId`,`displayName`) VALUES (?,?,?)";
      }
    };
  }

  @Override
  public void upsertAll(final List<ProfileEntity> profiles) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // Each profile is inserted in turn within the same transaction; an empty list writes
      // nothing.
      __insertAdapterOfProfileEntity.insert(_connection, profiles);
      return null;
    });
  }

  @Override
  public List<ProfileEntity> getAll() {
    // Rows are sorted by displayName; with no profiles the result is an empty list, not null.
    final String _sql = "SELECT * FROM profiles ORDER BY displayName";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Columns are resolved by name, so the order produced by SELECT * does not matter.
        final int _columnIndexOfLastUsedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastUsedAt");
        final int _columnIndexOfServerId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverId");
        final int _columnIndexOfDisplayName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "displayName");
        final List<ProfileEntity> _result = new ArrayList<ProfileEntity>();
        while (_stmt.step()) {
          final ProfileEntity _item;
          _item = new ProfileEntity();
          _item.lastUsedAt = _stmt.getLong(_columnIndexOfLastUsedAt);
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _item.serverId = null;
          } else {
            _item.serverId = _stmt.getText(_columnIndexOfServerId);
          }
          if (_stmt.isNull(_columnIndexOfDisplayName)) {
            _item.displayName = null;
          } else {
            _item.displayName = _stmt.getText(_columnIndexOfDisplayName);
          }
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
