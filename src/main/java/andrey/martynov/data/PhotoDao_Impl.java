/*
 * Stores and reads photo records in the SQLite table photos through Room, turning each PhotoEntity
 * into bound statement parameters and each result row back into a PhotoEntity. Each instance
 * method other than observeForTask runs through DBUtil.performBlocking on the one RoomDatabase
 * kept in __db. Writes use a write connection inside a transaction, and reads use a read-only
 * connection without one. observeForTask instead hands its query to the database's invalidation
 * tracker, so it reruns after writes to photos. Two adapters built once in the constructor carry
 * the whole-entity insert and delete, while every other method prepares its own SQL, binds
 * arguments by position, steps, and closes the statement in a finally block.
 */
package andrey.martynov.data;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Silences unchecked, deprecation and removal warnings for the whole class, including every copy
 * of the row mapping below; it has no effect at run time. The class keeps no state besides the
 * database and the two adapters, and all three are set once in the constructor and never
 * reassigned.
 */
@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class PhotoDao_Impl implements PhotoDao {
  // The database every method works against. It supplies the connections that performBlocking
  // opens, and the invalidation tracker that observeForTask registers its query with. All reads
  // and writes in this class go through this one instance.
  private final RoomDatabase __db;

  // Built once in the constructor and shared by insert and upsert. It pairs the INSERT OR REPLACE
  // statement with the code that binds all 26 columns of a PhotoEntity, so both methods write
  // exactly the same columns in the same order.
  private final EntityInsertAdapter<PhotoEntity> __insertAdapterOfPhotoEntity;

  // Built once in the constructor and used only by delete. It matches rows by localId alone, so
  // two entities with equal localId delete the same row whatever their other fields hold.
  private final EntityDeleteOrUpdateAdapter<PhotoEntity> __deleteAdapterOfPhotoEntity;

  // Only creates the two adapters from their SQL text and binding code. No statement is prepared
  // and no connection is opened here; that happens later, inside each method's performBlocking
  // block, so building the DAO does not touch the database.
  public PhotoDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // The insert adapter supplies two things: the SQL text, and a bind step that fills its
    // placeholders from one entity. The adapter calls bind once per entity it writes.
    this.__insertAdapterOfPhotoEntity = new EntityInsertAdapter<PhotoEntity>() {
      @Override
      protected String createQuery() {
        // INSERT OR REPLACE means that a row colliding with an existing key is removed and the new
        // row written in its place, so insert and upsert both overwrite rather than fail. The
        // column list fixes the placeholder positions used in bind below. Position 8 is localId,
        // wrapped in nullif(?, 0) so that a localId of 0 reaches the table as NULL instead of the
        // literal key 0. For example, localId 0 binds 0 and nullif turns it into NULL, while
        // localId 42 stays 42.
        return "INSERT OR REPLACE INTO `photos` (`captureMetadata`,`serverConfirmedAt`,`createdAt`,`captureLatitude`,`captureLongitude`,`captureAccuracy`,`captureGpsAt`,`localId`,`serverJobId`,`serverPhotoId`,`taskId`,`uploaded`,`kind`,`formField`,`clientId`,`categoryKey`,`operation`,`localPath`,`serverUrl`,`aiStatus`,`aiResultText`,`detectedCategory`,`qualityMode`,`imageWidth`,`imageHeight`,`fileSizeBytes`) VALUES (?,?,?,?,?,?,?,nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement, final PhotoEntity entity) {
        // Each bind index must equal the column's position in the list above, so reordering or
        // adding a column means renumbering every later bind. Nullable text and boxed numbers take
        // the bindNull branch when null, because the typed bind methods need a real value and
        // unboxing a null would throw.
        if (entity.captureMetadata == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.captureMetadata);
        }
        // serverConfirmedAt and createdAt are bound as plain longs with no null branch, so they
        // always carry a number. A serverConfirmedAt of 0 is what confirmReceipt and
        // cleanupCandidates treat as not yet confirmed.
        statement.bindLong(2, entity.serverConfirmedAt);
        statement.bindLong(3, entity.createdAt);
        // Latitude, longitude and accuracy are boxed, so a missing fix is stored as SQL NULL
        // rather than 0. This keeps a real coordinate of 0.0 distinguishable from no coordinate at
        // all, and the read side restores null by calling isNull first.
        if (entity.captureLatitude == null) {
          statement.bindNull(4);
        } else {
          statement.bindDouble(4, entity.captureLatitude);
        }
        if (entity.captureLongitude == null) {
          statement.bindNull(5);
        } else {
          statement.bindDouble(5, entity.captureLongitude);
        }
        // captureAccuracy is widened from float to double when bound. The queries narrow it back
        // with a (float) cast, so the value survives the round trip unchanged.
        if (entity.captureAccuracy == null) {
          statement.bindNull(6);
        } else {
          statement.bindDouble(6, entity.captureAccuracy);
        }
        // captureGpsAt has no null branch, unlike the coordinates above, so a photo without a fix
        // still stores a number here.
        statement.bindLong(7, entity.captureGpsAt);
        // localId is bound unchanged; it is the nullif in the SQL, not this code, that turns 0
        // into NULL.
        statement.bindLong(8, entity.localId);
        statement.bindLong(9, entity.serverJobId);
        statement.bindLong(10, entity.serverPhotoId);
        statement.bindLong(11, entity.taskId);
        // The boolean is stored as 1 or 0, because SQLite has no boolean type. The readers treat
        // any nonzero value as true.
        final int _tmp = entity.uploaded ? 1 : 0;
        statement.bindLong(12, _tmp);
        // The text columns from kind through qualityMode all follow the same rule: null is stored
        // as SQL NULL and never as an empty string. This matters for the != '' checks in the
        // queries, because NULL and '' behave differently there.
        if (entity.kind == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, entity.kind);
        }
        if (entity.formField == null) {
          statement.bindNull(14);
        } else {
          statement.bindText(14, entity.formField);
        }
        if (entity.clientId == null) {
          statement.bindNull(15);
        } else {
          statement.bindText(15, entity.clientId);
        }
        if (entity.categoryKey == null) {
          statement.bindNull(16);
        } else {
          statement.bindText(16, entity.categoryKey);
        }
        if (entity.operation == null) {
          statement.bindNull(17);
        } else {
          statement.bindText(17, entity.operation);
        }
        if (entity.localPath == null) {
          statement.bindNull(18);
        } else {
          statement.bindText(18, entity.localPath);
        }
        if (entity.serverUrl == null) {
          statement.bindNull(19);
        } else {
          statement.bindText(19, entity.serverUrl);
        }
        if (entity.aiStatus == null) {
          statement.bindNull(20);
        } else {
          statement.bindText(20, entity.aiStatus);
        }
        if (entity.aiResultText == null) {
          statement.bindNull(21);
        } else {
          statement.bindText(21, entity.aiResultText);
        }
        if (entity.detectedCategory == null) {
          statement.bindNull(22);
        } else {
          statement.bindText(22, entity.detectedCategory);
        }
        if (entity.qualityMode == null) {
          statement.bindNull(23);
        } else {
          statement.bindText(23, entity.qualityMode);
        }
        // Width, height and file size are bound as longs with no null branch, so every row carries
        // a number for each of them.
        statement.bindLong(24, entity.imageWidth);
        statement.bindLong(25, entity.imageHeight);
        statement.bindLong(26, entity.fileSizeBytes);
      }
    };
    // The delete adapter deletes by localId only. It needs no column list because the WHERE clause
    // names the one key column.
    this.__deleteAdapterOfPhotoEntity = new EntityDeleteOrUpdateAdapter<PhotoEntity>() {
      @Override
      protected String createQuery() {
        return "DELETE FROM `photos` WHERE `localId` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement, final PhotoEntity entity) {
        // Only localId is read from the entity. An entity whose localId matches no row leaves the
        // table unchanged and raises no error.
        statement.bindLong(1, entity.localId);
      }
    };
  }

  @Override
  public long insert(final PhotoEntity photo) {
    // The false and true arguments mean "not read-only" and "in a transaction", so the write runs
    // on the write connection and is rolled back if it throws. insertAndReturnId gives back the
    // row id of the written row. Because the statement is INSERT OR REPLACE, a clash with an
    // existing key replaces that row instead of failing.
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      return __insertAdapterOfPhotoEntity.insertAndReturnId(_connection, photo);
    });
  }

  @Override
  public void upsert(final PhotoEntity photo) {
    // Uses the same statement as insert, so the only difference is that the new row id is
    // discarded. The block returns null because performBlocking always expects a value from it.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfPhotoEntity.insert(_connection, photo);
      return null;
    });
  }

  @Override
  public void delete(final PhotoEntity photo) {
    // Runs the localId-based delete inside a write transaction. handle works out how many rows
    // were removed, but that count is not passed back to the caller.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __deleteAdapterOfPhotoEntity.handle(_connection, photo);
      return null;
    });
  }

  @Override
  public int countForTask(final long taskId) {
    // The true and false arguments mean "read-only" and "no transaction", as for every other query
    // in this class except observeForTask. A read therefore sees only changes that have already
    // been committed.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      // COUNT(*) always yields exactly one row, giving 0 when the task has no photos. The else
      // branch below, which also gives 0, is reached only if step produces no row at all.
      final String _sql = "SELECT COUNT(*) FROM photos WHERE taskId=?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // taskId is the only placeholder, so the argument index stays at 1.
        _stmt.bindLong(_argIndex, taskId);
        final int _result;
        if (_stmt.step()) {
          final int _tmp;
          // The count is read as a long and narrowed to int. A count above Integer.MAX_VALUE would
          // wrap to a negative number.
          _tmp = (int) (_stmt.getLong(0));
          _result = _tmp;
        } else {
          _result = 0;
        }
        return _result;
      } finally {
        // Closing in finally releases the prepared statement even when binding or stepping throws.
        // The same pattern ends every method below.
        _stmt.close();
      }
    });
  }

  // Lists photos that still have a local path and whose upload the server has confirmed before a
  // cutoff. The before argument is compared with serverConfirmedAt, so it must be on the same time
  // scale as the at value passed to confirmReceipt. photos.taskId is joined against
  // tasks.serverId, so in this query photos.taskId holds the task's server id.
  @Override
  public List<PhotoEntity> cleanupCandidates(final long before) {
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      // A photo is returned only when all of these hold: its task has status DONE and localDirty
      // 0; serverConfirmedAt is above 0 and strictly below before; uploaded is 1 and serverPhotoId
      // is positive; serverUrl and localPath are non-empty; and no sync_operations row shares its
      // taskId. A NULL serverUrl or localPath also fails, because NULL != '' yields NULL. Example
      // with before=1000: confirmed at 0 is skipped, 999 is kept, and 1000 is skipped.
      final String _sql = "SELECT photos.* FROM photos JOIN tasks ON tasks.serverId=photos.taskId WHERE tasks.status='DONE' AND tasks.localDirty=0 AND photos.serverConfirmedAt>0 AND photos.serverConfirmedAt<? AND photos.uploaded=1 AND photos.serverPhotoId>0 AND photos.serverUrl!='' AND photos.localPath!='' AND NOT EXISTS (SELECT 1 FROM sync_operations WHERE sync_operations.taskId=photos.taskId)";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // The cutoff is the only argument. A cutoff of 0 or less matches nothing, because
        // serverConfirmedAt must also be above 0.
        _stmt.bindLong(_argIndex, before);
        // Column positions are found by name, not assumed, so the mapping does not depend on the
        // column order in photos. A missing column makes getColumnIndexOrThrow throw before any
        // row is read. Since only photos.* is selected, no tasks column can clash with these
        // names.
        final int _columnIndexOfCaptureMetadata = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "captureMetadata");
        final int _columnIndexOfServerConfirmedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverConfirmedAt");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfCaptureLatitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "captureLatitude");
        final int _columnIndexOfCaptureLongitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "captureLongitude");
        final int _columnIndexOfCaptureAccuracy = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "captureAccuracy");
        final int _columnIndexOfCaptureGpsAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "captureGpsAt");
        final int _columnIndexOfLocalId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localId");
        final int _columnIndexOfServerJobId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverJobId");
        final int _columnIndexOfServerPhotoId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverPhotoId");
        final int _columnIndexOfTaskId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "taskId");
        final int _columnIndexOfUploaded = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uploaded");
        final int _columnIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
        final int _columnIndexOfFormField = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "formField");
        final int _columnIndexOfClientId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "clientId");
        final int _columnIndexOfCategoryKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "categoryKey");
        final int _columnIndexOfOperation = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "operation");
        final int _columnIndexOfLocalPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localPath");
        final int _columnIndexOfServerUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverUrl");
        final int _columnIndexOfAiStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "aiStatus");
        final int _columnIndexOfAiResultText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "aiResultText");
        final int _columnIndexOfDetectedCategory = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "detectedCategory");
        final int _columnIndexOfQualityMode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "qualityMode");
        final int _columnIndexOfImageWidth = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "imageWidth");
        final int _columnIndexOfImageHeight = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "imageHeight");
        final int _columnIndexOfFileSizeBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileSizeBytes");
        // The list starts empty, so a query with no match returns an empty list, never null.
        final List<PhotoEntity> _result = new ArrayList<PhotoEntity>();
        // Each step moves to the next row, and a fresh PhotoEntity is built and filled field by
        // field for every row. No object is reused across rows, so callers may keep any element of
        // the list.
        while (_stmt.step()) {
          final PhotoEntity _item;
          _item = new PhotoEntity();
          // Nullable columns are checked with isNull before reading, so a stored NULL becomes Java
          // null rather than an empty string or 0.
          if (_stmt.isNull(_columnIndexOfCaptureMetadata)) {
            _item.captureMetadata = null;
          } else {
            _item.captureMetadata = _stmt.getText(_columnIndexOfCaptureMetadata);
          }
          // Columns bound without a null branch on insert are read straight back the same way,
          // with no isNull check.
          _item.serverConfirmedAt = _stmt.getLong(_columnIndexOfServerConfirmedAt);
          _item.createdAt = _stmt.getLong(_columnIndexOfCreatedAt);
          if (_stmt.isNull(_columnIndexOfCaptureLatitude)) {
            _item.captureLatitude = null;
          } else {
            _item.captureLatitude = _stmt.getDouble(_columnIndexOfCaptureLatitude);
          }
          if (_stmt.isNull(_columnIndexOfCaptureLongitude)) {
            _item.captureLongitude = null;
          } else {
            _item.captureLongitude = _stmt.getDouble(_columnIndexOfCaptureLongitude);
          }
          if (_stmt.isNull(_columnIndexOfCaptureAccuracy)) {
            _item.captureAccuracy = null;
          } else {
            // The stored double is narrowed back to float to fit the entity field.
            _item.captureAccuracy = (float) (_stmt.getDouble(_columnIndexOfCaptureAccuracy));
          }
          _item.captureGpsAt = _stmt.getLong(_columnIndexOfCaptureGpsAt);
          // localId is read back as a plain long. For a row written with localId 0, this is the
          // key the table actually holds, not the 0 the entity carried before insert.
          _item.localId = _stmt.getLong(_columnIndexOfLocalId);
          _item.serverJobId = _stmt.getLong(_columnIndexOfServerJobId);
          _item.serverPhotoId = _stmt.getLong(_columnIndexOfServerPhotoId);
          _item.taskId = _stmt.getLong(_columnIndexOfTaskId);
          final int _tmp;
          // Any nonzero stored value maps to true, not only 1.
          _tmp = (int) (_stmt.getLong(_columnIndexOfUploaded));
          _item.uploaded = _tmp != 0;
          if (_stmt.isNull(_columnIndexOfKind)) {
            _item.kind = null;
          } else {
            _item.kind = _stmt.getText(_columnIndexOfKind);
          }
          if (_stmt.isNull(_columnIndexOfFormField)) {
            _item.formField = null;
          } else {
            _item.formField = _stmt.getText(_columnIndexOfFormField);
          }
          if (_stmt.isNull(_columnIndexOfClientId)) {
            _item.clientId = null;
          } else {
            _item.clientId = _stmt.getText(_columnIndexOfClientId);
          }
          if (_stmt.isNull(_columnIndexOfCategoryKey)) {
            _item.categoryKey = null;
          } else {
            _item.categoryKey = _stmt.getText(_columnIndexOfCategoryKey);
          }
          if (_stmt.isNull(_columnIndexOfOperation)) {
            _item.operation = null;
          } else {
            _item.operation = _stmt.getText(_columnIndexOfOperation);
          }
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _item.localPath = null;
          } else {
            _item.localPath = _stmt.getText(_columnIndexOfLocalPath);
          }
          if (_stmt.isNull(_columnIndexOfServerUrl)) {
            _item.serverUrl = null;
          } else {
            _item.serverUrl = _stmt.getText(_columnIndexOfServerUrl);
          }
          if (_stmt.isNull(_columnIndexOfAiStatus)) {
            _item.aiStatus = null;
          } else {
            _item.aiStatus = _stmt.getText(_columnIndexOfAiStatus);
          }
          if (_stmt.isNull(_columnIndexOfAiResultText)) {
            _item.aiResultText = null;
          } else {
            _item.aiResultText = _stmt.getText(_columnIndexOfAiResultText);
          }
          if (_stmt.isNull(_columnIndexOfDetectedCategory)) {
            _item.detectedCategory = null;
          } else {
            _item.detectedCategory = _stmt.getText(_columnIndexOfDetectedCategory);
          }
          if (_stmt.isNull(_columnIndexOfQualityMode)) {
            _item.qualityMode = null;
          } else {
            _item.qualityMode = _stmt.getText(_columnIndexOfQualityMode);
          }
          // Width and height are narrowed from long to int. A stored value outside the int range
          // would wrap, whereas fileSizeBytes just below keeps the full long.
          _item.imageWidth = (int) (_stmt.getLong(_columnIndexOfImageWidth));
          _item.imageHeight = (int) (_stmt.getLong(_columnIndexOfImageHeight));
          _item.fileSizeBytes = _stmt.getLong(_columnIndexOfFileSizeBytes);
          _result.add(_item);
        }
        // The rows keep whatever order SQLite produced, because the query has no ORDER BY.
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Looks up one photo by its localId. It returns a fully filled entity, or null when no row has
  // that id, so callers must check for null before using the result.
  @Override
  public PhotoEntity get(final long id) {
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      // LIMIT 1 stops the scan after the first match. It also ensures the single step below can
      // never leave a second row unread.
      final String _sql = "SELECT * FROM photos WHERE localId=? LIMIT 1";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        // This is the same name-based index lookup as in cleanupCandidates. SELECT * returns only
        // the photos columns here, so there are no ambiguous names.
        final int _columnIndexOfCaptureMetadata = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "captureMetadata");
        final int _columnIndexOfServerConfirmedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverConfirmedAt");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfCaptureLatitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "captureLatitude");
        final int _columnIndexOfCaptureLongitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "captureLongitude");
        final int _columnIndexOfCaptureAccuracy = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "captureAccuracy");
        final int _columnIndexOfCaptureGpsAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "captureGpsAt");
        final int _columnIndexOfLocalId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localId");
        final int _columnIndexOfServerJobId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverJobId");
        final int _columnIndexOfServerPhotoId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverPhotoId");
        final int _columnIndexOfTaskId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "taskId");
        final int _columnIndexOfUploaded = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uploaded");
        final int _columnIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
        final int _columnIndexOfFormField = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "formField");
        final int _columnIndexOfClientId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "clientId");
        final int _columnIndexOfCategoryKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "categoryKey");
        final int _columnIndexOfOperation = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "operation");
        final int _columnIndexOfLocalPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localPath");
        final int _columnIndexOfServerUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverUrl");
        final int _columnIndexOfAiStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "aiStatus");
        final int _columnIndexOfAiResultText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "aiResultText");
        final int _columnIndexOfDetectedCategory = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "detectedCategory");
        final int _columnIndexOfQualityMode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "qualityMode");
        final int _columnIndexOfImageWidth = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "imageWidth");
        final int _columnIndexOfImageHeight = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "imageHeight");
        final int _columnIndexOfFileSizeBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileSizeBytes");
        final PhotoEntity _result;
        // At most one step is taken. If it finds a row, every field of a new entity is filled from
        // it, using the same rules as the list readers.
        if (_stmt.step()) {
          _result = new PhotoEntity();
          if (_stmt.isNull(_columnIndexOfCaptureMetadata)) {
            _result.captureMetadata = null;
          } else {
            _result.captureMetadata = _stmt.getText(_columnIndexOfCaptureMetadata);
          }
          _result.serverConfirmedAt = _stmt.getLong(_columnIndexOfServerConfirmedAt);
          _result.createdAt = _stmt.getLong(_columnIndexOfCreatedAt);
          if (_stmt.isNull(_columnIndexOfCaptureLatitude)) {
            _result.captureLatitude = null;
          } else {
            _result.captureLatitude = _stmt.getDouble(_columnIndexOfCaptureLatitude);
          }
          if (_stmt.isNull(_columnIndexOfCaptureLongitude)) {
            _result.captureLongitude = null;
          } else {
            _result.captureLongitude = _stmt.getDouble(_columnIndexOfCaptureLongitude);
          }
          if (_stmt.isNull(_columnIndexOfCaptureAccuracy)) {
            _result.captureAccuracy = null;
          } else {
            _result.captureAccuracy = (float) (_stmt.getDouble(_columnIndexOfCaptureAccuracy));
          }
          _result.captureGpsAt = _stmt.getLong(_columnIndexOfCaptureGpsAt);
          _result.localId = _stmt.getLong(_columnIndexOfLocalId);
          _result.serverJobId = _stmt.getLong(_columnIndexOfServerJobId);
          _result.serverPhotoId = _stmt.getLong(_columnIndexOfServerPhotoId);
          _result.taskId = _stmt.getLong(_columnIndexOfTaskId);
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfUploaded));
          _result.uploaded = _tmp != 0;
          if (_stmt.isNull(_columnIndexOfKind)) {
            _result.kind = null;
          } else {
            _result.kind = _stmt.getText(_columnIndexOfKind);
          }
          if (_stmt.isNull(_columnIndexOfFormField)) {
            _result.formField = null;
          } else {
            _result.formField = _stmt.getText(_columnIndexOfFormField);
          }
          if (_stmt.isNull(_columnIndexOfClientId)) {
            _result.clientId = null;
          } else {
            _result.clientId = _stmt.getText(_columnIndexOfClientId);
          }
          if (_stmt.isNull(_columnIndexOfCategoryKey)) {
            _result.categoryKey = null;
          } else {
            _result.categoryKey = _stmt.getText(_columnIndexOfCategoryKey);
          }
          if (_stmt.isNull(_columnIndexOfOperation)) {
            _result.operation = null;
          } else {
            _result.operation = _stmt.getText(_columnIndexOfOperation);
          }
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _result.localPath = null;
          } else {
            _result.localPath = _stmt.getText(_columnIndexOfLocalPath);
          }
          if (_stmt.isNull(_columnIndexOfServerUrl)) {
            _result.serverUrl = null;
          } else {
            _result.serverUrl = _stmt.getText(_columnIndexOfServerUrl);
          }
          if (_stmt.isNull(_columnIndexOfAiStatus)) {
            _result.aiStatus = null;
          } else {
            _result.aiStatus = _stmt.getText(_columnIndexOfAiStatus);
          }
          if (_stmt.isNull(_columnIndexOfAiResultText)) {
            _result.aiResultText = null;
          } else {
            _result.aiResultText = _stmt.getText(_columnIndexOfAiResultText);
          }
          if (_stmt.isNull(_columnIndexOfDetectedCategory)) {
            _result.detectedCategory = null;
          } else {
            _result.detectedCategory = _stmt.getText(_columnIndexOfDetectedCategory);
          }
          if (_stmt.isNull(_columnIndexOfQualityMode)) {
            _result.qualityMode = null;
          } else {
            _result.qualityMode = _stmt.getText(_columnIndexOfQualityMode);
          }
          _result.imageWidth = (int) (_stmt.getLong(_columnIndexOfImageWidth));
          _result.imageHeight = (int) (_stmt.getLong(_columnIndexOfImageHeight));
          _result.fileSizeBytes = _stmt.getLong(_columnIndexOfFileSizeBytes);
        } else {
          // When no row has this id, the method returns null instead of throwing.
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Finds a photo by the pair of taskId and clientId. If several rows share the pair, there is no
  // ORDER BY, so LIMIT 1 returns whichever row SQLite yields first.
  @Override
  public PhotoEntity getByClientId(final long taskId, final String clientId) {
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final String _sql = "SELECT * FROM photos WHERE taskId=? AND clientId=? LIMIT 1";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, taskId);
        _argIndex = 2;
        // A null clientId binds SQL NULL, and clientId=NULL is never true. The lookup then returns
        // null even if rows with a NULL clientId exist.
        if (clientId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, clientId);
        }
        final int _columnIndexOfCaptureMetadata = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "captureMetadata");
        final int _columnIndexOfServerConfirmedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverConfirmedAt");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfCaptureLatitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "captureLatitude");
        final int _columnIndexOfCaptureLongitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "captureLongitude");
        final int _columnIndexOfCaptureAccuracy = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "captureAccuracy");
        final int _columnIndexOfCaptureGpsAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "captureGpsAt");
        final int _columnIndexOfLocalId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localId");
        final int _columnIndexOfServerJobId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverJobId");
        final int _columnIndexOfServerPhotoId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverPhotoId");
        final int _columnIndexOfTaskId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "taskId");
        final int _columnIndexOfUploaded = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uploaded");
        final int _columnIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
        final int _columnIndexOfFormField = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "formField");
        final int _columnIndexOfClientId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "clientId");
        final int _columnIndexOfCategoryKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "categoryKey");
        final int _columnIndexOfOperation = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "operation");
        final int _columnIndexOfLocalPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localPath");
        final int _columnIndexOfServerUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverUrl");
        final int _columnIndexOfAiStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "aiStatus");
        final int _columnIndexOfAiResultText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "aiResultText");
        final int _columnIndexOfDetectedCategory = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "detectedCategory");
        final int _columnIndexOfQualityMode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "qualityMode");
        final int _columnIndexOfImageWidth = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "imageWidth");
        final int _columnIndexOfImageHeight = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "imageHeight");
        final int _columnIndexOfFileSizeBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileSizeBytes");
        final PhotoEntity _result;
        // A match is mapped exactly as in get, so the two methods return entities of the same
        // shape.
        if (_stmt.step()) {
          _result = new PhotoEntity();
          if (_stmt.isNull(_columnIndexOfCaptureMetadata)) {
            _result.captureMetadata = null;
          } else {
            _result.captureMetadata = _stmt.getText(_columnIndexOfCaptureMetadata);
          }
          _result.serverConfirmedAt = _stmt.getLong(_columnIndexOfServerConfirmedAt);
          _result.createdAt = _stmt.getLong(_columnIndexOfCreatedAt);
          if (_stmt.isNull(_columnIndexOfCaptureLatitude)) {
            _result.captureLatitude = null;
          } else {
            _result.captureLatitude = _stmt.getDouble(_columnIndexOfCaptureLatitude);
          }
          if (_stmt.isNull(_columnIndexOfCaptureLongitude)) {
            _result.captureLongitude = null;
          } else {
            _result.captureLongitude = _stmt.getDouble(_columnIndexOfCaptureLongitude);
          }
          if (_stmt.isNull(_columnIndexOfCaptureAccuracy)) {
            _result.captureAccuracy = null;
          } else {
            _result.captureAccuracy = (float) (_stmt.getDouble(_columnIndexOfCaptureAccuracy));
          }
          _result.captureGpsAt = _stmt.getLong(_columnIndexOfCaptureGpsAt);
          _result.localId = _stmt.getLong(_columnIndexOfLocalId);
          _result.serverJobId = _stmt.getLong(_columnIndexOfServerJobId);
          _result.serverPhotoId = _stmt.getLong(_columnIndexOfServerPhotoId);
          _result.taskId = _stmt.getLong(_columnIndexOfTaskId);
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfUploaded));
          _result.uploaded = _tmp != 0;
          if (_stmt.isNull(_columnIndexOfKind)) {
            _result.kind = null;
          } else {
            _result.kind = _stmt.getText(_columnIndexOfKind);
          }
          if (_stmt.isNull(_columnIndexOfFormField)) {
            _result.formField = null;
          } else {
            _result.formField = _stmt.getText(_columnIndexOfFormField);
          }
          if (_stmt.isNull(_columnIndexOfClientId)) {
            _result.clientId = null;
          } else {
            _result.clientId = _stmt.getText(_columnIndexOfClientId);
          }
          if (_stmt.isNull(_columnIndexOfCategoryKey)) {
            _result.categoryKey = null;
          } else {
            _result.categoryKey = _stmt.getText(_columnIndexOfCategoryKey);
          }
          if (_stmt.isNull(_columnIndexOfOperation)) {
            _result.operation = null;
          } else {
            _result.operation = _stmt.getText(_columnIndexOfOperation);
          }
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _result.localPath = null;
          } else {
            _result.localPath = _stmt.getText(_columnIndexOfLocalPath);
          }
          if (_stmt.isNull(_columnIndexOfServerUrl)) {
            _result.serverUrl = null;
          } else {
            _result.serverUrl = _stmt.getText(_columnIndexOfServerUrl);
          }
          if (_stmt.isNull(_columnIndexOfAiStatus)) {
            _result.aiStatus = null;
          } else {
            _result.aiStatus = _stmt.getText(_columnIndexOfAiStatus);
          }
          if (_stmt.isNull(_columnIndexOfAiResultText)) {
            _result.aiResultText = null;
          } else {
            _result.aiResultText = _stmt.getText(_columnIndexOfAiResultText);
          }
          if (_stmt.isNull(_columnIndexOfDetectedCategory)) {
            _result.detectedCategory = null;
          } else {
            _result.detectedCategory = _stmt.getText(_columnIndexOfDetectedCategory);
          }
          if (_stmt.isNull(_columnIndexOfQualityMode)) {
            _result.qualityMode = null;
          } else {
            _result.qualityMode = _stmt.getText(_columnIndexOfQualityMode);
          }
          _result.imageWidth = (int) (_stmt.getLong(_columnIndexOfImageWidth));
          _result.imageHeight = (int) (_stmt.getLong(_columnIndexOfImageHeight));
          _result.fileSizeBytes = _stmt.getLong(_columnIndexOfFileSizeBytes);
        } else {
          // A pair with no matching row gives null.
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Finds a photo by taskId and serverPhotoId, with both bound as longs. Passing 0 for
  // serverPhotoId matches any row of the task that still holds 0 in that column.
  @Override
  public PhotoEntity getByServerPhotoId(final long taskId, final long serverPhotoId) {
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final String _sql = "SELECT * FROM photos WHERE taskId=? AND serverPhotoId=? LIMIT 1";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, taskId);
        _argIndex = 2;
        // The order of arguments follows the SQL: taskId first, then serverPhotoId.
        _stmt.bindLong(_argIndex, serverPhotoId);
        final int _columnIndexOfCaptureMetadata = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "captureMetadata");
        final int _columnIndexOfServerConfirmedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverConfirmedAt");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfCaptureLatitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "captureLatitude");
        final int _columnIndexOfCaptureLongitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "captureLongitude");
        final int _columnIndexOfCaptureAccuracy = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "captureAccuracy");
        final int _columnIndexOfCaptureGpsAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "captureGpsAt");
        final int _columnIndexOfLocalId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localId");
        final int _columnIndexOfServerJobId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverJobId");
        final int _columnIndexOfServerPhotoId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverPhotoId");
        final int _columnIndexOfTaskId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "taskId");
        final int _columnIndexOfUploaded = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uploaded");
        final int _columnIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
        final int _columnIndexOfFormField = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "formField");
        final int _columnIndexOfClientId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "clientId");
        final int _columnIndexOfCategoryKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "categoryKey");
        final int _columnIndexOfOperation = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "operation");
        final int _columnIndexOfLocalPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localPath");
        final int _columnIndexOfServerUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverUrl");
        final int _columnIndexOfAiStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "aiStatus");
        final int _columnIndexOfAiResultText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "aiResultText");
        final int _columnIndexOfDetectedCategory = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "detectedCategory");
        final int _columnIndexOfQualityMode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "qualityMode");
        final int _columnIndexOfImageWidth = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "imageWidth");
        final int _columnIndexOfImageHeight = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "imageHeight");
        final int _columnIndexOfFileSizeBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileSizeBytes");
        final PhotoEntity _result;
        // If the pair is found, the whole row is copied into a new entity; otherwise the method
        // returns null below.
        if (_stmt.step()) {
          _result = new PhotoEntity();
          if (_stmt.isNull(_columnIndexOfCaptureMetadata)) {
            _result.captureMetadata = null;
          } else {
            _result.captureMetadata = _stmt.getText(_columnIndexOfCaptureMetadata);
          }
          _result.serverConfirmedAt = _stmt.getLong(_columnIndexOfServerConfirmedAt);
          _result.createdAt = _stmt.getLong(_columnIndexOfCreatedAt);
          if (_stmt.isNull(_columnIndexOfCaptureLatitude)) {
            _result.captureLatitude = null;
          } else {
            _result.captureLatitude = _stmt.getDouble(_columnIndexOfCaptureLatitude);
          }
          if (_stmt.isNull(_columnIndexOfCaptureLongitude)) {
            _result.captureLongitude = null;
          } else {
            _result.captureLongitude = _stmt.getDouble(_columnIndexOfCaptureLongitude);
          }
          if (_stmt.isNull(_columnIndexOfCaptureAccuracy)) {
            _result.captureAccuracy = null;
          } else {
            _result.captureAccuracy = (float) (_stmt.getDouble(_columnIndexOfCaptureAccuracy));
          }
          _result.captureGpsAt = _stmt.getLong(_columnIndexOfCaptureGpsAt);
          _result.localId = _stmt.getLong(_columnIndexOfLocalId);
          _result.serverJobId = _stmt.getLong(_columnIndexOfServerJobId);
          _result.serverPhotoId = _stmt.getLong(_columnIndexOfServerPhotoId);
          _result.taskId = _stmt.getLong(_columnIndexOfTaskId);
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfUploaded));
          _result.uploaded = _tmp != 0;
          if (_stmt.isNull(_columnIndexOfKind)) {
            _result.kind = null;
          } else {
            _result.kind = _stmt.getText(_columnIndexOfKind);
          }
          if (_stmt.isNull(_columnIndexOfFormField)) {
            _result.formField = null;
          } else {
            _result.formField = _stmt.getText(_columnIndexOfFormField);
          }
          if (_stmt.isNull(_columnIndexOfClientId)) {
            _result.clientId = null;
          } else {
            _result.clientId = _stmt.getText(_columnIndexOfClientId);
          }
          if (_stmt.isNull(_columnIndexOfCategoryKey)) {
            _result.categoryKey = null;
          } else {
            _result.categoryKey = _stmt.getText(_columnIndexOfCategoryKey);
          }
          if (_stmt.isNull(_columnIndexOfOperation)) {
            _result.operation = null;
          } else {
            _result.operation = _stmt.getText(_columnIndexOfOperation);
          }
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _result.localPath = null;
          } else {
            _result.localPath = _stmt.getText(_columnIndexOfLocalPath);
          }
          if (_stmt.isNull(_columnIndexOfServerUrl)) {
            _result.serverUrl = null;
          } else {
            _result.serverUrl = _stmt.getText(_columnIndexOfServerUrl);
          }
          if (_stmt.isNull(_columnIndexOfAiStatus)) {
            _result.aiStatus = null;
          } else {
            _result.aiStatus = _stmt.getText(_columnIndexOfAiStatus);
          }
          if (_stmt.isNull(_columnIndexOfAiResultText)) {
            _result.aiResultText = null;
          } else {
            _result.aiResultText = _stmt.getText(_columnIndexOfAiResultText);
          }
          if (_stmt.isNull(_columnIndexOfDetectedCategory)) {
            _result.detectedCategory = null;
          } else {
            _result.detectedCategory = _stmt.getText(_columnIndexOfDetectedCategory);
          }
          if (_stmt.isNull(_columnIndexOfQualityMode)) {
            _result.qualityMode = null;
          } else {
            _result.qualityMode = _stmt.getText(_columnIndexOfQualityMode);
          }
          _result.imageWidth = (int) (_stmt.getLong(_columnIndexOfImageWidth));
          _result.imageHeight = (int) (_stmt.getLong(_columnIndexOfImageHeight));
          _result.fileSizeBytes = _stmt.getLong(_columnIndexOfFileSizeBytes);
        } else {
          // No row with this pair gives null.
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns every photo of the task, ordered by createdAt from oldest to newest. Rows with equal
  // createdAt come back in no guaranteed order.
  @Override
  public List<PhotoEntity> getForTask(final long taskId) {
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final String _sql = "SELECT * FROM photos WHERE taskId=? ORDER BY createdAt";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, taskId);
        final int _columnIndexOfCaptureMetadata = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "captureMetadata");
        final int _columnIndexOfServerConfirmedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverConfirmedAt");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfCaptureLatitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "captureLatitude");
        final int _columnIndexOfCaptureLongitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "captureLongitude");
        final int _columnIndexOfCaptureAccuracy = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "captureAccuracy");
        final int _columnIndexOfCaptureGpsAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "captureGpsAt");
        final int _columnIndexOfLocalId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localId");
        final int _columnIndexOfServerJobId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverJobId");
        final int _columnIndexOfServerPhotoId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverPhotoId");
        final int _columnIndexOfTaskId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "taskId");
        final int _columnIndexOfUploaded = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uploaded");
        final int _columnIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
        final int _columnIndexOfFormField = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "formField");
        final int _columnIndexOfClientId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "clientId");
        final int _columnIndexOfCategoryKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "categoryKey");
        final int _columnIndexOfOperation = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "operation");
        final int _columnIndexOfLocalPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localPath");
        final int _columnIndexOfServerUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverUrl");
        final int _columnIndexOfAiStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "aiStatus");
        final int _columnIndexOfAiResultText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "aiResultText");
        final int _columnIndexOfDetectedCategory = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "detectedCategory");
        final int _columnIndexOfQualityMode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "qualityMode");
        final int _columnIndexOfImageWidth = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "imageWidth");
        final int _columnIndexOfImageHeight = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "imageHeight");
        final int _columnIndexOfFileSizeBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileSizeBytes");
        // A task with no photos yields an empty list rather than null.
        final List<PhotoEntity> _result = new ArrayList<PhotoEntity>();
        // Each row becomes a separate entity, added in the order set by ORDER BY createdAt.
        while (_stmt.step()) {
          final PhotoEntity _item;
          _item = new PhotoEntity();
          if (_stmt.isNull(_columnIndexOfCaptureMetadata)) {
            _item.captureMetadata = null;
          } else {
            _item.captureMetadata = _stmt.getText(_columnIndexOfCaptureMetadata);
          }
          _item.serverConfirmedAt = _stmt.getLong(_columnIndexOfServerConfirmedAt);
          _item.createdAt = _stmt.getLong(_columnIndexOfCreatedAt);
          if (_stmt.isNull(_columnIndexOfCaptureLatitude)) {
            _item.captureLatitude = null;
          } else {
            _item.captureLatitude = _stmt.getDouble(_columnIndexOfCaptureLatitude);
          }
          if (_stmt.isNull(_columnIndexOfCaptureLongitude)) {
            _item.captureLongitude = null;
          } else {
            _item.captureLongitude = _stmt.getDouble(_columnIndexOfCaptureLongitude);
          }
          if (_stmt.isNull(_columnIndexOfCaptureAccuracy)) {
            _item.captureAccuracy = null;
          } else {
            _item.captureAccuracy = (float) (_stmt.getDouble(_columnIndexOfCaptureAccuracy));
          }
          _item.captureGpsAt = _stmt.getLong(_columnIndexOfCaptureGpsAt);
          _item.localId = _stmt.getLong(_columnIndexOfLocalId);
          _item.serverJobId = _stmt.getLong(_columnIndexOfServerJobId);
          _item.serverPhotoId = _stmt.getLong(_columnIndexOfServerPhotoId);
          _item.taskId = _stmt.getLong(_columnIndexOfTaskId);
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfUploaded));
          _item.uploaded = _tmp != 0;
          if (_stmt.isNull(_columnIndexOfKind)) {
            _item.kind = null;
          } else {
            _item.kind = _stmt.getText(_columnIndexOfKind);
          }
          if (_stmt.isNull(_columnIndexOfFormField)) {
            _item.formField = null;
          } else {
            _item.formField = _stmt.getText(_columnIndexOfFormField);
          }
          if (_stmt.isNull(_columnIndexOfClientId)) {
            _item.clientId = null;
          } else {
            _item.clientId = _stmt.getText(_columnIndexOfClientId);
          }
          if (_stmt.isNull(_columnIndexOfCategoryKey)) {
            _item.categoryKey = null;
          } else {
            _item.categoryKey = _stmt.getText(_columnIndexOfCategoryKey);
          }
          if (_stmt.isNull(_columnIndexOfOperation)) {
            _item.operation = null;
          } else {
            _item.operation = _stmt.getText(_columnIndexOfOperation);
          }
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _item.localPath = null;
          } else {
            _item.localPath = _stmt.getText(_columnIndexOfLocalPath);
          }
          if (_stmt.isNull(_columnIndexOfServerUrl)) {
            _item.serverUrl = null;
          } else {
            _item.serverUrl = _stmt.getText(_columnIndexOfServerUrl);
          }
          if (_stmt.isNull(_columnIndexOfAiStatus)) {
            _item.aiStatus = null;
          } else {
            _item.aiStatus = _stmt.getText(_columnIndexOfAiStatus);
          }
          if (_stmt.isNull(_columnIndexOfAiResultText)) {
            _item.aiResultText = null;
          } else {
            _item.aiResultText = _stmt.getText(_columnIndexOfAiResultText);
          }
          if (_stmt.isNull(_columnIndexOfDetectedCategory)) {
            _item.detectedCategory = null;
          } else {
            _item.detectedCategory = _stmt.getText(_columnIndexOfDetectedCategory);
          }
          if (_stmt.isNull(_columnIndexOfQualityMode)) {
            _item.qualityMode = null;
          } else {
            _item.qualityMode = _stmt.getText(_columnIndexOfQualityMode);
          }
          _item.imageWidth = (int) (_stmt.getLong(_columnIndexOfImageWidth));
          _item.imageHeight = (int) (_stmt.getLong(_columnIndexOfImageHeight));
          _item.fileSizeBytes = _stmt.getLong(_columnIndexOfFileSizeBytes);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Does not run the query now. It registers the query with the invalidation tracker for the
  // photos table, and the returned LiveData runs it when it becomes active. It runs again after
  // writes to photos, including writes for other tasks, so an observer can receive a recomputed
  // list with unchanged content. The false argument runs the query without a transaction.
  @Override
  public LiveData<List<PhotoEntity>> observeForTask(final long taskId) {
    return __db.getInvalidationTracker().createLiveData(new String[] {"photos"}, false, (_connection) -> {
      // This is the same query as getForTask, so for a given taskId both return the same rows in
      // the same order.
      final String _sql = "SELECT * FROM photos WHERE taskId=? ORDER BY createdAt";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // taskId is captured by the lambda, so every rerun of this LiveData reads the same task.
        _stmt.bindLong(_argIndex, taskId);
        final int _columnIndexOfCaptureMetadata = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "captureMetadata");
        final int _columnIndexOfServerConfirmedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverConfirmedAt");
        final int _columnIndexOfCreatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "createdAt");
        final int _columnIndexOfCaptureLatitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "captureLatitude");
        final int _columnIndexOfCaptureLongitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "captureLongitude");
        final int _columnIndexOfCaptureAccuracy = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "captureAccuracy");
        final int _columnIndexOfCaptureGpsAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "captureGpsAt");
        final int _columnIndexOfLocalId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localId");
        final int _columnIndexOfServerJobId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverJobId");
        final int _columnIndexOfServerPhotoId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverPhotoId");
        final int _columnIndexOfTaskId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "taskId");
        final int _columnIndexOfUploaded = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uploaded");
        final int _columnIndexOfKind = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "kind");
        final int _columnIndexOfFormField = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "formField");
        final int _columnIndexOfClientId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "clientId");
        final int _columnIndexOfCategoryKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "categoryKey");
        final int _columnIndexOfOperation = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "operation");
        final int _columnIndexOfLocalPath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localPath");
        final int _columnIndexOfServerUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverUrl");
        final int _columnIndexOfAiStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "aiStatus");
        final int _columnIndexOfAiResultText = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "aiResultText");
        final int _columnIndexOfDetectedCategory = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "detectedCategory");
        final int _columnIndexOfQualityMode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "qualityMode");
        final int _columnIndexOfImageWidth = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "imageWidth");
        final int _columnIndexOfImageHeight = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "imageHeight");
        final int _columnIndexOfFileSizeBytes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fileSizeBytes");
        // A new list is built on every rerun; nothing carries over from the previous result.
        final List<PhotoEntity> _result = new ArrayList<PhotoEntity>();
        while (_stmt.step()) {
          final PhotoEntity _item;
          _item = new PhotoEntity();
          if (_stmt.isNull(_columnIndexOfCaptureMetadata)) {
            _item.captureMetadata = null;
          } else {
            _item.captureMetadata = _stmt.getText(_columnIndexOfCaptureMetadata);
          }
          _item.serverConfirmedAt = _stmt.getLong(_columnIndexOfServerConfirmedAt);
          _item.createdAt = _stmt.getLong(_columnIndexOfCreatedAt);
          if (_stmt.isNull(_columnIndexOfCaptureLatitude)) {
            _item.captureLatitude = null;
          } else {
            _item.captureLatitude = _stmt.getDouble(_columnIndexOfCaptureLatitude);
          }
          if (_stmt.isNull(_columnIndexOfCaptureLongitude)) {
            _item.captureLongitude = null;
          } else {
            _item.captureLongitude = _stmt.getDouble(_columnIndexOfCaptureLongitude);
          }
          if (_stmt.isNull(_columnIndexOfCaptureAccuracy)) {
            _item.captureAccuracy = null;
          } else {
            _item.captureAccuracy = (float) (_stmt.getDouble(_columnIndexOfCaptureAccuracy));
          }
          _item.captureGpsAt = _stmt.getLong(_columnIndexOfCaptureGpsAt);
          _item.localId = _stmt.getLong(_columnIndexOfLocalId);
          _item.serverJobId = _stmt.getLong(_columnIndexOfServerJobId);
          _item.serverPhotoId = _stmt.getLong(_columnIndexOfServerPhotoId);
          _item.taskId = _stmt.getLong(_columnIndexOfTaskId);
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfUploaded));
          _item.uploaded = _tmp != 0;
          if (_stmt.isNull(_columnIndexOfKind)) {
            _item.kind = null;
          } else {
            _item.kind = _stmt.getText(_columnIndexOfKind);
          }
          if (_stmt.isNull(_columnIndexOfFormField)) {
            _item.formField = null;
          } else {
            _item.formField = _stmt.getText(_columnIndexOfFormField);
          }
          if (_stmt.isNull(_columnIndexOfClientId)) {
            _item.clientId = null;
          } else {
            _item.clientId = _stmt.getText(_columnIndexOfClientId);
          }
          if (_stmt.isNull(_columnIndexOfCategoryKey)) {
            _item.categoryKey = null;
          } else {
            _item.categoryKey = _stmt.getText(_columnIndexOfCategoryKey);
          }
          if (_stmt.isNull(_columnIndexOfOperation)) {
            _item.operation = null;
          } else {
            _item.operation = _stmt.getText(_columnIndexOfOperation);
          }
          if (_stmt.isNull(_columnIndexOfLocalPath)) {
            _item.localPath = null;
          } else {
            _item.localPath = _stmt.getText(_columnIndexOfLocalPath);
          }
          if (_stmt.isNull(_columnIndexOfServerUrl)) {
            _item.serverUrl = null;
          } else {
            _item.serverUrl = _stmt.getText(_columnIndexOfServerUrl);
          }
          if (_stmt.isNull(_columnIndexOfAiStatus)) {
            _item.aiStatus = null;
          } else {
            _item.aiStatus = _stmt.getText(_columnIndexOfAiStatus);
          }
          if (_stmt.isNull(_columnIndexOfAiResultText)) {
            _item.aiResultText = null;
          } else {
            _item.aiResultText = _stmt.getText(_columnIndexOfAiResultText);
          }
          if (_stmt.isNull(_columnIndexOfDetectedCategory)) {
            _item.detectedCategory = null;
          } else {
            _item.detectedCategory = _stmt.getText(_columnIndexOfDetectedCategory);
          }
          if (_stmt.isNull(_columnIndexOfQualityMode)) {
            _item.qualityMode = null;
          } else {
            _item.qualityMode = _stmt.getText(_columnIndexOfQualityMode);
          }
          _item.imageWidth = (int) (_stmt.getLong(_columnIndexOfImageWidth));
          _item.imageHeight = (int) (_stmt.getLong(_columnIndexOfImageHeight));
          _item.fileSizeBytes = _stmt.getLong(_columnIndexOfFileSizeBytes);
          // Each rerun returns a complete list for the task, never a delta against the previous
          // one.
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Sets serverConfirmedAt to at only on the first confirmation; the CASE keeps any earlier
  // nonzero value. Rows whose serverPhotoId is not positive, or whose serverUrl is empty or NULL,
  // are left untouched. Example: for a row holding 0, at=500 stores 500, and a later call with
  // at=700 keeps 500. A localId that matches no row changes nothing.
  @Override
  public void confirmReceipt(final long id, final long at) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // Confirming makes serverConfirmedAt nonzero, which is one of the conditions
      // cleanupCandidates checks. Passing at=0 writes 0, so the row stays unconfirmed and can be
      // confirmed again later.
      final String _sql = "UPDATE photos SET serverConfirmedAt=CASE WHEN serverConfirmedAt=0 THEN ? ELSE serverConfirmedAt END WHERE localId=? AND serverPhotoId>0 AND serverUrl!=''";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // at fills the placeholder inside the CASE and id fills the WHERE clause, in that order.
        _stmt.bindLong(_argIndex, at);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        // step runs the UPDATE. It produces no rows, and the number of rows changed is not
        // reported back.
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Blanks localPath only when it still equals path, so a path that was replaced after the caller
  // read it is kept. A null path binds NULL, and localPath=NULL is never true, so nothing changes.
  // Once blanked, the row fails the localPath != '' condition of cleanupCandidates and is no
  // longer offered.
  @Override
  public void clearLocalPath(final long id, final String path) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // The column is set to an empty string, not NULL, so later reads of localPath return ''
      // rather than null.
      final String _sql = "UPDATE photos SET localPath='' WHERE localId=? AND localPath=?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        _argIndex = 2;
        if (path == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, path);
        }
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Removes every photo row with this taskId in one statement inside a write transaction. A task
  // with no photos leaves the table unchanged. Unlike delete, this matches on taskId rather than
  // localId.
  @Override
  public void deleteForTask(final long taskId) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final String _sql = "DELETE FROM photos WHERE taskId=?";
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

  // Sets uploaded to 1 for every photo of the task without touching serverPhotoId, serverUrl or
  // aiStatus. Rows marked this way still fail the serverPhotoId and serverUrl checks of
  // cleanupCandidates and confirmReceipt until those fields are filled.
  @Override
  public void markUploaded(final long taskId) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE photos SET uploaded=1 WHERE taskId=?";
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

  // Records one upload result by localId. uploaded becomes 1, and serverPhotoId, serverUrl and
  // aiStatus are overwritten even when the new values are null. A null serverUrl is stored as
  // NULL, which later fails the serverUrl != '' checks in confirmReceipt and cleanupCandidates.
  @Override
  public void markUploaded(final long id, final long serverPhotoId, final String serverUrl,
      final String status) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // The placeholders are bound in SQL order: serverPhotoId, serverUrl, status, then the
      // localId in the WHERE clause.
      final String _sql = "UPDATE photos SET uploaded=1, serverPhotoId=?, serverUrl=?, aiStatus=? WHERE localId=?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, serverPhotoId);
        _argIndex = 2;
        if (serverUrl == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, serverUrl);
        }
        _argIndex = 3;
        if (status == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, status);
        }
        _argIndex = 4;
        // id goes last because it fills the WHERE placeholder. An id that matches no row changes
        // nothing.
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Overwrites the server and AI fields of one photo by localId in a single UPDATE and sets
  // uploaded to 1. The arguments map as jobId to serverJobId, photoId to serverPhotoId, status to
  // aiStatus, result to aiResultText, detected to detectedCategory, and category to categoryKey.
  // Any null argument stores NULL. localPath, serverConfirmedAt and the capture fields keep their
  // values.
  @Override
  public void updateAi(final long id, final long jobId, final long photoId, final String serverUrl,
      final String status, final String result, final String detected, final String category) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // The eight placeholders are bound in this order below. Moving a column inside the SET list
      // means changing every later argument index to match.
      final String _sql = "UPDATE photos SET serverJobId=?, serverPhotoId=?, serverUrl=?, aiStatus=?, aiResultText=?, detectedCategory=?, categoryKey=?, uploaded=1 WHERE localId=?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, jobId);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, photoId);
        _argIndex = 3;
        if (serverUrl == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, serverUrl);
        }
        _argIndex = 4;
        if (status == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, status);
        }
        _argIndex = 5;
        if (result == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, result);
        }
        _argIndex = 6;
        if (detected == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, detected);
        }
        _argIndex = 7;
        if (category == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, category);
        }
        _argIndex = 8;
        // id is bound last because it sits in the WHERE clause. A localId that matches no row
        // leaves the table unchanged.
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Changes only aiStatus for the photo with this localId. A null status stores NULL, and an
  // unknown id changes nothing.
  @Override
  public void updateStatus(final long id, final String status) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE photos SET aiStatus=? WHERE localId=?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (status == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, status);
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

  // Returns an empty list because every PhotoEntity field is bound and read with the statement's
  // own long, double and text methods, so no type converter takes part.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
