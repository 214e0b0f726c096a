/*
 * Declares Room access to SKU rows keyed by task and rule id. It provides observable and blocking
 * reads sorted by category name and then title, replacing upserts, and updates that set or clear
 * the localDirty flag used for sync.
 */
package andrey.martynov.data;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface SkuDao {
    @Query("SELECT * FROM skus WHERE taskId=:taskId ORDER BY categoryName, title")
    LiveData<List<SkuEntity>> observeForTask(long taskId);

    @Query("SELECT * FROM skus WHERE taskId=:taskId ORDER BY categoryName, title")
    List<SkuEntity> getForTask(long taskId);

    /**
     * At most one row can match, because taskId and ruleId form the primary key; the method
     * returns null when no row matches.
     */
    @Query("SELECT * FROM skus WHERE taskId=:taskId AND ruleId=:ruleId LIMIT 1")
    SkuEntity get(long taskId, String ruleId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void upsertAll(List<SkuEntity> skus);

    /**
     * Clears localDirty for every SKU of the task in one statement.
     */
    @Query("UPDATE skus SET localDirty=0 WHERE taskId=:taskId")
    void markSynced(long taskId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void upsert(SkuEntity sku);

    @Query("DELETE FROM skus WHERE taskId=:taskId AND ruleId=:ruleId")
    void delete(long taskId, String ruleId);

    // Отмечает категорию как завершённую (или снимает отметку) и помечает строки изменёнными.
    @Query("UPDATE skus SET categoryFinished=:finished, localDirty=1 WHERE taskId=:taskId AND categoryKey=:categoryKey")
    void setCategoryFinished(long taskId, String categoryKey, boolean finished);

    @Query("DELETE FROM skus WHERE taskId=:taskId")
    void deleteForTask(long taskId);
}
