/*
 * Declares the queries on the defects table, keyed by localId and grouped by taskId. upsert
 * inserts a new row or replaces one with the same id and returns its row id; markSynced clears
 * localDirty on every defect of one task.
 */
package andrey.martynov.data;

import androidx.room.Dao;
import androidx.room.Query;

import java.util.List;

@Dao
public interface DefectDao {
    @androidx.room.Insert(onConflict = androidx.room.OnConflictStrategy.REPLACE)
    long upsert(DefectEntity defect);

    @androidx.room.Delete
    void delete(DefectEntity defect);

    @Query("SELECT * FROM defects WHERE localId=:id LIMIT 1")
    DefectEntity get(long id);

    @Query("SELECT * FROM defects WHERE taskId=:taskId ORDER BY localId")
    List<DefectEntity> getForTask(long taskId);

    @Query("DELETE FROM defects WHERE taskId=:taskId")
    void deleteForTask(long taskId);

    @Query("UPDATE defects SET localDirty=0 WHERE taskId=:taskId")
    void markSynced(long taskId);

    @Query("UPDATE defects SET photoPath=:path WHERE localId=:id")
    void setPhoto(long id, String path);
}
