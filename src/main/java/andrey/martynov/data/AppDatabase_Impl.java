/*
 * Defines the SQLite schema behind AppDatabase, checks an existing database file against that
 * schema, and hands out seven lazily created DAOs. When the database is first created,
 * createAllTables creates the seven tables and their indexes and writes the schema identity into
 * room_master_table. onValidateSchema builds the same definitions as TableInfo objects and
 * compares them, table by table, with what the open file actually holds. Because the CREATE
 * strings and the TableInfo descriptions state the same schema twice, a column, default or index
 * changed in one place must be changed in the other, along with the version and hash strings given
 * to the delegate. Every open calls onOpen, which sets up the invalidation tracker over the same
 * seven tables that clearAllTables empties. The DAO getters use this instance as their lock and
 * cache each DAO in a volatile field, so every caller shares one instance per DAO.
 */
package andrey.martynov.data;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Concrete AppDatabase that supplies the open delegate, the invalidation tracker, the converter
 * and migration lists, and the seven DAO getters; it is final, so it cannot be subclassed to
 * change them.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Cache for profileDao(). It stays null until the first call and is never reset afterwards. It
  // is volatile so that a thread reading it outside the lock sees a fully constructed DAO.
  private volatile ProfileDao _profileDao;

  // Cache for taskDao(), filled once under the lock in that getter.
  private volatile TaskDao _taskDao;

  // Cache for skuDao(), filled once under the lock in that getter.
  private volatile SkuDao _skuDao;

  // Cache for defectDao(), filled once under the lock in that getter.
  private volatile DefectDao _defectDao;

  // Cache for extraTaskDao(), filled once under the lock in that getter.
  private volatile ExtraTaskDao _extraTaskDao;

  // Cache for photoDao(), filled once under the lock in that getter.
  private volatile PhotoDao _photoDao;

  // Cache for syncOperationDao(), filled once under the lock in that getter.
  private volatile SyncOperationDao _syncOperationDao;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    // The arguments are the schema version, the identity hash and a legacy identity hash. The
    // first hash is the same string that createAllTables writes into room_master_table, so a later
    // open can compare the stored value with the expected one. When any table definition below
    // changes, the version and both strings have to move with it.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(12, "9fd4d0a589d23000a2b5b09ba20f7cc5", "89df9036c08f3ce12ffc57e05529578b") {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // profiles is keyed by a text serverId, so inserting a second row with the same serverId
        // conflicts with the primary key.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `profiles` (`lastUsedAt` INTEGER NOT NULL, `serverId` TEXT NOT NULL, `displayName` TEXT, PRIMARY KEY(`serverId`))");
        // tasks is keyed by an integer serverId. The columns marked NOT NULL with no DEFAULT, such
        // as downloadedAt and editedAt, have to be supplied on every insert. missedVisitReason is
        // nullable but defaults to an empty string.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `tasks` (`gpsOverride` INTEGER NOT NULL DEFAULT 0, `gpsOverridePermit` TEXT, `downloadedAt` INTEGER NOT NULL, `autoCloseToken` TEXT, `editedAt` INTEGER NOT NULL, `expiryWarning` INTEGER NOT NULL, `isClean` INTEGER NOT NULL, `latitude` REAL NOT NULL DEFAULT 0, `localCompletedAt` INTEGER NOT NULL DEFAULT 0, `localDirty` INTEGER NOT NULL, `localStartedAt` INTEGER NOT NULL DEFAULT 0, `locationCaptured` INTEGER NOT NULL DEFAULT 0, `locationCapturedAt` INTEGER NOT NULL DEFAULT 0, `storeLatitude` REAL NOT NULL DEFAULT 0, `storeLongitude` REAL NOT NULL DEFAULT 0, `storeLocationKnown` INTEGER NOT NULL DEFAULT 0, `requireFirstPhoto` INTEGER NOT NULL DEFAULT 0, `requireSecondPhoto` INTEGER NOT NULL DEFAULT 0, `requireFacings` INTEGER NOT NULL DEFAULT 0, `longitude` REAL NOT NULL DEFAULT 0, `overdue` INTEGER NOT NULL, `rotationOk` INTEGER NOT NULL, `serverId` INTEGER NOT NULL, `tagsOk` INTEGER NOT NULL, `workDurationSeconds` INTEGER NOT NULL DEFAULT 0, `profileId` TEXT, `storeName` TEXT, `address` TEXT, `plannedDate` TEXT, `status` TEXT, `missedVisitReason` TEXT DEFAULT '', `missedVisitReportedAt` INTEGER NOT NULL DEFAULT 0, `finalComment` TEXT, `syncState` TEXT, PRIMARY KEY(`serverId`))");
        // Each (taskId, ruleId) pair identifies one row, so the same ruleId can appear under many
        // tasks but only once per task. Most NOT NULL text columns default to '' and most numeric
        // ones to 0.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `skus` (`aiConfidence` REAL NOT NULL DEFAULT 0, `aiJobId` INTEGER NOT NULL DEFAULT 0, `aiPriceChanged` INTEGER NOT NULL DEFAULT 0, `categoryFinished` INTEGER NOT NULL DEFAULT 0, `localDirty` INTEGER NOT NULL, `taskId` INTEGER NOT NULL, `ruleId` TEXT NOT NULL, `categoryKey` TEXT, `categoryName` TEXT, `title` TEXT, `networkCode` TEXT, `packageInfo` TEXT, `isMatch` INTEGER NOT NULL, `facings` TEXT, `previousFacings` TEXT NOT NULL DEFAULT '', `lowFacingsReason` TEXT NOT NULL DEFAULT '', `lowFacingsComment` TEXT NOT NULL DEFAULT '', `facingsDecreaseComment` TEXT NOT NULL DEFAULT '', `prolongedAbsenceRequired` INTEGER NOT NULL DEFAULT 0, `prolongedAbsenceDays` INTEGER NOT NULL DEFAULT 0, `prolongedAbsenceSince` TEXT NOT NULL DEFAULT '', `prolongedAbsenceReason` TEXT NOT NULL DEFAULT '', `prolongedAbsenceComment` TEXT NOT NULL DEFAULT '', `priceRegular` TEXT, `pricePromo` TEXT, `previousPriceRegular` TEXT NOT NULL DEFAULT '', `previousPricePromo` TEXT NOT NULL DEFAULT '', `priceSource` TEXT NOT NULL DEFAULT '', `shelfGroup` TEXT NOT NULL DEFAULT '', `shelfGroupOrder` INTEGER NOT NULL DEFAULT 0, `shelfOrder` INTEGER NOT NULL DEFAULT 0, `shelfLabel` TEXT NOT NULL DEFAULT '', `reason` TEXT, PRIMARY KEY(`taskId`, `ruleId`))");
        // taskId already leads the composite primary key, yet this separate index is still listed
        // in the validation step. Dropping it here without also dropping it there makes validation
        // of an existing file fail.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_skus_taskId` ON `skus` (`taskId`)");
        // categoryKey is nullable, so rows with NULL are indexed too and all share the NULL key.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_skus_categoryKey` ON `skus` (`categoryKey`)");
        // AUTOINCREMENT makes SQLite hand out ever-increasing localId values that are never reused
        // after a delete. For example, if rows 1 to 3 are inserted and row 3 is deleted, the next
        // insert still gets 4.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `defects` (`localId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `taskId` INTEGER NOT NULL, `categoryKey` TEXT, `defectType` TEXT, `skuName` TEXT, `expiryDate` TEXT, `comment` TEXT, `photoPath` TEXT, `localDirty` INTEGER NOT NULL)");
        // Speeds lookups of defects by their task; no foreign key ties taskId to tasks, so
        // orphaned rows are possible.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_defects_taskId` ON `defects` (`taskId`)");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_defects_categoryKey` ON `defects` (`categoryKey`)");
        // Keyed by (taskId, serverExtraId) in that order, even though serverExtraId is declared
        // first among the columns. The validation step mirrors this with key positions 1 and 2.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `extra_tasks` (`isDone` INTEGER NOT NULL, `localDirty` INTEGER NOT NULL, `serverExtraId` INTEGER NOT NULL, `taskId` INTEGER NOT NULL, `title` TEXT, `description` TEXT NOT NULL DEFAULT '', `comment` TEXT, `photoPath` TEXT, PRIMARY KEY(`taskId`, `serverExtraId`))");
        // Only taskId is indexed here; lookups by serverExtraId alone cannot use the primary key,
        // because taskId comes first in it.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_extra_tasks_taskId` ON `extra_tasks` (`taskId`)");
        // Most columns have a default, so an insert that omits one of them gets a fixed value.
        // For example, categoryKey becomes 'other' and captureMetadata becomes '{}'.
        // captureLatitude, captureLongitude and captureAccuracy are nullable with no default, so a
        // missing value is stored as NULL, not 0.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `photos` (`captureMetadata` TEXT NOT NULL DEFAULT '{}', `serverConfirmedAt` INTEGER NOT NULL DEFAULT 0, `createdAt` INTEGER NOT NULL, `captureLatitude` REAL, `captureLongitude` REAL, `captureAccuracy` REAL, `captureGpsAt` INTEGER NOT NULL DEFAULT 0, `localId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `serverJobId` INTEGER NOT NULL DEFAULT 0, `serverPhotoId` INTEGER NOT NULL DEFAULT 0, `taskId` INTEGER NOT NULL, `uploaded` INTEGER NOT NULL, `kind` TEXT, `formField` TEXT, `clientId` TEXT NOT NULL DEFAULT '', `categoryKey` TEXT NOT NULL DEFAULT 'other', `operation` TEXT NOT NULL DEFAULT 'DIRECT', `localPath` TEXT, `serverUrl` TEXT NOT NULL DEFAULT '', `aiStatus` TEXT NOT NULL DEFAULT 'LOCAL', `aiResultText` TEXT NOT NULL DEFAULT '', `detectedCategory` TEXT NOT NULL DEFAULT '', `qualityMode` TEXT NOT NULL DEFAULT 'STANDARD', `imageWidth` INTEGER NOT NULL DEFAULT 0, `imageHeight` INTEGER NOT NULL DEFAULT 0, `fileSizeBytes` INTEGER NOT NULL DEFAULT 0)");
        // photos has three single-column indexes, one each on taskId, categoryKey and clientId,
        // and the validation step lists all three.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_photos_taskId` ON `photos` (`taskId`)");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_photos_categoryKey` ON `photos` (`categoryKey`)");
        // Non-unique, so several rows may share a clientId, including the default ''.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_photos_clientId` ON `photos` (`clientId`)");
        // sync_operations uses an autoincrement localId as its key. uniqueKey is NOT NULL, and the
        // unique index below keeps it distinct across rows.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `sync_operations` (`attempts` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `localId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `taskId` INTEGER NOT NULL, `uniqueKey` TEXT NOT NULL, `profileId` TEXT, `type` TEXT, `categoryKey` TEXT, `lastError` TEXT)");
        // The only unique index in the schema: inserting a second operation with an existing
        // uniqueKey violates this index instead of adding a row.
        SQLite.execSQL(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `index_sync_operations_uniqueKey` ON `sync_operations` (`uniqueKey`)");
        // room_master_table sits outside the entity tables and holds the schema identity that
        // later opens check.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The row id is fixed and the insert replaces, so the table always holds a single row
        // whose identity_hash matches the first string passed to the delegate.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9fd4d0a589d23000a2b5b09ba20f7cc5')");
      }

      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `profiles`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `tasks`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `skus`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `defects`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `extra_tasks`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `photos`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `sync_operations`");
      }

      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        AppDatabase_Impl.this.internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection connection) {
        // The initial capacity equals the column count of the table, which is three here.
        final Map<String, TableInfo.Column> _columnsProfiles = new HashMap<String, TableInfo.Column>(3);
        // The Column arguments are name, type affinity, notNull, primary-key position, default as
        // SQL text, and origin. A position of 0 means the column is not part of the key.
        _columnsProfiles.put("lastUsedAt", new TableInfo.Column("lastUsedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Position 1 marks serverId as the whole primary key of profiles.
        _columnsProfiles.put("serverId", new TableInfo.Column("serverId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfiles.put("displayName", new TableInfo.Column("displayName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // profiles has no foreign keys and no indexes, so both sets stay empty and must be empty
        // in the file as well.
        final Set<TableInfo.ForeignKey> _foreignKeysProfiles = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesProfiles = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoProfiles = new TableInfo("profiles", _columnsProfiles, _foreignKeysProfiles, _indicesProfiles);
        // TableInfo.read inspects the actual file, so this comparison catches drift that the
        // identity hash alone would not show.
        final TableInfo _existingProfiles = TableInfo.read(connection, "profiles");
        // Equality covers the column map, the foreign keys and the indexes. An index missing from
        // the file fails the check just as a wrong column type does.
        if (!_infoProfiles.equals(_existingProfiles)) {
          // The message names the table and its entity class and prints both descriptions, which
          // is what shows up when opening fails validation.
          return new RoomOpenDelegate.ValidationResult(false, "profiles(andrey.martynov.data.ProfileEntity).\n"
                  + " Expected:\n" + _infoProfiles + "\n"
                  + " Found:\n" + _existingProfiles);
        }
        // The capacity of 34 matches the number of columns in the tasks CREATE statement.
        final Map<String, TableInfo.Column> _columnsTasks = new HashMap<String, TableInfo.Column>(34);
        // Defaults are written as SQL literal text, exactly as they appear in the CREATE
        // statement. So DEFAULT 0 there is "0" here.
        _columnsTasks.put("gpsOverride", new TableInfo.Column("gpsOverride", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsTasks.put("gpsOverridePermit", new TableInfo.Column("gpsOverridePermit", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // null for the default means the CREATE statement gives none, so downloadedAt must be
        // supplied on insert.
        _columnsTasks.put("downloadedAt", new TableInfo.Column("downloadedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTasks.put("autoCloseToken", new TableInfo.Column("autoCloseToken", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTasks.put("editedAt", new TableInfo.Column("editedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTasks.put("expiryWarning", new TableInfo.Column("expiryWarning", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTasks.put("isClean", new TableInfo.Column("isClean", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTasks.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsTasks.put("localCompletedAt", new TableInfo.Column("localCompletedAt", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsTasks.put("localDirty", new TableInfo.Column("localDirty", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTasks.put("localStartedAt", new TableInfo.Column("localStartedAt", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsTasks.put("locationCaptured", new TableInfo.Column("locationCaptured", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsTasks.put("locationCapturedAt", new TableInfo.Column("locationCapturedAt", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsTasks.put("storeLatitude", new TableInfo.Column("storeLatitude", "REAL", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsTasks.put("storeLongitude", new TableInfo.Column("storeLongitude", "REAL", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsTasks.put("storeLocationKnown", new TableInfo.Column("storeLocationKnown", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsTasks.put("requireFirstPhoto", new TableInfo.Column("requireFirstPhoto", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsTasks.put("requireSecondPhoto", new TableInfo.Column("requireSecondPhoto", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsTasks.put("requireFacings", new TableInfo.Column("requireFacings", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsTasks.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsTasks.put("overdue", new TableInfo.Column("overdue", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTasks.put("rotationOk", new TableInfo.Column("rotationOk", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // serverId is INTEGER with key position 1, unlike the TEXT serverId that keys profiles.
        _columnsTasks.put("serverId", new TableInfo.Column("serverId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTasks.put("tagsOk", new TableInfo.Column("tagsOk", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTasks.put("workDurationSeconds", new TableInfo.Column("workDurationSeconds", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsTasks.put("profileId", new TableInfo.Column("profileId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTasks.put("storeName", new TableInfo.Column("storeName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTasks.put("address", new TableInfo.Column("address", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTasks.put("plannedDate", new TableInfo.Column("plannedDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTasks.put("status", new TableInfo.Column("status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // notNull is false but the default is the two-quote literal "''", matching the nullable
        // column with DEFAULT '' in the CREATE statement.
        _columnsTasks.put("missedVisitReason", new TableInfo.Column("missedVisitReason", "TEXT", false, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsTasks.put("missedVisitReportedAt", new TableInfo.Column("missedVisitReportedAt", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsTasks.put("finalComment", new TableInfo.Column("finalComment", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTasks.put("syncState", new TableInfo.Column("syncState", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // tasks declares no foreign keys and no indexes, so lookups rely only on the primary key.
        final Set<TableInfo.ForeignKey> _foreignKeysTasks = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesTasks = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTasks = new TableInfo("tasks", _columnsTasks, _foreignKeysTasks, _indicesTasks);
        final TableInfo _existingTasks = TableInfo.read(connection, "tasks");
        if (!_infoTasks.equals(_existingTasks)) {
          return new RoomOpenDelegate.ValidationResult(false, "tasks(andrey.martynov.data.TaskEntity).\n"
                  + " Expected:\n" + _infoTasks + "\n"
                  + " Found:\n" + _existingTasks);
        }
        // The capacity of 33 matches the column count of the skus table.
        final Map<String, TableInfo.Column> _columnsSkus = new HashMap<String, TableInfo.Column>(33);
        _columnsSkus.put("aiConfidence", new TableInfo.Column("aiConfidence", "REAL", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsSkus.put("aiJobId", new TableInfo.Column("aiJobId", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsSkus.put("aiPriceChanged", new TableInfo.Column("aiPriceChanged", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsSkus.put("categoryFinished", new TableInfo.Column("categoryFinished", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsSkus.put("localDirty", new TableInfo.Column("localDirty", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // taskId takes key position 1 and ruleId position 2, which is the order in PRIMARY
        // KEY(`taskId`, `ruleId`). Swapping the positions would no longer match the file.
        _columnsSkus.put("taskId", new TableInfo.Column("taskId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSkus.put("ruleId", new TableInfo.Column("ruleId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSkus.put("categoryKey", new TableInfo.Column("categoryKey", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSkus.put("categoryName", new TableInfo.Column("categoryName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSkus.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSkus.put("networkCode", new TableInfo.Column("networkCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSkus.put("packageInfo", new TableInfo.Column("packageInfo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSkus.put("isMatch", new TableInfo.Column("isMatch", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSkus.put("facings", new TableInfo.Column("facings", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // A NOT NULL text column with an empty-string default: an insert that omits
        // previousFacings stores '' rather than failing.
        _columnsSkus.put("previousFacings", new TableInfo.Column("previousFacings", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsSkus.put("lowFacingsReason", new TableInfo.Column("lowFacingsReason", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsSkus.put("lowFacingsComment", new TableInfo.Column("lowFacingsComment", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsSkus.put("facingsDecreaseComment", new TableInfo.Column("facingsDecreaseComment", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsSkus.put("prolongedAbsenceRequired", new TableInfo.Column("prolongedAbsenceRequired", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsSkus.put("prolongedAbsenceDays", new TableInfo.Column("prolongedAbsenceDays", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsSkus.put("prolongedAbsenceSince", new TableInfo.Column("prolongedAbsenceSince", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsSkus.put("prolongedAbsenceReason", new TableInfo.Column("prolongedAbsenceReason", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsSkus.put("prolongedAbsenceComment", new TableInfo.Column("prolongedAbsenceComment", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsSkus.put("priceRegular", new TableInfo.Column("priceRegular", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSkus.put("pricePromo", new TableInfo.Column("pricePromo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSkus.put("previousPriceRegular", new TableInfo.Column("previousPriceRegular", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsSkus.put("previousPricePromo", new TableInfo.Column("previousPricePromo", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsSkus.put("priceSource", new TableInfo.Column("priceSource", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsSkus.put("shelfGroup", new TableInfo.Column("shelfGroup", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsSkus.put("shelfGroupOrder", new TableInfo.Column("shelfGroupOrder", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsSkus.put("shelfOrder", new TableInfo.Column("shelfOrder", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsSkus.put("shelfLabel", new TableInfo.Column("shelfLabel", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsSkus.put("reason", new TableInfo.Column("reason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysSkus = new HashSet<TableInfo.ForeignKey>(0);
        // The index set must list exactly the indexes the CREATE statements made for skus, by
        // name, uniqueness, columns and sort order.
        final Set<TableInfo.Index> _indicesSkus = new HashSet<TableInfo.Index>(2);
        // The Index arguments are name, unique flag, column list and matching order list. Here
        // there is a single ascending taskId column and the index is not unique.
        _indicesSkus.add(new TableInfo.Index("index_skus_taskId", false, Arrays.asList("taskId"), Arrays.asList("ASC")));
        _indicesSkus.add(new TableInfo.Index("index_skus_categoryKey", false, Arrays.asList("categoryKey"), Arrays.asList("ASC")));
        final TableInfo _infoSkus = new TableInfo("skus", _columnsSkus, _foreignKeysSkus, _indicesSkus);
        final TableInfo _existingSkus = TableInfo.read(connection, "skus");
        if (!_infoSkus.equals(_existingSkus)) {
          return new RoomOpenDelegate.ValidationResult(false, "skus(andrey.martynov.data.SkuEntity).\n"
                  + " Expected:\n" + _infoSkus + "\n"
                  + " Found:\n" + _existingSkus);
        }
        final Map<String, TableInfo.Column> _columnsDefects = new HashMap<String, TableInfo.Column>(9);
        // localId is key position 1. AUTOINCREMENT is not part of this description, so the check
        // does not compare it.
        _columnsDefects.put("localId", new TableInfo.Column("localId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDefects.put("taskId", new TableInfo.Column("taskId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDefects.put("categoryKey", new TableInfo.Column("categoryKey", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDefects.put("defectType", new TableInfo.Column("defectType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDefects.put("skuName", new TableInfo.Column("skuName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDefects.put("expiryDate", new TableInfo.Column("expiryDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDefects.put("comment", new TableInfo.Column("comment", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDefects.put("photoPath", new TableInfo.Column("photoPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDefects.put("localDirty", new TableInfo.Column("localDirty", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysDefects = new HashSet<TableInfo.ForeignKey>(0);
        // Two non-unique indexes are expected on defects: one on taskId and one on categoryKey.
        final Set<TableInfo.Index> _indicesDefects = new HashSet<TableInfo.Index>(2);
        _indicesDefects.add(new TableInfo.Index("index_defects_taskId", false, Arrays.asList("taskId"), Arrays.asList("ASC")));
        _indicesDefects.add(new TableInfo.Index("index_defects_categoryKey", false, Arrays.asList("categoryKey"), Arrays.asList("ASC")));
        final TableInfo _infoDefects = new TableInfo("defects", _columnsDefects, _foreignKeysDefects, _indicesDefects);
        final TableInfo _existingDefects = TableInfo.read(connection, "defects");
        if (!_infoDefects.equals(_existingDefects)) {
          return new RoomOpenDelegate.ValidationResult(false, "defects(andrey.martynov.data.DefectEntity).\n"
                  + " Expected:\n" + _infoDefects + "\n"
                  + " Found:\n" + _existingDefects);
        }
        final Map<String, TableInfo.Column> _columnsExtraTasks = new HashMap<String, TableInfo.Column>(8);
        _columnsExtraTasks.put("isDone", new TableInfo.Column("isDone", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsExtraTasks.put("localDirty", new TableInfo.Column("localDirty", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // serverExtraId has key position 2 even though it is declared before taskId, because the
        // primary key lists taskId first.
        _columnsExtraTasks.put("serverExtraId", new TableInfo.Column("serverExtraId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsExtraTasks.put("taskId", new TableInfo.Column("taskId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsExtraTasks.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // description must not be null and defaults to an empty string, unlike comment and
        // photoPath, which may be null.
        _columnsExtraTasks.put("description", new TableInfo.Column("description", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsExtraTasks.put("comment", new TableInfo.Column("comment", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsExtraTasks.put("photoPath", new TableInfo.Column("photoPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysExtraTasks = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesExtraTasks = new HashSet<TableInfo.Index>(1);
        _indicesExtraTasks.add(new TableInfo.Index("index_extra_tasks_taskId", false, Arrays.asList("taskId"), Arrays.asList("ASC")));
        final TableInfo _infoExtraTasks = new TableInfo("extra_tasks", _columnsExtraTasks, _foreignKeysExtraTasks, _indicesExtraTasks);
        final TableInfo _existingExtraTasks = TableInfo.read(connection, "extra_tasks");
        if (!_infoExtraTasks.equals(_existingExtraTasks)) {
          return new RoomOpenDelegate.ValidationResult(false, "extra_tasks(andrey.martynov.data.ExtraTaskEntity).\n"
                  + " Expected:\n" + _infoExtraTasks + "\n"
                  + " Found:\n" + _existingExtraTasks);
        }
        // The capacity of 26 matches the column count of photos.
        final Map<String, TableInfo.Column> _columnsPhotos = new HashMap<String, TableInfo.Column>(26);
        // The default text keeps its SQL quotes, so '{}' here matches DEFAULT '{}' in the CREATE
        // statement.
        _columnsPhotos.put("captureMetadata", new TableInfo.Column("captureMetadata", "TEXT", true, 0, "'{}'", TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotos.put("serverConfirmedAt", new TableInfo.Column("serverConfirmedAt", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotos.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Nullable with no default, so the expected description has notNull false and a null
        // default. It matches the column as created, where an absent coordinate is stored as NULL.
        _columnsPhotos.put("captureLatitude", new TableInfo.Column("captureLatitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotos.put("captureLongitude", new TableInfo.Column("captureLongitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotos.put("captureAccuracy", new TableInfo.Column("captureAccuracy", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotos.put("captureGpsAt", new TableInfo.Column("captureGpsAt", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        // localId is the single-column key of photos, filled by AUTOINCREMENT.
        _columnsPhotos.put("localId", new TableInfo.Column("localId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotos.put("serverJobId", new TableInfo.Column("serverJobId", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotos.put("serverPhotoId", new TableInfo.Column("serverPhotoId", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotos.put("taskId", new TableInfo.Column("taskId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotos.put("uploaded", new TableInfo.Column("uploaded", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotos.put("kind", new TableInfo.Column("kind", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotos.put("formField", new TableInfo.Column("formField", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotos.put("clientId", new TableInfo.Column("clientId", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        // The quoted literal 'other' must match the DEFAULT in the CREATE statement character for
        // character.
        _columnsPhotos.put("categoryKey", new TableInfo.Column("categoryKey", "TEXT", true, 0, "'other'", TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotos.put("operation", new TableInfo.Column("operation", "TEXT", true, 0, "'DIRECT'", TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotos.put("localPath", new TableInfo.Column("localPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotos.put("serverUrl", new TableInfo.Column("serverUrl", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotos.put("aiStatus", new TableInfo.Column("aiStatus", "TEXT", true, 0, "'LOCAL'", TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotos.put("aiResultText", new TableInfo.Column("aiResultText", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotos.put("detectedCategory", new TableInfo.Column("detectedCategory", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotos.put("qualityMode", new TableInfo.Column("qualityMode", "TEXT", true, 0, "'STANDARD'", TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotos.put("imageWidth", new TableInfo.Column("imageWidth", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotos.put("imageHeight", new TableInfo.Column("imageHeight", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsPhotos.put("fileSizeBytes", new TableInfo.Column("fileSizeBytes", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysPhotos = new HashSet<TableInfo.ForeignKey>(0);
        // Three indexes are expected here, one for each index created on photos.
        final Set<TableInfo.Index> _indicesPhotos = new HashSet<TableInfo.Index>(3);
        _indicesPhotos.add(new TableInfo.Index("index_photos_taskId", false, Arrays.asList("taskId"), Arrays.asList("ASC")));
        _indicesPhotos.add(new TableInfo.Index("index_photos_categoryKey", false, Arrays.asList("categoryKey"), Arrays.asList("ASC")));
        _indicesPhotos.add(new TableInfo.Index("index_photos_clientId", false, Arrays.asList("clientId"), Arrays.asList("ASC")));
        final TableInfo _infoPhotos = new TableInfo("photos", _columnsPhotos, _foreignKeysPhotos, _indicesPhotos);
        final TableInfo _existingPhotos = TableInfo.read(connection, "photos");
        if (!_infoPhotos.equals(_existingPhotos)) {
          return new RoomOpenDelegate.ValidationResult(false, "photos(andrey.martynov.data.PhotoEntity).\n"
                  + " Expected:\n" + _infoPhotos + "\n"
                  + " Found:\n" + _existingPhotos);
        }
        // The capacity of 9 matches the column count of sync_operations.
        final Map<String, TableInfo.Column> _columnsSyncOperations = new HashMap<String, TableInfo.Column>(9);
        _columnsSyncOperations.put("attempts", new TableInfo.Column("attempts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncOperations.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncOperations.put("localId", new TableInfo.Column("localId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncOperations.put("taskId", new TableInfo.Column("taskId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // uniqueKey is NOT NULL without a default, so every insert must supply it; the unique
        // index below then rejects duplicates.
        _columnsSyncOperations.put("uniqueKey", new TableInfo.Column("uniqueKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncOperations.put("profileId", new TableInfo.Column("profileId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncOperations.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncOperations.put("categoryKey", new TableInfo.Column("categoryKey", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncOperations.put("lastError", new TableInfo.Column("lastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysSyncOperations = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesSyncOperations = new HashSet<TableInfo.Index>(1);
        // The unique flag is true, matching CREATE UNIQUE INDEX. A plain index with the same name
        // and column would fail this check.
        _indicesSyncOperations.add(new TableInfo.Index("index_sync_operations_uniqueKey", true, Arrays.asList("uniqueKey"), Arrays.asList("ASC")));
        final TableInfo _infoSyncOperations = new TableInfo("sync_operations", _columnsSyncOperations, _foreignKeysSyncOperations, _indicesSyncOperations);
        final TableInfo _existingSyncOperations = TableInfo.read(connection, "sync_operations");
        if (!_infoSyncOperations.equals(_existingSyncOperations)) {
          return new RoomOpenDelegate.ValidationResult(false, "sync_operations(andrey.martynov.data.SyncOperationEntity).\n"
                  + " Expected:\n" + _infoSyncOperations + "\n"
                  + " Found:\n" + _existingSyncOperations);
        }
        // Reached only after all seven tables have matched; the null message means there is
        // nothing to report.
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // The schema has no FTS shadow tables and no views, so both maps are empty and each name in
    // the list is a plain table.
    final Map<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // The same seven table names as createAllTables. A table left out here would not trigger
    // invalidation for observers.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "profiles","tasks","skus","defects","extra_tasks","photos","sync_operations");
  }

  @Override
  public void clearAllTables() {
    // The false argument says no foreign-key constraints need handling while clearing; every
    // foreign-key set in the validation step is empty. The table list must match the tables
    // created above.
    super.performClear(false, "profiles", "tasks", "skus", "defects", "extra_tasks", "photos", "sync_operations");
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(DefectDao.class, DefectDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ExtraTaskDao.class, ExtraTaskDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PhotoDao.class, PhotoDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ProfileDao.class, ProfileDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SkuDao.class, SkuDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SyncOperationDao.class, SyncOperationDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(TaskDao.class, TaskDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public DefectDao defectDao() {
    if (_defectDao != null) {
      return _defectDao;
    } else {
      synchronized(this) {
        // The second check is needed because another thread may have created the DAO between the
        // unlocked read and acquiring the lock.
        if(_defectDao == null) {
          // The DAO receives this database instance and is kept for the rest of its life.
          _defectDao = new DefectDao_Impl(this);
        }
        return _defectDao;
      }
    }
  }

  @Override
  public ExtraTaskDao extraTaskDao() {
    if (_extraTaskDao != null) {
      return _extraTaskDao;
    } else {
      synchronized(this) {
        if(_extraTaskDao == null) {
          _extraTaskDao = new ExtraTaskDao_Impl(this);
        }
        return _extraTaskDao;
      }
    }
  }

  @Override
  public PhotoDao photoDao() {
    if (_photoDao != null) {
      return _photoDao;
    } else {
      synchronized(this) {
        if(_photoDao == null) {
          _photoDao = new PhotoDao_Impl(this);
        }
        return _photoDao;
      }
    }
  }

  @Override
  public ProfileDao profileDao() {
    if (_profileDao != null) {
      return _profileDao;
    } else {
      synchronized(this) {
        if(_profileDao == null) {
          _profileDao = new ProfileDao_Impl(this);
        }
        return _profileDao;
      }
    }
  }

  @Override
  public SkuDao skuDao() {
    if (_skuDao != null) {
      return _skuDao;
    } else {
      synchronized(this) {
        if(_skuDao == null) {
          _skuDao = new SkuDao_Impl(this);
        }
        return _skuDao;
      }
    }
  }

  @Override
  public SyncOperationDao syncOperationDao() {
    if (_syncOperationDao != null) {
      return _syncOperationDao;
    } else {
      synchronized(this) {
        if(_syncOperationDao == null) {
          _syncOperationDao = new SyncOperationDao_Impl(this);
        }
        return _syncOperationDao;
      }
    }
  }

  @Override
  public TaskDao taskDao() {
    if (_taskDao != null) {
      return _taskDao;
    } else {
      synchronized(this) {
        if(_taskDao == null) {
          _taskDao = new TaskDao_Impl(this);
        }
        return _taskDao;
      }
    }
  }
}
