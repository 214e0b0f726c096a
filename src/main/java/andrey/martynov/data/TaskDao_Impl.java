/*
 * Maps rows of the SQLite table tasks to and from TaskEntity objects, running every read and write
 * on the RoomDatabase held in __db. Writes take one of two routes. upsert binds all 34 entity
 * fields into an INSERT OR REPLACE through a reusable insert adapter. The UPDATE methods change a
 * few columns of the row whose serverId matches and stamp editedAt. Reads either run once and
 * block the caller through DBUtil.performBlocking, or return LiveData that re-runs its query after
 * each change to tasks, so every write here refreshes observed tasks and lists. All row-reading
 * methods share one column-to-field mapping that must stay in step with the insert's column list.
 */
package andrey.martynov.data;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements TaskDao on one RoomDatabase and keeps no state beyond the database handle and a
 * prebuilt insert adapter. Each method prepares, uses and closes its own statement inside a single
 * performBlocking or LiveData block, so no statement outlives the call that made it.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class TaskDao_Impl implements TaskDao {
  // Every method uses this database. performBlocking and the invalidation tracker both take their
  // connections from it, and the LiveData returned here is tied to this database's tracker.
  private final RoomDatabase __db;
  // Built once in the constructor and reused by every upsert call. It pairs the INSERT text from
  // createQuery with the bind method that fills its 34 placeholders.
  private final EntityInsertAdapter<TaskEntity> __insertAdapterOfTaskEntity;
  // Only stores the database and builds the adapter. No query runs here, so nothing touches the
  // table until a DAO method is called.
  public TaskDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // The adapter keeps the SQL text and the binding side by side. Adding, removing or reordering
    // a column needs matching changes in createQuery, in bind and in the read mapping of the query
    // methods; otherwise values land in the wrong columns.
    this.__insertAdapterOfTaskEntity = new EntityInsertAdapter<TaskEntity>() {
      @Override
      @NonNull
      protected String createQuery() {
        // INSERT OR REPLACE makes this an upsert at the SQLite level. When the new row collides
        // with an existing row on the primary key or a unique constraint, SQLite deletes the old
        // row and inserts this one. Every column then takes the entity's value, including local
        // fields such as localDirty and localStartedAt. The 34 question marks are filled by
        // position, from 1 for gpsOverride to 34 for syncState, in exactly the order of the column
        // list.
        return "INSERT OR REPLACE INTO `tasks` (`gpsOverride`,`gpsOverridePermit`,`downloadedAt`,`autoCloseToken`,`editedAt`,`expiryWarning`,`isClean`,`latitude`,`localCompletedAt`,`localDirty`,`localStartedAt`,`locationCaptured`,`locationCapturedAt`,`storeLatitude`,`storeLongitude`,`storeLocationKnown`,`requireFirstPhoto`,`requireSecondPhoto`,`requireFacings`,`longitude`,`overdue`,`rotationOk`,`serverId`,`tagsOk`,`workDurationSeconds`,`profileId`,`storeName`,`address`,`plannedDate`,`status`,`missedVisitReason`,`missedVisitReportedAt`,`finalComment`,`syncState`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Binds each field to the placeholder whose position matches its column in createQuery.
      // Booleans become 1 or 0 because SQLite has no boolean type, and longs and doubles are bound
      // as they are. Each nullable String is bound as SQL NULL when null instead of as text, so a
      // null field reads back as null in get and the list queries.
      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final TaskEntity entity) {
        // true is stored as 1 and false as 0. The readers below turn any nonzero value back into
        // true.
        final int _tmp = entity.gpsOverride ? 1 : 0;
        statement.bindLong(1, _tmp);
        // A null gpsOverridePermit binds NULL at position 2. get later sees isNull for that column
        // and restores null, so null survives the round trip.
        if (entity.gpsOverridePermit == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.gpsOverridePermit);
        }
        // Primitive long fields have no null branch. The adapter always writes a number for them,
        // never NULL.
        statement.bindLong(3, entity.downloadedAt);
        if (entity.autoCloseToken == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.autoCloseToken);
        }
        statement.bindLong(5, entity.editedAt);
        final int _tmp_1 = entity.expiryWarning ? 1 : 0;
        statement.bindLong(6, _tmp_1);
        final int _tmp_2 = entity.isClean ? 1 : 0;
        statement.bindLong(7, _tmp_2);
        // latitude sits at 8 and longitude at 20 because positions follow the column list, not
        // related fields. The readers fetch them by name, so only this numbering has to match the
        // list.
        statement.bindDouble(8, entity.latitude);
        statement.bindLong(9, entity.localCompletedAt);
        final int _tmp_3 = entity.localDirty ? 1 : 0;
        statement.bindLong(10, _tmp_3);
        statement.bindLong(11, entity.localStartedAt);
        final int _tmp_4 = entity.locationCaptured ? 1 : 0;
        statement.bindLong(12, _tmp_4);
        statement.bindLong(13, entity.locationCapturedAt);
        // The store coordinates are bound next to each other at 14 and 15. No update method in
        // this class changes them, so only upsert writes them.
        statement.bindDouble(14, entity.storeLatitude);
        statement.bindDouble(15, entity.storeLongitude);
        final int _tmp_5 = entity.storeLocationKnown ? 1 : 0;
        statement.bindLong(16, _tmp_5);
        final int _tmp_6 = entity.requireFirstPhoto ? 1 : 0;
        statement.bindLong(17, _tmp_6);
        final int _tmp_7 = entity.requireSecondPhoto ? 1 : 0;
        statement.bindLong(18, _tmp_7);
        final int _tmp_8 = entity.requireFacings ? 1 : 0;
        statement.bindLong(19, _tmp_8);
        statement.bindDouble(20, entity.longitude);
        final int _tmp_9 = entity.overdue ? 1 : 0;
        statement.bindLong(21, _tmp_9);
        final int _tmp_10 = entity.rotationOk ? 1 : 0;
        statement.bindLong(22, _tmp_10);
        // serverId is the column every other method filters on with WHERE serverId=?. The value
        // bound at position 23 therefore decides which row later updates, get, observeTask and
        // delete reach.
        statement.bindLong(23, entity.serverId);
        final int _tmp_11 = entity.tagsOk ? 1 : 0;
        statement.bindLong(24, _tmp_11);
        // workDurationSeconds takes whatever the entity holds. After that, finishLocal overwrites
        // it with a given duration and startLocal resets it to 0.
        statement.bindLong(25, entity.workDurationSeconds);
        if (entity.profileId == null) {
          statement.bindNull(26);
        } else {
          statement.bindText(26, entity.profileId);
        }
        if (entity.storeName == null) {
          statement.bindNull(27);
        } else {
          statement.bindText(27, entity.storeName);
        }
        if (entity.address == null) {
          statement.bindNull(28);
        } else {
          statement.bindText(28, entity.address);
        }
        if (entity.plannedDate == null) {
          statement.bindNull(29);
        } else {
          statement.bindText(29, entity.plannedDate);
        }
        // status is stored as free text. finishLocal, markMissedLocal, markServerRemoved,
        // startLocal and setStatus each overwrite it later, and observeForProfile sorts on whether
        // it begins with DONE.
        if (entity.status == null) {
          statement.bindNull(30);
        } else {
          statement.bindText(30, entity.status);
        }
        if (entity.missedVisitReason == null) {
          statement.bindNull(31);
        } else {
          statement.bindText(31, entity.missedVisitReason);
        }
        // missedVisitReportedAt is a primitive long, so it is bound even when no visit was missed.
        // Apart from upsert, only markMissedLocal sets it.
        statement.bindLong(32, entity.missedVisitReportedAt);
        if (entity.finalComment == null) {
          statement.bindNull(33);
        } else {
          statement.bindText(33, entity.finalComment);
        }
        // syncState is the last of the 34 bindings. SQLite treats any placeholder left unbound as
        // NULL, so a column added to the list without a bind here would be stored as NULL.
        if (entity.syncState == null) {
          statement.bindNull(34);
        } else {
          statement.bindText(34, entity.syncState);
        }
      }
    };
  }

  // Writes the whole entity through the insert adapter. The flags mark the call as a write, not
  // read-only, and ask for a transaction, so an exception rolls the insert back. Once it commits,
  // the invalidation tracker sees tasks as changed, and any observed observeTask or
  // observeForProfile LiveData runs its query again.
  @Override
  public void upsert(final TaskEntity task) {
    // performBlocking blocks the caller until the block and its transaction finish. The lambda
    // receives the connection to use, and insert prepares, binds and runs the statement on it.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfTaskEntity.insert(_connection, task);
      // The block must return a value, so null stands for no result. The caller gets no row id or
      // count back.
      return null;
    });
  }

  // Counts every row in tasks across all profiles. The query runs read-only and outside a
  // transaction.
  @Override
  public int count() {
    final String _sql = "SELECT COUNT(*) FROM tasks";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      // The SQL is prepared fresh on the connection handed to the block and is not kept between
      // calls.
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _result;
        // COUNT(*) always yields exactly one row, so step() succeeds and the branch that returns 0
        // is only a fallback. The long count is narrowed to int, which would matter only beyond
        // about two billion rows.
        if (_stmt.step()) {
          _result = (int) (_stmt.getLong(0));
        } else {
          _result = 0;
        }
        return _result;
      } finally {
        // Closing in finally releases the prepared statement even when step or getLong throws.
        // Every method below follows the same pattern.
        _stmt.close();
      }
    });
  }

  // Counts rows whose profileId equals the argument, read-only and without a transaction. The
  // count is narrowed to int exactly as in count.
  @Override
  public int countForProfile(final String profileId) {
    final String _sql = "SELECT COUNT(*) FROM tasks WHERE profileId=?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null argument is bound as NULL, and in SQL profileId=NULL is never true. So null
        // returns 0 even if rows with a null profileId exist, and the same holds for
        // getAllForProfile and observeForProfile.
        if (profileId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, profileId);
        }
        final int _result;
        if (_stmt.step()) {
          _result = (int) (_stmt.getLong(0));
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
  public TaskEntity get(final long id) {
    // Looks a task up by serverId. LIMIT 1 stops after the first matching row SQLite returns.
    final String _sql = "SELECT * FROM tasks WHERE serverId=? LIMIT 1";
    // Blocks the caller until the row is read and returns the entity or null. Unlike observeTask,
    // it does not follow later changes to the row.
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // The id is bound as an integer at position 1, the only placeholder.
        _stmt.bindLong(_argIndex, id);
        // Column positions are resolved by name once, before any row is read, and reused for every
        // field. getColumnIndexOrThrow throws when a name is missing from the SELECT * result, so
        // a table lacking any of these 34 columns fails here and does not read wrong data.
        final int _columnIndexOfGpsOverride = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gpsOverride");
        final int _columnIndexOfGpsOverridePermit = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gpsOverridePermit");
        final int _columnIndexOfDownloadedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "downloadedAt");
        final int _columnIndexOfAutoCloseToken = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "autoCloseToken");
        final int _columnIndexOfEditedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "editedAt");
        final int _columnIndexOfExpiryWarning = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "expiryWarning");
        final int _columnIndexOfIsClean = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isClean");
        final int _columnIndexOfLatitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "latitude");
        final int _columnIndexOfLocalCompletedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localCompletedAt");
        final int _columnIndexOfLocalDirty = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localDirty");
        final int _columnIndexOfLocalStartedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localStartedAt");
        final int _columnIndexOfLocationCaptured = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "locationCaptured");
        final int _columnIndexOfLocationCapturedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "locationCapturedAt");
        final int _columnIndexOfStoreLatitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "storeLatitude");
        final int _columnIndexOfStoreLongitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "storeLongitude");
        final int _columnIndexOfStoreLocationKnown = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "storeLocationKnown");
        final int _columnIndexOfRequireFirstPhoto = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "requireFirstPhoto");
        final int _columnIndexOfRequireSecondPhoto = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "requireSecondPhoto");
        final int _columnIndexOfRequireFacings = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "requireFacings");
        final int _columnIndexOfLongitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "longitude");
        final int _columnIndexOfOverdue = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "overdue");
        final int _columnIndexOfRotationOk = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rotationOk");
        final int _columnIndexOfServerId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverId");
        final int _columnIndexOfTagsOk = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "tagsOk");
        final int _columnIndexOfWorkDurationSeconds = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "workDurationSeconds");
        final int _columnIndexOfProfileId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "profileId");
        final int _columnIndexOfStoreName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "storeName");
        final int _columnIndexOfAddress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "address");
        final int _columnIndexOfPlannedDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "plannedDate");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfMissedVisitReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "missedVisitReason");
        final int _columnIndexOfMissedVisitReportedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "missedVisitReportedAt");
        final int _columnIndexOfFinalComment = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "finalComment");
        final int _columnIndexOfSyncState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncState");
        // _result is assigned exactly once: a filled entity when step() finds a row, otherwise
        // null.
        final TaskEntity _result;
        if (_stmt.step()) {
          // Fills a new TaskEntity field by field, in the same order as the insert's column list.
          // get, observeTask, getAll, getAllForProfile and observeForProfile repeat this mapping,
          // so a change to one must be made in all of them.
          _result = new TaskEntity();
          final int _tmp;
          // Booleans come back as integers, and any nonzero value maps to true. A 1 written by
          // bind or by the UPDATE methods reads as true, and 0 reads as false.
          _tmp = (int) (_stmt.getLong(_columnIndexOfGpsOverride));
          _result.gpsOverride = _tmp != 0;
          // Each nullable text column is checked with isNull first, so NULL becomes a Java null
          // and is not read as text.
          if (_stmt.isNull(_columnIndexOfGpsOverridePermit)) {
            _result.gpsOverridePermit = null;
          } else {
            _result.gpsOverridePermit = _stmt.getText(_columnIndexOfGpsOverridePermit);
          }
          // Long and double columns are read without a null check. SQLite returns 0 when a NULL
          // column is read as an integer or real, so a NULL there would arrive as 0.
          _result.downloadedAt = _stmt.getLong(_columnIndexOfDownloadedAt);
          if (_stmt.isNull(_columnIndexOfAutoCloseToken)) {
            _result.autoCloseToken = null;
          } else {
            _result.autoCloseToken = _stmt.getText(_columnIndexOfAutoCloseToken);
          }
          _result.editedAt = _stmt.getLong(_columnIndexOfEditedAt);
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfExpiryWarning));
          _result.expiryWarning = _tmp_1 != 0;
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfIsClean));
          _result.isClean = _tmp_2 != 0;
          // latitude and longitude hold the values setLocation writes. storeLatitude and
          // storeLongitude are read separately and change only through upsert.
          _result.latitude = _stmt.getDouble(_columnIndexOfLatitude);
          _result.localCompletedAt = _stmt.getLong(_columnIndexOfLocalCompletedAt);
          final int _tmp_3;
          _tmp_3 = (int) (_stmt.getLong(_columnIndexOfLocalDirty));
          _result.localDirty = _tmp_3 != 0;
          _result.localStartedAt = _stmt.getLong(_columnIndexOfLocalStartedAt);
          final int _tmp_4;
          _tmp_4 = (int) (_stmt.getLong(_columnIndexOfLocationCaptured));
          _result.locationCaptured = _tmp_4 != 0;
          _result.locationCapturedAt = _stmt.getLong(_columnIndexOfLocationCapturedAt);
          _result.storeLatitude = _stmt.getDouble(_columnIndexOfStoreLatitude);
          _result.storeLongitude = _stmt.getDouble(_columnIndexOfStoreLongitude);
          final int _tmp_5;
          _tmp_5 = (int) (_stmt.getLong(_columnIndexOfStoreLocationKnown));
          _result.storeLocationKnown = _tmp_5 != 0;
          final int _tmp_6;
          _tmp_6 = (int) (_stmt.getLong(_columnIndexOfRequireFirstPhoto));
          _result.requireFirstPhoto = _tmp_6 != 0;
          final int _tmp_7;
          _tmp_7 = (int) (_stmt.getLong(_columnIndexOfRequireSecondPhoto));
          _result.requireSecondPhoto = _tmp_7 != 0;
          final int _tmp_8;
          _tmp_8 = (int) (_stmt.getLong(_columnIndexOfRequireFacings));
          _result.requireFacings = _tmp_8 != 0;
          _result.longitude = _stmt.getDouble(_columnIndexOfLongitude);
          final int _tmp_9;
          _tmp_9 = (int) (_stmt.getLong(_columnIndexOfOverdue));
          _result.overdue = _tmp_9 != 0;
          final int _tmp_10;
          _tmp_10 = (int) (_stmt.getLong(_columnIndexOfRotationOk));
          _result.rotationOk = _tmp_10 != 0;
          // serverId is read back like any other long. It is the value callers pass to get, delete
          // and the update methods.
          _result.serverId = _stmt.getLong(_columnIndexOfServerId);
          final int _tmp_11;
          _tmp_11 = (int) (_stmt.getLong(_columnIndexOfTagsOk));
          _result.tagsOk = _tmp_11 != 0;
          _result.workDurationSeconds = _stmt.getLong(_columnIndexOfWorkDurationSeconds);
          if (_stmt.isNull(_columnIndexOfProfileId)) {
            _result.profileId = null;
          } else {
            _result.profileId = _stmt.getText(_columnIndexOfProfileId);
          }
          if (_stmt.isNull(_columnIndexOfStoreName)) {
            _result.storeName = null;
          } else {
            _result.storeName = _stmt.getText(_columnIndexOfStoreName);
          }
          if (_stmt.isNull(_columnIndexOfAddress)) {
            _result.address = null;
          } else {
            _result.address = _stmt.getText(_columnIndexOfAddress);
          }
          if (_stmt.isNull(_columnIndexOfPlannedDate)) {
            _result.plannedDate = null;
          } else {
            _result.plannedDate = _stmt.getText(_columnIndexOfPlannedDate);
          }
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _result.status = null;
          } else {
            _result.status = _stmt.getText(_columnIndexOfStatus);
          }
          if (_stmt.isNull(_columnIndexOfMissedVisitReason)) {
            _result.missedVisitReason = null;
          } else {
            _result.missedVisitReason = _stmt.getText(_columnIndexOfMissedVisitReason);
          }
          // missedVisitReportedAt is read even when no visit was missed, giving whatever long the
          // row holds.
          _result.missedVisitReportedAt = _stmt.getLong(_columnIndexOfMissedVisitReportedAt);
          if (_stmt.isNull(_columnIndexOfFinalComment)) {
            _result.finalComment = null;
          } else {
            _result.finalComment = _stmt.getText(_columnIndexOfFinalComment);
          }
          if (_stmt.isNull(_columnIndexOfSyncState)) {
            _result.syncState = null;
          } else {
            _result.syncState = _stmt.getText(_columnIndexOfSyncState);
          }
        } else {
          // A missing serverId gives null instead of an exception, so callers must handle an
          // absent task.
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public LiveData<TaskEntity> observeTask(final long id) {
    // Same query and mapping as get, but the result is wrapped in LiveData that follows later
    // changes.
    final String _sql = "SELECT * FROM tasks WHERE serverId=? LIMIT 1";
    // createLiveData watches the tasks table. The lambda runs when the LiveData becomes active and
    // again after any committed write to tasks, including writes to other rows, and the resulting
    // entity or null goes to observers. The false flag runs the query without a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[] {"tasks"}, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        // A new statement is prepared on every re-run, so column positions are looked up again
        // each time the LiveData refreshes.
        final int _columnIndexOfGpsOverride = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gpsOverride");
        final int _columnIndexOfGpsOverridePermit = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gpsOverridePermit");
        final int _columnIndexOfDownloadedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "downloadedAt");
        final int _columnIndexOfAutoCloseToken = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "autoCloseToken");
        final int _columnIndexOfEditedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "editedAt");
        final int _columnIndexOfExpiryWarning = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "expiryWarning");
        final int _columnIndexOfIsClean = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isClean");
        final int _columnIndexOfLatitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "latitude");
        final int _columnIndexOfLocalCompletedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localCompletedAt");
        final int _columnIndexOfLocalDirty = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localDirty");
        final int _columnIndexOfLocalStartedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localStartedAt");
        final int _columnIndexOfLocationCaptured = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "locationCaptured");
        final int _columnIndexOfLocationCapturedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "locationCapturedAt");
        final int _columnIndexOfStoreLatitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "storeLatitude");
        final int _columnIndexOfStoreLongitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "storeLongitude");
        final int _columnIndexOfStoreLocationKnown = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "storeLocationKnown");
        final int _columnIndexOfRequireFirstPhoto = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "requireFirstPhoto");
        final int _columnIndexOfRequireSecondPhoto = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "requireSecondPhoto");
        final int _columnIndexOfRequireFacings = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "requireFacings");
        final int _columnIndexOfLongitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "longitude");
        final int _columnIndexOfOverdue = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "overdue");
        final int _columnIndexOfRotationOk = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rotationOk");
        final int _columnIndexOfServerId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverId");
        final int _columnIndexOfTagsOk = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "tagsOk");
        final int _columnIndexOfWorkDurationSeconds = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "workDurationSeconds");
        final int _columnIndexOfProfileId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "profileId");
        final int _columnIndexOfStoreName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "storeName");
        final int _columnIndexOfAddress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "address");
        final int _columnIndexOfPlannedDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "plannedDate");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfMissedVisitReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "missedVisitReason");
        final int _columnIndexOfMissedVisitReportedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "missedVisitReportedAt");
        final int _columnIndexOfFinalComment = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "finalComment");
        final int _columnIndexOfSyncState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncState");
        final TaskEntity _result;
        if (_stmt.step()) {
          _result = new TaskEntity();
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfGpsOverride));
          _result.gpsOverride = _tmp != 0;
          if (_stmt.isNull(_columnIndexOfGpsOverridePermit)) {
            _result.gpsOverridePermit = null;
          } else {
            _result.gpsOverridePermit = _stmt.getText(_columnIndexOfGpsOverridePermit);
          }
          _result.downloadedAt = _stmt.getLong(_columnIndexOfDownloadedAt);
          if (_stmt.isNull(_columnIndexOfAutoCloseToken)) {
            _result.autoCloseToken = null;
          } else {
            _result.autoCloseToken = _stmt.getText(_columnIndexOfAutoCloseToken);
          }
          _result.editedAt = _stmt.getLong(_columnIndexOfEditedAt);
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfExpiryWarning));
          _result.expiryWarning = _tmp_1 != 0;
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfIsClean));
          _result.isClean = _tmp_2 != 0;
          _result.latitude = _stmt.getDouble(_columnIndexOfLatitude);
          _result.localCompletedAt = _stmt.getLong(_columnIndexOfLocalCompletedAt);
          final int _tmp_3;
          _tmp_3 = (int) (_stmt.getLong(_columnIndexOfLocalDirty));
          _result.localDirty = _tmp_3 != 0;
          _result.localStartedAt = _stmt.getLong(_columnIndexOfLocalStartedAt);
          final int _tmp_4;
          _tmp_4 = (int) (_stmt.getLong(_columnIndexOfLocationCaptured));
          _result.locationCaptured = _tmp_4 != 0;
          _result.locationCapturedAt = _stmt.getLong(_columnIndexOfLocationCapturedAt);
          _result.storeLatitude = _stmt.getDouble(_columnIndexOfStoreLatitude);
          _result.storeLongitude = _stmt.getDouble(_columnIndexOfStoreLongitude);
          final int _tmp_5;
          _tmp_5 = (int) (_stmt.getLong(_columnIndexOfStoreLocationKnown));
          _result.storeLocationKnown = _tmp_5 != 0;
          final int _tmp_6;
          _tmp_6 = (int) (_stmt.getLong(_columnIndexOfRequireFirstPhoto));
          _result.requireFirstPhoto = _tmp_6 != 0;
          final int _tmp_7;
          _tmp_7 = (int) (_stmt.getLong(_columnIndexOfRequireSecondPhoto));
          _result.requireSecondPhoto = _tmp_7 != 0;
          final int _tmp_8;
          _tmp_8 = (int) (_stmt.getLong(_columnIndexOfRequireFacings));
          _result.requireFacings = _tmp_8 != 0;
          _result.longitude = _stmt.getDouble(_columnIndexOfLongitude);
          final int _tmp_9;
          _tmp_9 = (int) (_stmt.getLong(_columnIndexOfOverdue));
          _result.overdue = _tmp_9 != 0;
          final int _tmp_10;
          _tmp_10 = (int) (_stmt.getLong(_columnIndexOfRotationOk));
          _result.rotationOk = _tmp_10 != 0;
          _result.serverId = _stmt.getLong(_columnIndexOfServerId);
          final int _tmp_11;
          _tmp_11 = (int) (_stmt.getLong(_columnIndexOfTagsOk));
          _result.tagsOk = _tmp_11 != 0;
          _result.workDurationSeconds = _stmt.getLong(_columnIndexOfWorkDurationSeconds);
          if (_stmt.isNull(_columnIndexOfProfileId)) {
            _result.profileId = null;
          } else {
            _result.profileId = _stmt.getText(_columnIndexOfProfileId);
          }
          if (_stmt.isNull(_columnIndexOfStoreName)) {
            _result.storeName = null;
          } else {
            _result.storeName = _stmt.getText(_columnIndexOfStoreName);
          }
          if (_stmt.isNull(_columnIndexOfAddress)) {
            _result.address = null;
          } else {
            _result.address = _stmt.getText(_columnIndexOfAddress);
          }
          if (_stmt.isNull(_columnIndexOfPlannedDate)) {
            _result.plannedDate = null;
          } else {
            _result.plannedDate = _stmt.getText(_columnIndexOfPlannedDate);
          }
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _result.status = null;
          } else {
            _result.status = _stmt.getText(_columnIndexOfStatus);
          }
          if (_stmt.isNull(_columnIndexOfMissedVisitReason)) {
            _result.missedVisitReason = null;
          } else {
            _result.missedVisitReason = _stmt.getText(_columnIndexOfMissedVisitReason);
          }
          _result.missedVisitReportedAt = _stmt.getLong(_columnIndexOfMissedVisitReportedAt);
          if (_stmt.isNull(_columnIndexOfFinalComment)) {
            _result.finalComment = null;
          } else {
            _result.finalComment = _stmt.getText(_columnIndexOfFinalComment);
          }
          if (_stmt.isNull(_columnIndexOfSyncState)) {
            _result.syncState = null;
          } else {
            _result.syncState = _stmt.getText(_columnIndexOfSyncState);
          }
        } else {
          // After delete removes the row, the next re-run lands here and observers receive null.
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public List<TaskEntity> getAll() {
    // Returns every task from all profiles in ascending serverId order. An empty table yields an
    // empty list, never null.
    final String _sql = "SELECT * FROM tasks ORDER BY serverId";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfGpsOverride = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gpsOverride");
        final int _columnIndexOfGpsOverridePermit = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gpsOverridePermit");
        final int _columnIndexOfDownloadedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "downloadedAt");
        final int _columnIndexOfAutoCloseToken = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "autoCloseToken");
        final int _columnIndexOfEditedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "editedAt");
        final int _columnIndexOfExpiryWarning = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "expiryWarning");
        final int _columnIndexOfIsClean = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isClean");
        final int _columnIndexOfLatitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "latitude");
        final int _columnIndexOfLocalCompletedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localCompletedAt");
        final int _columnIndexOfLocalDirty = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localDirty");
        final int _columnIndexOfLocalStartedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localStartedAt");
        final int _columnIndexOfLocationCaptured = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "locationCaptured");
        final int _columnIndexOfLocationCapturedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "locationCapturedAt");
        final int _columnIndexOfStoreLatitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "storeLatitude");
        final int _columnIndexOfStoreLongitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "storeLongitude");
        final int _columnIndexOfStoreLocationKnown = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "storeLocationKnown");
        final int _columnIndexOfRequireFirstPhoto = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "requireFirstPhoto");
        final int _columnIndexOfRequireSecondPhoto = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "requireSecondPhoto");
        final int _columnIndexOfRequireFacings = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "requireFacings");
        final int _columnIndexOfLongitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "longitude");
        final int _columnIndexOfOverdue = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "overdue");
        final int _columnIndexOfRotationOk = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rotationOk");
        final int _columnIndexOfServerId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverId");
        final int _columnIndexOfTagsOk = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "tagsOk");
        final int _columnIndexOfWorkDurationSeconds = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "workDurationSeconds");
        final int _columnIndexOfProfileId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "profileId");
        final int _columnIndexOfStoreName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "storeName");
        final int _columnIndexOfAddress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "address");
        final int _columnIndexOfPlannedDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "plannedDate");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfMissedVisitReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "missedVisitReason");
        final int _columnIndexOfMissedVisitReportedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "missedVisitReportedAt");
        final int _columnIndexOfFinalComment = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "finalComment");
        final int _columnIndexOfSyncState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncState");
        // The list is created before stepping, so a query with zero rows still returns an empty
        // ArrayList.
        final List<TaskEntity> _result = new ArrayList<TaskEntity>();
        // Each step() moves to the next row and returns false after the last one, so each row
        // produces exactly one new TaskEntity. The column positions resolved above stay valid for
        // every row.
        while (_stmt.step()) {
          final TaskEntity _item;
          _item = new TaskEntity();
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfGpsOverride));
          _item.gpsOverride = _tmp != 0;
          if (_stmt.isNull(_columnIndexOfGpsOverridePermit)) {
            _item.gpsOverridePermit = null;
          } else {
            _item.gpsOverridePermit = _stmt.getText(_columnIndexOfGpsOverridePermit);
          }
          _item.downloadedAt = _stmt.getLong(_columnIndexOfDownloadedAt);
          if (_stmt.isNull(_columnIndexOfAutoCloseToken)) {
            _item.autoCloseToken = null;
          } else {
            _item.autoCloseToken = _stmt.getText(_columnIndexOfAutoCloseToken);
          }
          _item.editedAt = _stmt.getLong(_columnIndexOfEditedAt);
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfExpiryWarning));
          _item.expiryWarning = _tmp_1 != 0;
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfIsClean));
          _item.isClean = _tmp_2 != 0;
          _item.latitude = _stmt.getDouble(_columnIndexOfLatitude);
          _item.localCompletedAt = _stmt.getLong(_columnIndexOfLocalCompletedAt);
          final int _tmp_3;
          _tmp_3 = (int) (_stmt.getLong(_columnIndexOfLocalDirty));
          _item.localDirty = _tmp_3 != 0;
          _item.localStartedAt = _stmt.getLong(_columnIndexOfLocalStartedAt);
          final int _tmp_4;
          _tmp_4 = (int) (_stmt.getLong(_columnIndexOfLocationCaptured));
          _item.locationCaptured = _tmp_4 != 0;
          _item.locationCapturedAt = _stmt.getLong(_columnIndexOfLocationCapturedAt);
          _item.storeLatitude = _stmt.getDouble(_columnIndexOfStoreLatitude);
          _item.storeLongitude = _stmt.getDouble(_columnIndexOfStoreLongitude);
          final int _tmp_5;
          _tmp_5 = (int) (_stmt.getLong(_columnIndexOfStoreLocationKnown));
          _item.storeLocationKnown = _tmp_5 != 0;
          final int _tmp_6;
          _tmp_6 = (int) (_stmt.getLong(_columnIndexOfRequireFirstPhoto));
          _item.requireFirstPhoto = _tmp_6 != 0;
          final int _tmp_7;
          _tmp_7 = (int) (_stmt.getLong(_columnIndexOfRequireSecondPhoto));
          _item.requireSecondPhoto = _tmp_7 != 0;
          final int _tmp_8;
          _tmp_8 = (int) (_stmt.getLong(_columnIndexOfRequireFacings));
          _item.requireFacings = _tmp_8 != 0;
          _item.longitude = _stmt.getDouble(_columnIndexOfLongitude);
          final int _tmp_9;
          _tmp_9 = (int) (_stmt.getLong(_columnIndexOfOverdue));
          _item.overdue = _tmp_9 != 0;
          final int _tmp_10;
          _tmp_10 = (int) (_stmt.getLong(_columnIndexOfRotationOk));
          _item.rotationOk = _tmp_10 != 0;
          _item.serverId = _stmt.getLong(_columnIndexOfServerId);
          final int _tmp_11;
          _tmp_11 = (int) (_stmt.getLong(_columnIndexOfTagsOk));
          _item.tagsOk = _tmp_11 != 0;
          _item.workDurationSeconds = _stmt.getLong(_columnIndexOfWorkDurationSeconds);
          if (_stmt.isNull(_columnIndexOfProfileId)) {
            _item.profileId = null;
          } else {
            _item.profileId = _stmt.getText(_columnIndexOfProfileId);
          }
          if (_stmt.isNull(_columnIndexOfStoreName)) {
            _item.storeName = null;
          } else {
            _item.storeName = _stmt.getText(_columnIndexOfStoreName);
          }
          if (_stmt.isNull(_columnIndexOfAddress)) {
            _item.address = null;
          } else {
            _item.address = _stmt.getText(_columnIndexOfAddress);
          }
          if (_stmt.isNull(_columnIndexOfPlannedDate)) {
            _item.plannedDate = null;
          } else {
            _item.plannedDate = _stmt.getText(_columnIndexOfPlannedDate);
          }
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _item.status = null;
          } else {
            _item.status = _stmt.getText(_columnIndexOfStatus);
          }
          if (_stmt.isNull(_columnIndexOfMissedVisitReason)) {
            _item.missedVisitReason = null;
          } else {
            _item.missedVisitReason = _stmt.getText(_columnIndexOfMissedVisitReason);
          }
          _item.missedVisitReportedAt = _stmt.getLong(_columnIndexOfMissedVisitReportedAt);
          if (_stmt.isNull(_columnIndexOfFinalComment)) {
            _item.finalComment = null;
          } else {
            _item.finalComment = _stmt.getText(_columnIndexOfFinalComment);
          }
          if (_stmt.isNull(_columnIndexOfSyncState)) {
            _item.syncState = null;
          } else {
            _item.syncState = _stmt.getText(_columnIndexOfSyncState);
          }
          // Rows are appended in the order SQLite returns them, which the ORDER BY fixes as
          // ascending serverId.
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override
  public List<TaskEntity> getAllForProfile(final String profileId) {
    // Works like getAll but keeps only rows of one profile, still in ascending serverId order.
    final String _sql = "SELECT * FROM tasks WHERE profileId=? ORDER BY serverId";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null profileId matches no rows here, so the list comes back empty.
        if (profileId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, profileId);
        }
        final int _columnIndexOfGpsOverride = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gpsOverride");
        final int _columnIndexOfGpsOverridePermit = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gpsOverridePermit");
        final int _columnIndexOfDownloadedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "downloadedAt");
        final int _columnIndexOfAutoCloseToken = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "autoCloseToken");
        final int _columnIndexOfEditedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "editedAt");
        final int _columnIndexOfExpiryWarning = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "expiryWarning");
        final int _columnIndexOfIsClean = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isClean");
        final int _columnIndexOfLatitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "latitude");
        final int _columnIndexOfLocalCompletedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localCompletedAt");
        final int _columnIndexOfLocalDirty = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localDirty");
        final int _columnIndexOfLocalStartedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localStartedAt");
        final int _columnIndexOfLocationCaptured = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "locationCaptured");
        final int _columnIndexOfLocationCapturedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "locationCapturedAt");
        final int _columnIndexOfStoreLatitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "storeLatitude");
        final int _columnIndexOfStoreLongitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "storeLongitude");
        final int _columnIndexOfStoreLocationKnown = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "storeLocationKnown");
        final int _columnIndexOfRequireFirstPhoto = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "requireFirstPhoto");
        final int _columnIndexOfRequireSecondPhoto = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "requireSecondPhoto");
        final int _columnIndexOfRequireFacings = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "requireFacings");
        final int _columnIndexOfLongitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "longitude");
        final int _columnIndexOfOverdue = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "overdue");
        final int _columnIndexOfRotationOk = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rotationOk");
        final int _columnIndexOfServerId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverId");
        final int _columnIndexOfTagsOk = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "tagsOk");
        final int _columnIndexOfWorkDurationSeconds = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "workDurationSeconds");
        final int _columnIndexOfProfileId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "profileId");
        final int _columnIndexOfStoreName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "storeName");
        final int _columnIndexOfAddress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "address");
        final int _columnIndexOfPlannedDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "plannedDate");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfMissedVisitReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "missedVisitReason");
        final int _columnIndexOfMissedVisitReportedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "missedVisitReportedAt");
        final int _columnIndexOfFinalComment = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "finalComment");
        final int _columnIndexOfSyncState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncState");
        final List<TaskEntity> _result = new ArrayList<TaskEntity>();
        while (_stmt.step()) {
          final TaskEntity _item;
          _item = new TaskEntity();
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfGpsOverride));
          _item.gpsOverride = _tmp != 0;
          if (_stmt.isNull(_columnIndexOfGpsOverridePermit)) {
            _item.gpsOverridePermit = null;
          } else {
            _item.gpsOverridePermit = _stmt.getText(_columnIndexOfGpsOverridePermit);
          }
          _item.downloadedAt = _stmt.getLong(_columnIndexOfDownloadedAt);
          if (_stmt.isNull(_columnIndexOfAutoCloseToken)) {
            _item.autoCloseToken = null;
          } else {
            _item.autoCloseToken = _stmt.getText(_columnIndexOfAutoCloseToken);
          }
          _item.editedAt = _stmt.getLong(_columnIndexOfEditedAt);
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfExpiryWarning));
          _item.expiryWarning = _tmp_1 != 0;
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfIsClean));
          _item.isClean = _tmp_2 != 0;
          _item.latitude = _stmt.getDouble(_columnIndexOfLatitude);
          _item.localCompletedAt = _stmt.getLong(_columnIndexOfLocalCompletedAt);
          final int _tmp_3;
          _tmp_3 = (int) (_stmt.getLong(_columnIndexOfLocalDirty));
          _item.localDirty = _tmp_3 != 0;
          _item.localStartedAt = _stmt.getLong(_columnIndexOfLocalStartedAt);
          final int _tmp_4;
          _tmp_4 = (int) (_stmt.getLong(_columnIndexOfLocationCaptured));
          _item.locationCaptured = _tmp_4 != 0;
          _item.locationCapturedAt = _stmt.getLong(_columnIndexOfLocationCapturedAt);
          _item.storeLatitude = _stmt.getDouble(_columnIndexOfStoreLatitude);
          _item.storeLongitude = _stmt.getDouble(_columnIndexOfStoreLongitude);
          final int _tmp_5;
          _tmp_5 = (int) (_stmt.getLong(_columnIndexOfStoreLocationKnown));
          _item.storeLocationKnown = _tmp_5 != 0;
          final int _tmp_6;
          _tmp_6 = (int) (_stmt.getLong(_columnIndexOfRequireFirstPhoto));
          _item.requireFirstPhoto = _tmp_6 != 0;
          final int _tmp_7;
          _tmp_7 = (int) (_stmt.getLong(_columnIndexOfRequireSecondPhoto));
          _item.requireSecondPhoto = _tmp_7 != 0;
          final int _tmp_8;
          _tmp_8 = (int) (_stmt.getLong(_columnIndexOfRequireFacings));
          _item.requireFacings = _tmp_8 != 0;
          _item.longitude = _stmt.getDouble(_columnIndexOfLongitude);
          final int _tmp_9;
          _tmp_9 = (int) (_stmt.getLong(_columnIndexOfOverdue));
          _item.overdue = _tmp_9 != 0;
          final int _tmp_10;
          _tmp_10 = (int) (_stmt.getLong(_columnIndexOfRotationOk));
          _item.rotationOk = _tmp_10 != 0;
          _item.serverId = _stmt.getLong(_columnIndexOfServerId);
          final int _tmp_11;
          _tmp_11 = (int) (_stmt.getLong(_columnIndexOfTagsOk));
          _item.tagsOk = _tmp_11 != 0;
          _item.workDurationSeconds = _stmt.getLong(_columnIndexOfWorkDurationSeconds);
          if (_stmt.isNull(_columnIndexOfProfileId)) {
            _item.profileId = null;
          } else {
            _item.profileId = _stmt.getText(_columnIndexOfProfileId);
          }
          if (_stmt.isNull(_columnIndexOfStoreName)) {
            _item.storeName = null;
          } else {
            _item.storeName = _stmt.getText(_columnIndexOfStoreName);
          }
          if (_stmt.isNull(_columnIndexOfAddress)) {
            _item.address = null;
          } else {
            _item.address = _stmt.getText(_columnIndexOfAddress);
          }
          if (_stmt.isNull(_columnIndexOfPlannedDate)) {
            _item.plannedDate = null;
          } else {
            _item.plannedDate = _stmt.getText(_columnIndexOfPlannedDate);
          }
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _item.status = null;
          } else {
            _item.status = _stmt.getText(_columnIndexOfStatus);
          }
          if (_stmt.isNull(_columnIndexOfMissedVisitReason)) {
            _item.missedVisitReason = null;
          } else {
            _item.missedVisitReason = _stmt.getText(_columnIndexOfMissedVisitReason);
          }
          _item.missedVisitReportedAt = _stmt.getLong(_columnIndexOfMissedVisitReportedAt);
          if (_stmt.isNull(_columnIndexOfFinalComment)) {
            _item.finalComment = null;
          } else {
            _item.finalComment = _stmt.getText(_columnIndexOfFinalComment);
          }
          if (_stmt.isNull(_columnIndexOfSyncState)) {
            _item.syncState = null;
          } else {
            _item.syncState = _stmt.getText(_columnIndexOfSyncState);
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
  public LiveData<List<TaskEntity>> observeForProfile(final String profileId) {
    // Rows are sorted by three keys. The first is a 0 or 1 flag that puts statuses starting with
    // DONE after all others; DONE_PENDING from finishLocal and DONE_ORPHANED from
    // markServerRemoved both match. SQLite's LIKE ignores case for ASCII letters, and a NULL
    // status gives 0. Next, overdue rows (1) come before the rest (0), and last is ascending
    // serverId. Example: serverId 7 MISSED_PENDING overdue 1, serverId 5 IN_PROGRESS overdue 0 and
    // serverId 3 DONE_PENDING overdue 1 give the keys (0,1,7), (0,0,5) and (1,1,3), so the list is
    // 7, 5, 3.
    final String _sql = "SELECT * FROM tasks WHERE profileId=? ORDER BY CASE WHEN status LIKE 'DONE%' THEN 1 ELSE 0 END, overdue DESC, serverId";
    // Any committed write to tasks re-runs the whole query. A status change from finishLocal or
    // startLocal therefore moves the row to its new sorted place in the next list observers
    // receive.
    return __db.getInvalidationTracker().createLiveData(new String[] {"tasks"}, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null profileId binds NULL, so every emission is an empty list.
        if (profileId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, profileId);
        }
        final int _columnIndexOfGpsOverride = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gpsOverride");
        final int _columnIndexOfGpsOverridePermit = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "gpsOverridePermit");
        final int _columnIndexOfDownloadedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "downloadedAt");
        final int _columnIndexOfAutoCloseToken = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "autoCloseToken");
        final int _columnIndexOfEditedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "editedAt");
        final int _columnIndexOfExpiryWarning = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "expiryWarning");
        final int _columnIndexOfIsClean = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isClean");
        final int _columnIndexOfLatitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "latitude");
        final int _columnIndexOfLocalCompletedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localCompletedAt");
        final int _columnIndexOfLocalDirty = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localDirty");
        final int _columnIndexOfLocalStartedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localStartedAt");
        final int _columnIndexOfLocationCaptured = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "locationCaptured");
        final int _columnIndexOfLocationCapturedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "locationCapturedAt");
        final int _columnIndexOfStoreLatitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "storeLatitude");
        final int _columnIndexOfStoreLongitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "storeLongitude");
        final int _columnIndexOfStoreLocationKnown = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "storeLocationKnown");
        final int _columnIndexOfRequireFirstPhoto = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "requireFirstPhoto");
        final int _columnIndexOfRequireSecondPhoto = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "requireSecondPhoto");
        final int _columnIndexOfRequireFacings = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "requireFacings");
        final int _columnIndexOfLongitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "longitude");
        final int _columnIndexOfOverdue = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "overdue");
        final int _columnIndexOfRotationOk = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "rotationOk");
        final int _columnIndexOfServerId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "serverId");
        final int _columnIndexOfTagsOk = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "tagsOk");
        final int _columnIndexOfWorkDurationSeconds = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "workDurationSeconds");
        final int _columnIndexOfProfileId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "profileId");
        final int _columnIndexOfStoreName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "storeName");
        final int _columnIndexOfAddress = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "address");
        final int _columnIndexOfPlannedDate = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "plannedDate");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfMissedVisitReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "missedVisitReason");
        final int _columnIndexOfMissedVisitReportedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "missedVisitReportedAt");
        final int _columnIndexOfFinalComment = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "finalComment");
        final int _columnIndexOfSyncState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "syncState");
        // A fresh list is built on every run, so observers get a new list object each time and
        // never one edited in place.
        final List<TaskEntity> _result = new ArrayList<TaskEntity>();
        while (_stmt.step()) {
          final TaskEntity _item;
          _item = new TaskEntity();
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfGpsOverride));
          _item.gpsOverride = _tmp != 0;
          if (_stmt.isNull(_columnIndexOfGpsOverridePermit)) {
            _item.gpsOverridePermit = null;
          } else {
            _item.gpsOverridePermit = _stmt.getText(_columnIndexOfGpsOverridePermit);
          }
          _item.downloadedAt = _stmt.getLong(_columnIndexOfDownloadedAt);
          if (_stmt.isNull(_columnIndexOfAutoCloseToken)) {
            _item.autoCloseToken = null;
          } else {
            _item.autoCloseToken = _stmt.getText(_columnIndexOfAutoCloseToken);
          }
          _item.editedAt = _stmt.getLong(_columnIndexOfEditedAt);
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfExpiryWarning));
          _item.expiryWarning = _tmp_1 != 0;
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfIsClean));
          _item.isClean = _tmp_2 != 0;
          _item.latitude = _stmt.getDouble(_columnIndexOfLatitude);
          _item.localCompletedAt = _stmt.getLong(_columnIndexOfLocalCompletedAt);
          final int _tmp_3;
          _tmp_3 = (int) (_stmt.getLong(_columnIndexOfLocalDirty));
          _item.localDirty = _tmp_3 != 0;
          _item.localStartedAt = _stmt.getLong(_columnIndexOfLocalStartedAt);
          final int _tmp_4;
          _tmp_4 = (int) (_stmt.getLong(_columnIndexOfLocationCaptured));
          _item.locationCaptured = _tmp_4 != 0;
          _item.locationCapturedAt = _stmt.getLong(_columnIndexOfLocationCapturedAt);
          _item.storeLatitude = _stmt.getDouble(_columnIndexOfStoreLatitude);
          _item.storeLongitude = _stmt.getDouble(_columnIndexOfStoreLongitude);
          final int _tmp_5;
          _tmp_5 = (int) (_stmt.getLong(_columnIndexOfStoreLocationKnown));
          _item.storeLocationKnown = _tmp_5 != 0;
          final int _tmp_6;
          _tmp_6 = (int) (_stmt.getLong(_columnIndexOfRequireFirstPhoto));
          _item.requireFirstPhoto = _tmp_6 != 0;
          final int _tmp_7;
          _tmp_7 = (int) (_stmt.getLong(_columnIndexOfRequireSecondPhoto));
          _item.requireSecondPhoto = _tmp_7 != 0;
          final int _tmp_8;
          _tmp_8 = (int) (_stmt.getLong(_columnIndexOfRequireFacings));
          _item.requireFacings = _tmp_8 != 0;
          _item.longitude = _stmt.getDouble(_columnIndexOfLongitude);
          final int _tmp_9;
          _tmp_9 = (int) (_stmt.getLong(_columnIndexOfOverdue));
          _item.overdue = _tmp_9 != 0;
          final int _tmp_10;
          _tmp_10 = (int) (_stmt.getLong(_columnIndexOfRotationOk));
          _item.rotationOk = _tmp_10 != 0;
          _item.serverId = _stmt.getLong(_columnIndexOfServerId);
          final int _tmp_11;
          _tmp_11 = (int) (_stmt.getLong(_columnIndexOfTagsOk));
          _item.tagsOk = _tmp_11 != 0;
          _item.workDurationSeconds = _stmt.getLong(_columnIndexOfWorkDurationSeconds);
          if (_stmt.isNull(_columnIndexOfProfileId)) {
            _item.profileId = null;
          } else {
            _item.profileId = _stmt.getText(_columnIndexOfProfileId);
          }
          if (_stmt.isNull(_columnIndexOfStoreName)) {
            _item.storeName = null;
          } else {
            _item.storeName = _stmt.getText(_columnIndexOfStoreName);
          }
          if (_stmt.isNull(_columnIndexOfAddress)) {
            _item.address = null;
          } else {
            _item.address = _stmt.getText(_columnIndexOfAddress);
          }
          if (_stmt.isNull(_columnIndexOfPlannedDate)) {
            _item.plannedDate = null;
          } else {
            _item.plannedDate = _stmt.getText(_columnIndexOfPlannedDate);
          }
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _item.status = null;
          } else {
            _item.status = _stmt.getText(_columnIndexOfStatus);
          }
          if (_stmt.isNull(_columnIndexOfMissedVisitReason)) {
            _item.missedVisitReason = null;
          } else {
            _item.missedVisitReason = _stmt.getText(_columnIndexOfMissedVisitReason);
          }
          _item.missedVisitReportedAt = _stmt.getLong(_columnIndexOfMissedVisitReportedAt);
          if (_stmt.isNull(_columnIndexOfFinalComment)) {
            _item.finalComment = null;
          } else {
            _item.finalComment = _stmt.getText(_columnIndexOfFinalComment);
          }
          if (_stmt.isNull(_columnIndexOfSyncState)) {
            _item.syncState = null;
          } else {
            _item.syncState = _stmt.getText(_columnIndexOfSyncState);
          }
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Removes the row with this serverId. If no row matches, nothing changes and no error is raised,
  // because the result of step() is not checked.
  @Override
  public void delete(final long id) {
    final String _sql = "DELETE FROM tasks WHERE serverId=?";
    // Like every write method here, it runs as not read-only and inside a transaction, the
    // opposite of the one-shot reads.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        // A single step runs the DELETE; the statement produces no rows to read.
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  @Override
  public void finishLocal(final long id, final long completedAt, final long durationSeconds) {
    // Marks the task finished locally: status becomes DONE_PENDING, syncState PENDING and
    // localDirty 1. completedAt fills both localCompletedAt and editedAt, and durationSeconds is
    // stored as given; it is not computed here from localStartedAt, which stays unchanged.
    final String _sql = "UPDATE tasks SET status='DONE_PENDING', localCompletedAt=?, workDurationSeconds=?, syncState='PENDING', localDirty=1, editedAt=? WHERE serverId=?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // Placeholders are numbered by their order in the SQL: 1 is localCompletedAt, 2
        // workDurationSeconds, 3 editedAt and 4 serverId. Reordering the SET list requires
        // renumbering these binds.
        _stmt.bindLong(_argIndex, completedAt);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, durationSeconds);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, completedAt);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  @Override
  public void markMissedLocal(final long id, final String reason, final long reportedAt) {
    // Records a missed visit. Status becomes MISSED_PENDING and the reason is stored, with
    // reportedAt filling both missedVisitReportedAt and editedAt. Like finishLocal, it sets
    // syncState PENDING and localDirty 1, and it leaves the completion fields alone.
    final String _sql = "UPDATE tasks SET status='MISSED_PENDING', missedVisitReason=?, missedVisitReportedAt=?, syncState='PENDING', localDirty=1, editedAt=? WHERE serverId=?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null reason is stored as SQL NULL, which get and the list queries turn back into a
        // null missedVisitReason.
        if (reason == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, reason);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, reportedAt);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, reportedAt);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  @Override
  public void setLocation(final long id, final double latitude, final double longitude,
      final long at) {
    // Stores a captured position and sets locationCaptured to 1, with at filling both
    // locationCapturedAt and editedAt. It sets localDirty but, unlike finishLocal,
    // markMissedLocal, startLocal and updateSummary, leaves status and syncState unchanged.
    final String _sql = "UPDATE tasks SET latitude=?, longitude=?, locationCaptured=1, locationCapturedAt=?, localDirty=1, editedAt=? WHERE serverId=?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // Coordinates are bound as SQLite reals, so they keep double precision. Latitude goes to 1
        // and longitude to 2, then at twice, and finally the id.
        _stmt.bindDouble(_argIndex, latitude);
        _argIndex = 2;
        _stmt.bindDouble(_argIndex, longitude);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, at);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, at);
        _argIndex = 5;
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  @Override
  public void setStatus(final long id, final String status, final String syncState,
      final boolean dirty, final long at) {
    // Here the caller supplies status, syncState and the dirty flag, so this method can mark a row
    // dirty or clear the flag. Example: setStatus(12, "IN_PROGRESS", "PENDING", true, t) writes
    // those texts, localDirty 1 and editedAt t to the row with serverId 12. A null status or
    // syncState is written as NULL.
    final String _sql = "UPDATE tasks SET status=?, syncState=?, localDirty=?, editedAt=? WHERE serverId=?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (status == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, status);
        }
        _argIndex = 2;
        if (syncState == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, syncState);
        }
        _argIndex = 3;
        // The boolean becomes 1 or 0, matching how bind and the readers handle localDirty.
        final int _tmp = dirty ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, at);
        _argIndex = 5;
        // The id is bound last because the WHERE clause follows the SET list in the SQL.
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  @Override
  public void markServerRemoved(final long id, final long at) {
    // Sets status DONE_ORPHANED, syncState SERVER_REMOVED and localDirty 0, with at as editedAt.
    // Because the status starts with DONE, observeForProfile moves the row into the group sorted
    // after all unfinished tasks.
    final String _sql = "UPDATE tasks SET status='DONE_ORPHANED', syncState='SERVER_REMOVED', localDirty=0, editedAt=? WHERE serverId=?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // at goes to editedAt at position 1 and the id to position 2.
        _stmt.bindLong(_argIndex, at);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  @Override
  public void startLocal(final long id, final long startedAt) {
    // Sets status IN_PROGRESS and localStartedAt to startedAt, and resets localCompletedAt and
    // workDurationSeconds to 0. A second call therefore discards any earlier completion time and
    // duration and restarts from the new startedAt. syncState becomes PENDING and localDirty 1.
    final String _sql = "UPDATE tasks SET status='IN_PROGRESS', localStartedAt=?, localCompletedAt=0, workDurationSeconds=0, syncState='PENDING', localDirty=1, editedAt=? WHERE serverId=?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // startedAt is bound twice, at position 1 for localStartedAt and at position 2 for
        // editedAt, and the id goes to position 3 in the WHERE clause.
        _stmt.bindLong(_argIndex, startedAt);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, startedAt);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  @Override
  public void updateSummary(final long id, final boolean isClean, final boolean tagsOk,
      final boolean rotationOk, final boolean expiryWarning, final String comment, final long at) {
    // Saves the four check results and the final comment in one statement, marking the row dirty
    // and PENDING with editedAt set to at. It does not change status, so a summary can be saved
    // before or after finishLocal without moving the row in observeForProfile.
    final String _sql = "UPDATE tasks SET isClean=?, tagsOk=?, rotationOk=?, expiryWarning=?, finalComment=?, localDirty=1, syncState='PENDING', editedAt=? WHERE serverId=?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // Each flag maps to 1 or 0 at positions 1 to 4, in the order isClean, tagsOk, rotationOk,
        // expiryWarning, matching the SET list.
        final int _tmp = isClean ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        final int _tmp_1 = tagsOk ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp_1);
        _argIndex = 3;
        final int _tmp_2 = rotationOk ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp_2);
        _argIndex = 4;
        final int _tmp_3 = expiryWarning ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp_3);
        _argIndex = 5;
        // A null comment clears finalComment to NULL instead of keeping the old text.
        if (comment == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, comment);
        }
        _argIndex = 6;
        _stmt.bindLong(_argIndex, at);
        _argIndex = 7;
        // When no row has this serverId, the update changes nothing and the caller is not told.
        _stmt.bindLong(_argIndex, id);
        _stmt.step();
      } finally {
        _stmt.close();
      }
      return null;
    });
  }

  // Lists the type converters this DAO needs. It is empty because every column maps to a boolean,
  // long, double or String that the statements bind and read directly.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
