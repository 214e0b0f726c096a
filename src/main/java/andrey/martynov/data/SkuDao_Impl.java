/*
 * Reads and writes rows of the skus table through Room, copying each of the 33 SkuEntity fields to
 * a statement parameter on write and back from a result column on read. Writes cover single and
 * bulk upsert, two deletes and two updates; each runs through DBUtil.performBlocking inside a
 * write transaction and blocks the caller until it finishes. The one-row and list reads run
 * blocking and read-only. observeForTask wraps the same sorted list query in LiveData, which Room
 * runs again whenever the skus table changes. The insert adapter built in the constructor fixes
 * the column order that its bind method must follow, and the three read paths repeat one
 * column-to-field mapping that must stay in step with it.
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
 * Implements SkuDao over the RoomDatabase passed in. Its only state is the database and the insert
 * adapter, and each call prepares and closes its own statement, so nothing carries over from one
 * call to the next.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SkuDao_Impl implements SkuDao {
  // Database whose connections every method uses, either through DBUtil.performBlocking or through
  // its invalidation tracker; it is set once in the constructor.
  private final RoomDatabase __db;

  // Insert builder shared by upsert and upsertAll. It supplies the INSERT OR REPLACE text and
  // copies one SkuEntity into the 33 placeholders.
  private final EntityInsertAdapter<SkuEntity> __insertAdapterOfSkuEntity;

  // Builds the insert adapter once, so both upsert methods use the same SQL text and the same
  // binding routine. The database must be non-null, since every method goes through it.
  public SkuDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfSkuEntity = new EntityInsertAdapter<SkuEntity>() {
      // OR REPLACE means that an insert colliding with an existing row on a unique or primary key
      // of skus deletes that row and inserts the new one, which is how upsert updates in place.
      // Every column is listed, so a replaced row keeps none of its old values. The order of the
      // column list fixes the placeholder numbers 1 to 33 that bind must use; for example, the
      // eighth name, categoryKey, is filled by bindText(8, ...).
      @Override
      protected String createQuery() {
        // There are 33 placeholders, one per listed column. If the number of values and the number
        // of columns differ, SQLite rejects the statement when it is prepared.
        return "INSERT OR REPLACE INTO `skus` (`aiConfidence`,`aiJobId`,`aiPriceChanged`,`categoryFinished`,`localDirty`,`taskId`,`ruleId`,`categoryKey`,`categoryName`,`title`,`networkCode`,`packageInfo`,`isMatch`,`facings`,`previousFacings`,`lowFacingsReason`,`lowFacingsComment`,`facingsDecreaseComment`,`prolongedAbsenceRequired`,`prolongedAbsenceDays`,`prolongedAbsenceSince`,`prolongedAbsenceReason`,`prolongedAbsenceComment`,`priceRegular`,`pricePromo`,`previousPriceRegular`,`previousPricePromo`,`priceSource`,`shelfGroup`,`shelfGroupOrder`,`shelfOrder`,`shelfLabel`,`reason`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Fills the placeholders in column-list order. Booleans become 1 or 0, aiConfidence goes in
      // as a double and the numeric fields as longs. Each String field is bound with bindNull when
      // it is null, so a missing value is stored as SQL NULL. A new column must be added to the
      // list above, bound here at the matching index, and read in each of the three mappers below.
      @Override
      protected void bind(@NonNull final SQLiteStatement statement, @NonNull final SkuEntity entity) {
        // aiConfidence is widened to double for binding. SQLite stores it as REAL, and the read
        // paths narrow it back to float.
        statement.bindDouble(1, entity.aiConfidence);
        statement.bindLong(2, entity.aiJobId);
        // true becomes 1 and false becomes 0. The read side turns any nonzero value back into
        // true.
        final int _tmp = entity.aiPriceChanged ? 1 : 0;
        statement.bindLong(3, _tmp);
        final int _tmp_1 = entity.categoryFinished ? 1 : 0;
        statement.bindLong(4, _tmp_1);
        final int _tmp_2 = entity.localDirty ? 1 : 0;
        statement.bindLong(5, _tmp_2);
        // taskId is bound as a plain long with no null case. get, getForTask, observeForTask and
        // the delete and update methods all filter on this column.
        statement.bindLong(6, entity.taskId);
        // bindText is only given non-null text; a null field is written as SQL NULL through
        // bindNull instead. The same pattern repeats for every String field below.
        if (entity.ruleId == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.ruleId);
        }
        if (entity.categoryKey == null) {
          statement.bindNull(8);
        } else {
          statement.bindText(8, entity.categoryKey);
        }
        if (entity.categoryName == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.categoryName);
        }
        if (entity.title == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.title);
        }
        if (entity.networkCode == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.networkCode);
        }
        if (entity.packageInfo == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.packageInfo);
        }
        // isMatch uses the same 1/0 encoding as the other flags.
        final int _tmp_3 = entity.isMatch ? 1 : 0;
        statement.bindLong(13, _tmp_3);
        if (entity.facings == null) {
          statement.bindNull(14);
        } else {
          statement.bindText(14, entity.facings);
        }
        if (entity.previousFacings == null) {
          statement.bindNull(15);
        } else {
          statement.bindText(15, entity.previousFacings);
        }
        if (entity.lowFacingsReason == null) {
          statement.bindNull(16);
        } else {
          statement.bindText(16, entity.lowFacingsReason);
        }
        if (entity.lowFacingsComment == null) {
          statement.bindNull(17);
        } else {
          statement.bindText(17, entity.lowFacingsComment);
        }
        if (entity.facingsDecreaseComment == null) {
          statement.bindNull(18);
        } else {
          statement.bindText(18, entity.facingsDecreaseComment);
        }
        // prolongedAbsenceRequired is stored as 1/0, and it is written separately from
        // prolongedAbsenceDays on the next line.
        final int _tmp_4 = entity.prolongedAbsenceRequired ? 1 : 0;
        statement.bindLong(19, _tmp_4);
        // Numeric fields such as prolongedAbsenceDays have no null branch. They are always bound
        // as a value, zero included.
        statement.bindLong(20, entity.prolongedAbsenceDays);
        if (entity.prolongedAbsenceSince == null) {
          statement.bindNull(21);
        } else {
          statement.bindText(21, entity.prolongedAbsenceSince);
        }
        if (entity.prolongedAbsenceReason == null) {
          statement.bindNull(22);
        } else {
          statement.bindText(22, entity.prolongedAbsenceReason);
        }
        if (entity.prolongedAbsenceComment == null) {
          statement.bindNull(23);
        } else {
          statement.bindText(23, entity.prolongedAbsenceComment);
        }
        if (entity.priceRegular == null) {
          statement.bindNull(24);
        } else {
          statement.bindText(24, entity.priceRegular);
        }
        if (entity.pricePromo == null) {
          statement.bindNull(25);
        } else {
          statement.bindText(25, entity.pricePromo);
        }
        if (entity.previousPriceRegular == null) {
          statement.bindNull(26);
        } else {
          statement.bindText(26, entity.previousPriceRegular);
        }
        if (entity.previousPricePromo == null) {
          statement.bindNull(27);
        } else {
          statement.bindText(27, entity.previousPricePromo);
        }
        if (entity.priceSource == null) {
          statement.bindNull(28);
        } else {
          statement.bindText(28, entity.priceSource);
        }
        if (entity.shelfGroup == null) {
          statement.bindNull(29);
        } else {
          statement.bindText(29, entity.shelfGroup);
        }
        // Both ordering values are bound as longs; the read side narrows them back with an (int)
        // cast.
        statement.bindLong(30, entity.shelfGroupOrder);
        statement.bindLong(31, entity.shelfOrder);
        if (entity.shelfLabel == null) {
          statement.bindNull(32);
        } else {
          statement.bindText(32, entity.shelfLabel);
        }
        // Index 33 is the last placeholder. The number of question marks in createQuery must equal
        // the highest index bound here.
        if (entity.reason == null) {
          statement.bindNull(33);
        } else {
          statement.bindText(33, entity.reason);
        }
      }
    };
  }

  // Writes one entity: inserts a new row, or through OR REPLACE overwrites the row with the same
  // key. The block returns null because it produces no value.
  @Override
  public void upsert(final SkuEntity sku) {
    // The false argument marks the block as not read-only and the true argument wraps it in a
    // transaction, so the insert runs on a writer connection and commits before performBlocking
    // returns to the caller.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfSkuEntity.insert(_connection, sku);
      return null;
    });
  }

  // Binds and executes the insert once per list element, all inside one transaction, so the batch
  // commits together. If any element throws, the exception leaves performBlocking and the
  // transaction does not commit the partial batch. An empty list leaves the table unchanged.
  @Override
  public void upsertAll(final List<SkuEntity> skus) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfSkuEntity.insert(_connection, skus);
      return null;
    });
  }

  // Looks up one row by taskId and ruleId in a read-only, non-transactional block. It maps the row
  // to a new SkuEntity, or returns null when no row matches.
  @Override
  public SkuEntity get(final long taskId, final String ruleId) {
    // `ruleId=?` with a null argument never matches, because NULL compares as unknown in SQL, so a
    // null ruleId always yields null here. (taskId, ruleId) is the primary key, so at most one row
    // matches.
    final String _sql = "SELECT * FROM skus WHERE taskId=? AND ruleId=? LIMIT 1";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      // prepare compiles the SQL on the connection lent by performBlocking. That connection is
      // only valid inside this lambda, so the statement must not escape it.
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Parameters are numbered from 1 in SQL order: taskId fills the first ? and ruleId the
        // second.
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, taskId);
        _argIndex = 2;
        if (ruleId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, ruleId);
        }
        // Columns are found by name in the SELECT * result, so the physical column order of skus
        // does not matter. getColumnIndexOrThrow fails at once if a column this mapper expects is
        // missing from the result.
        final int _columnIndexOfAiConfidence = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "aiConfidence");
        final int _columnIndexOfAiJobId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "aiJobId");
        final int _columnIndexOfAiPriceChanged = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "aiPriceChanged");
        final int _columnIndexOfCategoryFinished = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "categoryFinished");
        final int _columnIndexOfLocalDirty = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localDirty");
        final int _columnIndexOfTaskId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "taskId");
        final int _columnIndexOfRuleId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ruleId");
        final int _columnIndexOfCategoryKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "categoryKey");
        final int _columnIndexOfCategoryName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "categoryName");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfNetworkCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "networkCode");
        final int _columnIndexOfPackageInfo = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "packageInfo");
        final int _columnIndexOfIsMatch = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isMatch");
        final int _columnIndexOfFacings = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "facings");
        final int _columnIndexOfPreviousFacings = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "previousFacings");
        final int _columnIndexOfLowFacingsReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lowFacingsReason");
        final int _columnIndexOfLowFacingsComment = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lowFacingsComment");
        final int _columnIndexOfFacingsDecreaseComment = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "facingsDecreaseComment");
        final int _columnIndexOfProlongedAbsenceRequired = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "prolongedAbsenceRequired");
        final int _columnIndexOfProlongedAbsenceDays = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "prolongedAbsenceDays");
        final int _columnIndexOfProlongedAbsenceSince = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "prolongedAbsenceSince");
        final int _columnIndexOfProlongedAbsenceReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "prolongedAbsenceReason");
        final int _columnIndexOfProlongedAbsenceComment = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "prolongedAbsenceComment");
        final int _columnIndexOfPriceRegular = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "priceRegular");
        final int _columnIndexOfPricePromo = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pricePromo");
        final int _columnIndexOfPreviousPriceRegular = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "previousPriceRegular");
        final int _columnIndexOfPreviousPricePromo = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "previousPricePromo");
        final int _columnIndexOfPriceSource = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "priceSource");
        final int _columnIndexOfShelfGroup = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "shelfGroup");
        final int _columnIndexOfShelfGroupOrder = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "shelfGroupOrder");
        final int _columnIndexOfShelfOrder = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "shelfOrder");
        final int _columnIndexOfShelfLabel = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "shelfLabel");
        final int _columnIndexOfReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reason");
        // Declared final and assigned on each branch, so the compiler checks that both the found
        // and the not-found paths set it.
        final SkuEntity _result;
        // step() returns true when a row is available. It is called once here, and false means no
        // match, which gives the null result below.
        if (_stmt.step()) {
          _result = new SkuEntity();
          // aiConfidence is read as a double and narrowed to float, so the field holds the value
          // at float precision; for example, 0.1 comes back as 0.1f.
          _result.aiConfidence = (float) (_stmt.getDouble(_columnIndexOfAiConfidence));
          _result.aiJobId = _stmt.getLong(_columnIndexOfAiJobId);
          final int _tmp;
          // Flags are stored as integers: 0 reads as false, and any other value, such as 1, reads
          // as true.
          _tmp = (int) (_stmt.getLong(_columnIndexOfAiPriceChanged));
          _result.aiPriceChanged = _tmp != 0;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfCategoryFinished));
          _result.categoryFinished = _tmp_1 != 0;
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfLocalDirty));
          _result.localDirty = _tmp_2 != 0;
          _result.taskId = _stmt.getLong(_columnIndexOfTaskId);
          // isNull is checked before getText so that SQL NULL becomes a Java null without calling
          // getText. Every text column below follows the same pattern.
          if (_stmt.isNull(_columnIndexOfRuleId)) {
            _result.ruleId = null;
          } else {
            _result.ruleId = _stmt.getText(_columnIndexOfRuleId);
          }
          if (_stmt.isNull(_columnIndexOfCategoryKey)) {
            _result.categoryKey = null;
          } else {
            _result.categoryKey = _stmt.getText(_columnIndexOfCategoryKey);
          }
          if (_stmt.isNull(_columnIndexOfCategoryName)) {
            _result.categoryName = null;
          } else {
            _result.categoryName = _stmt.getText(_columnIndexOfCategoryName);
          }
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _result.title = null;
          } else {
            _result.title = _stmt.getText(_columnIndexOfTitle);
          }
          if (_stmt.isNull(_columnIndexOfNetworkCode)) {
            _result.networkCode = null;
          } else {
            _result.networkCode = _stmt.getText(_columnIndexOfNetworkCode);
          }
          if (_stmt.isNull(_columnIndexOfPackageInfo)) {
            _result.packageInfo = null;
          } else {
            _result.packageInfo = _stmt.getText(_columnIndexOfPackageInfo);
          }
          final int _tmp_3;
          _tmp_3 = (int) (_stmt.getLong(_columnIndexOfIsMatch));
          _result.isMatch = _tmp_3 != 0;
          if (_stmt.isNull(_columnIndexOfFacings)) {
            _result.facings = null;
          } else {
            _result.facings = _stmt.getText(_columnIndexOfFacings);
          }
          if (_stmt.isNull(_columnIndexOfPreviousFacings)) {
            _result.previousFacings = null;
          } else {
            _result.previousFacings = _stmt.getText(_columnIndexOfPreviousFacings);
          }
          if (_stmt.isNull(_columnIndexOfLowFacingsReason)) {
            _result.lowFacingsReason = null;
          } else {
            _result.lowFacingsReason = _stmt.getText(_columnIndexOfLowFacingsReason);
          }
          if (_stmt.isNull(_columnIndexOfLowFacingsComment)) {
            _result.lowFacingsComment = null;
          } else {
            _result.lowFacingsComment = _stmt.getText(_columnIndexOfLowFacingsComment);
          }
          if (_stmt.isNull(_columnIndexOfFacingsDecreaseComment)) {
            _result.facingsDecreaseComment = null;
          } else {
            _result.facingsDecreaseComment = _stmt.getText(_columnIndexOfFacingsDecreaseComment);
          }
          final int _tmp_4;
          _tmp_4 = (int) (_stmt.getLong(_columnIndexOfProlongedAbsenceRequired));
          _result.prolongedAbsenceRequired = _tmp_4 != 0;
          // Integer columns are read as long and narrowed with an (int) cast. They have no isNull
          // branch, so the field always receives a number.
          _result.prolongedAbsenceDays = (int) (_stmt.getLong(_columnIndexOfProlongedAbsenceDays));
          if (_stmt.isNull(_columnIndexOfProlongedAbsenceSince)) {
            _result.prolongedAbsenceSince = null;
          } else {
            _result.prolongedAbsenceSince = _stmt.getText(_columnIndexOfProlongedAbsenceSince);
          }
          if (_stmt.isNull(_columnIndexOfProlongedAbsenceReason)) {
            _result.prolongedAbsenceReason = null;
          } else {
            _result.prolongedAbsenceReason = _stmt.getText(_columnIndexOfProlongedAbsenceReason);
          }
          if (_stmt.isNull(_columnIndexOfProlongedAbsenceComment)) {
            _result.prolongedAbsenceComment = null;
          } else {
            _result.prolongedAbsenceComment = _stmt.getText(_columnIndexOfProlongedAbsenceComment);
          }
          if (_stmt.isNull(_columnIndexOfPriceRegular)) {
            _result.priceRegular = null;
          } else {
            _result.priceRegular = _stmt.getText(_columnIndexOfPriceRegular);
          }
          if (_stmt.isNull(_columnIndexOfPricePromo)) {
            _result.pricePromo = null;
          } else {
            _result.pricePromo = _stmt.getText(_columnIndexOfPricePromo);
          }
          if (_stmt.isNull(_columnIndexOfPreviousPriceRegular)) {
            _result.previousPriceRegular = null;
          } else {
            _result.previousPriceRegular = _stmt.getText(_columnIndexOfPreviousPriceRegular);
          }
          if (_stmt.isNull(_columnIndexOfPreviousPricePromo)) {
            _result.previousPricePromo = null;
          } else {
            _result.previousPricePromo = _stmt.getText(_columnIndexOfPreviousPricePromo);
          }
          if (_stmt.isNull(_columnIndexOfPriceSource)) {
            _result.priceSource = null;
          } else {
            _result.priceSource = _stmt.getText(_columnIndexOfPriceSource);
          }
          if (_stmt.isNull(_columnIndexOfShelfGroup)) {
            _result.shelfGroup = null;
          } else {
            _result.shelfGroup = _stmt.getText(_columnIndexOfShelfGroup);
          }
          // The two shelf ordering values are narrowed from long to int, mirroring the longs they
          // were bound as on write.
          _result.shelfGroupOrder = (int) (_stmt.getLong(_columnIndexOfShelfGroupOrder));
          _result.shelfOrder = (int) (_stmt.getLong(_columnIndexOfShelfOrder));
          if (_stmt.isNull(_columnIndexOfShelfLabel)) {
            _result.shelfLabel = null;
          } else {
            _result.shelfLabel = _stmt.getText(_columnIndexOfShelfLabel);
          }
          if (_stmt.isNull(_columnIndexOfReason)) {
            _result.reason = null;
          } else {
            _result.reason = _stmt.getText(_columnIndexOfReason);
          }
        } else {
          // With no matching row the method returns null, and callers must handle that.
          _result = null;
        }
        return _result;
      } finally {
        // Closing in finally releases the prepared statement on every path, including an exception
        // from getColumnIndexOrThrow or from one of the getters.
        _stmt.close();
      }
    });
  }

  // Reads every row of one task into a new ArrayList, sorted by categoryKey and then by title.
  // With no matching rows it returns an empty list, never null. In SQLite ascending order NULL
  // sorts first, so a null categoryKey comes before other keys, and a null title comes first
  // within its category.
  @Override
  public List<SkuEntity> getForTask(final long taskId) {
    final String _sql = "SELECT * FROM skus WHERE taskId=? ORDER BY categoryKey, title";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      // The connection is lent only while this lambda runs, so the statement and the whole list
      // must be finished before it returns.
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // Only taskId is bound, because the query has a single placeholder.
        _stmt.bindLong(_argIndex, taskId);
        // Uses the same name-based lookup as get, and the mapping below copies get's mapping. A
        // column change therefore has to be made in get, here and in observeForTask alike.
        final int _columnIndexOfAiConfidence = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "aiConfidence");
        final int _columnIndexOfAiJobId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "aiJobId");
        final int _columnIndexOfAiPriceChanged = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "aiPriceChanged");
        final int _columnIndexOfCategoryFinished = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "categoryFinished");
        final int _columnIndexOfLocalDirty = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localDirty");
        final int _columnIndexOfTaskId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "taskId");
        final int _columnIndexOfRuleId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ruleId");
        final int _columnIndexOfCategoryKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "categoryKey");
        final int _columnIndexOfCategoryName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "categoryName");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfNetworkCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "networkCode");
        final int _columnIndexOfPackageInfo = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "packageInfo");
        final int _columnIndexOfIsMatch = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isMatch");
        final int _columnIndexOfFacings = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "facings");
        final int _columnIndexOfPreviousFacings = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "previousFacings");
        final int _columnIndexOfLowFacingsReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lowFacingsReason");
        final int _columnIndexOfLowFacingsComment = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lowFacingsComment");
        final int _columnIndexOfFacingsDecreaseComment = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "facingsDecreaseComment");
        final int _columnIndexOfProlongedAbsenceRequired = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "prolongedAbsenceRequired");
        final int _columnIndexOfProlongedAbsenceDays = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "prolongedAbsenceDays");
        final int _columnIndexOfProlongedAbsenceSince = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "prolongedAbsenceSince");
        final int _columnIndexOfProlongedAbsenceReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "prolongedAbsenceReason");
        final int _columnIndexOfProlongedAbsenceComment = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "prolongedAbsenceComment");
        final int _columnIndexOfPriceRegular = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "priceRegular");
        final int _columnIndexOfPricePromo = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pricePromo");
        final int _columnIndexOfPreviousPriceRegular = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "previousPriceRegular");
        final int _columnIndexOfPreviousPricePromo = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "previousPricePromo");
        final int _columnIndexOfPriceSource = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "priceSource");
        final int _columnIndexOfShelfGroup = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "shelfGroup");
        final int _columnIndexOfShelfGroupOrder = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "shelfGroupOrder");
        final int _columnIndexOfShelfOrder = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "shelfOrder");
        final int _columnIndexOfShelfLabel = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "shelfLabel");
        final int _columnIndexOfReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reason");
        // Rows are appended in ORDER BY order as step() advances, so list position 0 holds the
        // first sorted row.
        final List<SkuEntity> _result = new ArrayList<SkuEntity>();
        // Loops until step() returns false. Each pass builds a new SkuEntity, so no entity object
        // is shared between list elements.
        while (_stmt.step()) {
          final SkuEntity _item;
          _item = new SkuEntity();
          _item.aiConfidence = (float) (_stmt.getDouble(_columnIndexOfAiConfidence));
          _item.aiJobId = _stmt.getLong(_columnIndexOfAiJobId);
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfAiPriceChanged));
          _item.aiPriceChanged = _tmp != 0;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfCategoryFinished));
          _item.categoryFinished = _tmp_1 != 0;
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfLocalDirty));
          _item.localDirty = _tmp_2 != 0;
          _item.taskId = _stmt.getLong(_columnIndexOfTaskId);
          if (_stmt.isNull(_columnIndexOfRuleId)) {
            _item.ruleId = null;
          } else {
            _item.ruleId = _stmt.getText(_columnIndexOfRuleId);
          }
          if (_stmt.isNull(_columnIndexOfCategoryKey)) {
            _item.categoryKey = null;
          } else {
            _item.categoryKey = _stmt.getText(_columnIndexOfCategoryKey);
          }
          if (_stmt.isNull(_columnIndexOfCategoryName)) {
            _item.categoryName = null;
          } else {
            _item.categoryName = _stmt.getText(_columnIndexOfCategoryName);
          }
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _item.title = null;
          } else {
            _item.title = _stmt.getText(_columnIndexOfTitle);
          }
          if (_stmt.isNull(_columnIndexOfNetworkCode)) {
            _item.networkCode = null;
          } else {
            _item.networkCode = _stmt.getText(_columnIndexOfNetworkCode);
          }
          if (_stmt.isNull(_columnIndexOfPackageInfo)) {
            _item.packageInfo = null;
          } else {
            _item.packageInfo = _stmt.getText(_columnIndexOfPackageInfo);
          }
          final int _tmp_3;
          _tmp_3 = (int) (_stmt.getLong(_columnIndexOfIsMatch));
          _item.isMatch = _tmp_3 != 0;
          if (_stmt.isNull(_columnIndexOfFacings)) {
            _item.facings = null;
          } else {
            _item.facings = _stmt.getText(_columnIndexOfFacings);
          }
          if (_stmt.isNull(_columnIndexOfPreviousFacings)) {
            _item.previousFacings = null;
          } else {
            _item.previousFacings = _stmt.getText(_columnIndexOfPreviousFacings);
          }
          if (_stmt.isNull(_columnIndexOfLowFacingsReason)) {
            _item.lowFacingsReason = null;
          } else {
            _item.lowFacingsReason = _stmt.getText(_columnIndexOfLowFacingsReason);
          }
          if (_stmt.isNull(_columnIndexOfLowFacingsComment)) {
            _item.lowFacingsComment = null;
          } else {
            _item.lowFacingsComment = _stmt.getText(_columnIndexOfLowFacingsComment);
          }
          if (_stmt.isNull(_columnIndexOfFacingsDecreaseComment)) {
            _item.facingsDecreaseComment = null;
          } else {
            _item.facingsDecreaseComment = _stmt.getText(_columnIndexOfFacingsDecreaseComment);
          }
          final int _tmp_4;
          _tmp_4 = (int) (_stmt.getLong(_columnIndexOfProlongedAbsenceRequired));
          _item.prolongedAbsenceRequired = _tmp_4 != 0;
          _item.prolongedAbsenceDays = (int) (_stmt.getLong(_columnIndexOfProlongedAbsenceDays));
          if (_stmt.isNull(_columnIndexOfProlongedAbsenceSince)) {
            _item.prolongedAbsenceSince = null;
          } else {
            _item.prolongedAbsenceSince = _stmt.getText(_columnIndexOfProlongedAbsenceSince);
          }
          if (_stmt.isNull(_columnIndexOfProlongedAbsenceReason)) {
            _item.prolongedAbsenceReason = null;
          } else {
            _item.prolongedAbsenceReason = _stmt.getText(_columnIndexOfProlongedAbsenceReason);
          }
          if (_stmt.isNull(_columnIndexOfProlongedAbsenceComment)) {
            _item.prolongedAbsenceComment = null;
          } else {
            _item.prolongedAbsenceComment = _stmt.getText(_columnIndexOfProlongedAbsenceComment);
          }
          if (_stmt.isNull(_columnIndexOfPriceRegular)) {
            _item.priceRegular = null;
          } else {
            _item.priceRegular = _stmt.getText(_columnIndexOfPriceRegular);
          }
          if (_stmt.isNull(_columnIndexOfPricePromo)) {
            _item.pricePromo = null;
          } else {
            _item.pricePromo = _stmt.getText(_columnIndexOfPricePromo);
          }
          if (_stmt.isNull(_columnIndexOfPreviousPriceRegular)) {
            _item.previousPriceRegular = null;
          } else {
            _item.previousPriceRegular = _stmt.getText(_columnIndexOfPreviousPriceRegular);
          }
          if (_stmt.isNull(_columnIndexOfPreviousPricePromo)) {
            _item.previousPricePromo = null;
          } else {
            _item.previousPricePromo = _stmt.getText(_columnIndexOfPreviousPricePromo);
          }
          if (_stmt.isNull(_columnIndexOfPriceSource)) {
            _item.priceSource = null;
          } else {
            _item.priceSource = _stmt.getText(_columnIndexOfPriceSource);
          }
          if (_stmt.isNull(_columnIndexOfShelfGroup)) {
            _item.shelfGroup = null;
          } else {
            _item.shelfGroup = _stmt.getText(_columnIndexOfShelfGroup);
          }
          _item.shelfGroupOrder = (int) (_stmt.getLong(_columnIndexOfShelfGroupOrder));
          _item.shelfOrder = (int) (_stmt.getLong(_columnIndexOfShelfOrder));
          if (_stmt.isNull(_columnIndexOfShelfLabel)) {
            _item.shelfLabel = null;
          } else {
            _item.shelfLabel = _stmt.getText(_columnIndexOfShelfLabel);
          }
          if (_stmt.isNull(_columnIndexOfReason)) {
            _item.reason = null;
          } else {
            _item.reason = _stmt.getText(_columnIndexOfReason);
          }
          // An entity is added only after all 33 of its fields are set, so the list never holds a
          // half-filled entity.
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns LiveData that runs the same sorted task query as getForTask, and runs it again
  // whenever Room's invalidation tracker reports a change to the skus table, delivering a new list
  // each time. The false argument means the query runs outside a transaction. No query runs until
  // the LiveData has an active observer.
  @Override
  public LiveData<List<SkuEntity>> observeForTask(final long taskId) {
    final String _sql = "SELECT * FROM skus WHERE taskId=? ORDER BY categoryKey, title";
    // Invalidation is tracked per table, not per row. A write to any task's rows, such as an
    // upsert for another taskId, therefore makes this query run again and emit a list that may be
    // unchanged.
    return __db.getInvalidationTracker().createLiveData(new String[] {"skus"}, false, (_connection) -> {
      // The lambda is kept and run again on each invalidation, preparing a new statement every
      // time instead of reusing one.
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, taskId);
        // This mapping must match get and getForTask field by field, or observers would see
        // entities filled differently from one-shot reads.
        final int _columnIndexOfAiConfidence = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "aiConfidence");
        final int _columnIndexOfAiJobId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "aiJobId");
        final int _columnIndexOfAiPriceChanged = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "aiPriceChanged");
        final int _columnIndexOfCategoryFinished = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "categoryFinished");
        final int _columnIndexOfLocalDirty = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "localDirty");
        final int _columnIndexOfTaskId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "taskId");
        final int _columnIndexOfRuleId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "ruleId");
        final int _columnIndexOfCategoryKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "categoryKey");
        final int _columnIndexOfCategoryName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "categoryName");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfNetworkCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "networkCode");
        final int _columnIndexOfPackageInfo = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "packageInfo");
        final int _columnIndexOfIsMatch = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "isMatch");
        final int _columnIndexOfFacings = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "facings");
        final int _columnIndexOfPreviousFacings = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "previousFacings");
        final int _columnIndexOfLowFacingsReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lowFacingsReason");
        final int _columnIndexOfLowFacingsComment = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lowFacingsComment");
        final int _columnIndexOfFacingsDecreaseComment = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "facingsDecreaseComment");
        final int _columnIndexOfProlongedAbsenceRequired = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "prolongedAbsenceRequired");
        final int _columnIndexOfProlongedAbsenceDays = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "prolongedAbsenceDays");
        final int _columnIndexOfProlongedAbsenceSince = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "prolongedAbsenceSince");
        final int _columnIndexOfProlongedAbsenceReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "prolongedAbsenceReason");
        final int _columnIndexOfProlongedAbsenceComment = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "prolongedAbsenceComment");
        final int _columnIndexOfPriceRegular = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "priceRegular");
        final int _columnIndexOfPricePromo = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "pricePromo");
        final int _columnIndexOfPreviousPriceRegular = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "previousPriceRegular");
        final int _columnIndexOfPreviousPricePromo = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "previousPricePromo");
        final int _columnIndexOfPriceSource = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "priceSource");
        final int _columnIndexOfShelfGroup = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "shelfGroup");
        final int _columnIndexOfShelfGroupOrder = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "shelfGroupOrder");
        final int _columnIndexOfShelfOrder = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "shelfOrder");
        final int _columnIndexOfShelfLabel = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "shelfLabel");
        final int _columnIndexOfReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reason");
        // Each run builds its own list, so every emission is a separate list object.
        final List<SkuEntity> _result = new ArrayList<SkuEntity>();
        while (_stmt.step()) {
          final SkuEntity _item;
          _item = new SkuEntity();
          _item.aiConfidence = (float) (_stmt.getDouble(_columnIndexOfAiConfidence));
          _item.aiJobId = _stmt.getLong(_columnIndexOfAiJobId);
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfAiPriceChanged));
          _item.aiPriceChanged = _tmp != 0;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfCategoryFinished));
          _item.categoryFinished = _tmp_1 != 0;
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfLocalDirty));
          _item.localDirty = _tmp_2 != 0;
          _item.taskId = _stmt.getLong(_columnIndexOfTaskId);
          if (_stmt.isNull(_columnIndexOfRuleId)) {
            _item.ruleId = null;
          } else {
            _item.ruleId = _stmt.getText(_columnIndexOfRuleId);
          }
          if (_stmt.isNull(_columnIndexOfCategoryKey)) {
            _item.categoryKey = null;
          } else {
            _item.categoryKey = _stmt.getText(_columnIndexOfCategoryKey);
          }
          if (_stmt.isNull(_columnIndexOfCategoryName)) {
            _item.categoryName = null;
          } else {
            _item.categoryName = _stmt.getText(_columnIndexOfCategoryName);
          }
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _item.title = null;
          } else {
            _item.title = _stmt.getText(_columnIndexOfTitle);
          }
          if (_stmt.isNull(_columnIndexOfNetworkCode)) {
            _item.networkCode = null;
          } else {
            _item.networkCode = _stmt.getText(_columnIndexOfNetworkCode);
          }
          if (_stmt.isNull(_columnIndexOfPackageInfo)) {
            _item.packageInfo = null;
          } else {
            _item.packageInfo = _stmt.getText(_columnIndexOfPackageInfo);
          }
          final int _tmp_3;
          _tmp_3 = (int) (_stmt.getLong(_columnIndexOfIsMatch));
          _item.isMatch = _tmp_3 != 0;
          if (_stmt.isNull(_columnIndexOfFacings)) {
            _item.facings = null;
          } else {
            _item.facings = _stmt.getText(_columnIndexOfFacings);
          }
          if (_stmt.isNull(_columnIndexOfPreviousFacings)) {
            _item.previousFacings = null;
          } else {
            _item.previousFacings = _stmt.getText(_columnIndexOfPreviousFacings);
          }
          if (_stmt.isNull(_columnIndexOfLowFacingsReason)) {
            _item.lowFacingsReason = null;
          } else {
            _item.lowFacingsReason = _stmt.getText(_columnIndexOfLowFacingsReason);
          }
          if (_stmt.isNull(_columnIndexOfLowFacingsComment)) {
            _item.lowFacingsComment = null;
          } else {
            _item.lowFacingsComment = _stmt.getText(_columnIndexOfLowFacingsComment);
          }
          if (_stmt.isNull(_columnIndexOfFacingsDecreaseComment)) {
            _item.facingsDecreaseComment = null;
          } else {
            _item.facingsDecreaseComment = _stmt.getText(_columnIndexOfFacingsDecreaseComment);
          }
          final int _tmp_4;
          _tmp_4 = (int) (_stmt.getLong(_columnIndexOfProlongedAbsenceRequired));
          _item.prolongedAbsenceRequired = _tmp_4 != 0;
          _item.prolongedAbsenceDays = (int) (_stmt.getLong(_columnIndexOfProlongedAbsenceDays));
          if (_stmt.isNull(_columnIndexOfProlongedAbsenceSince)) {
            _item.prolongedAbsenceSince = null;
          } else {
            _item.prolongedAbsenceSince = _stmt.getText(_columnIndexOfProlongedAbsenceSince);
          }
          if (_stmt.isNull(_columnIndexOfProlongedAbsenceReason)) {
            _item.prolongedAbsenceReason = null;
          } else {
            _item.prolongedAbsenceReason = _stmt.getText(_columnIndexOfProlongedAbsenceReason);
          }
          if (_stmt.isNull(_columnIndexOfProlongedAbsenceComment)) {
            _item.prolongedAbsenceComment = null;
          } else {
            _item.prolongedAbsenceComment = _stmt.getText(_columnIndexOfProlongedAbsenceComment);
          }
          if (_stmt.isNull(_columnIndexOfPriceRegular)) {
            _item.priceRegular = null;
          } else {
            _item.priceRegular = _stmt.getText(_columnIndexOfPriceRegular);
          }
          if (_stmt.isNull(_columnIndexOfPricePromo)) {
            _item.pricePromo = null;
          } else {
            _item.pricePromo = _stmt.getText(_columnIndexOfPricePromo);
          }
          if (_stmt.isNull(_columnIndexOfPreviousPriceRegular)) {
            _item.previousPriceRegular = null;
          } else {
            _item.previousPriceRegular = _stmt.getText(_columnIndexOfPreviousPriceRegular);
          }
          if (_stmt.isNull(_columnIndexOfPreviousPricePromo)) {
            _item.previousPricePromo = null;
          } else {
            _item.previousPricePromo = _stmt.getText(_columnIndexOfPreviousPricePromo);
          }
          if (_stmt.isNull(_columnIndexOfPriceSource)) {
            _item.priceSource = null;
          } else {
            _item.priceSource = _stmt.getText(_columnIndexOfPriceSource);
          }
          if (_stmt.isNull(_columnIndexOfShelfGroup)) {
            _item.shelfGroup = null;
          } else {
            _item.shelfGroup = _stmt.getText(_columnIndexOfShelfGroup);
          }
          _item.shelfGroupOrder = (int) (_stmt.getLong(_columnIndexOfShelfGroupOrder));
          _item.shelfOrder = (int) (_stmt.getLong(_columnIndexOfShelfOrder));
          if (_stmt.isNull(_columnIndexOfShelfLabel)) {
            _item.shelfLabel = null;
          } else {
            _item.shelfLabel = _stmt.getText(_columnIndexOfShelfLabel);
          }
          if (_stmt.isNull(_columnIndexOfReason)) {
            _item.reason = null;
          } else {
            _item.reason = _stmt.getText(_columnIndexOfReason);
          }
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Deletes the rows that match taskId and ruleId inside a write transaction. Deleting a pair that
  // is not stored is not an error and changes nothing.
  @Override
  public void delete(final long taskId, final String ruleId) {
    // As in get, a null ruleId matches no row, so nothing is deleted.
    final String _sql = "DELETE FROM skus WHERE taskId=? AND ruleId=?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, taskId);
        _argIndex = 2;
        if (ruleId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, ruleId);
        }
        // step() executes the DELETE. Its boolean result is ignored, because a DELETE returns no
        // rows.
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Removes every row of one task in a single statement and transaction. Rows of other tasks are
  // untouched, and an unknown taskId deletes nothing.
  @Override
  public void deleteForTask(final long taskId) {
    final String _sql = "DELETE FROM skus WHERE taskId=?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, taskId);
        // A single step executes the whole DELETE, whatever number of rows it affects, zero
        // included.
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Clears localDirty on every row of the task with one UPDATE, whatever each row's current value
  // is; rows of other tasks keep their flag. Because upsert writes localDirty from the entity,
  // saving an entity with localDirty true after this call sets the flag again.
  @Override
  public void markSynced(final long taskId) {
    final String _sql = "UPDATE skus SET localDirty=0 WHERE taskId=?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, taskId);
        // The method returns no count of updated rows, so a caller cannot tell from it whether any
        // row matched.
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Sets categoryFinished to 1 or 0 on every row of the task whose categoryKey equals the
  // argument, so all rows of one category change together. A null categoryKey is bound as NULL,
  // and since categoryKey=NULL is never true in SQL it updates nothing, not even rows whose
  // categoryKey is null.
  @Override
  public void setCategoryFinished(final long taskId, final String categoryKey, final boolean finished) {
    final String _sql = "UPDATE skus SET categoryFinished=? WHERE taskId=? AND categoryKey=?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // finished true becomes 1 and false becomes 0, matching how bind stores categoryFinished.
        final int _tmp = finished ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, taskId);
        _argIndex = 3;
        // A null key goes through bindNull, so all three parameters are still set before step
        // runs.
        if (categoryKey == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, categoryKey);
        }
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns an empty list because every SkuEntity column here is text, integer or real, so no type
  // converter is needed for this DAO.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
