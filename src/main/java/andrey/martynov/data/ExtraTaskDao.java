/*
 * Declares the queries on the extra_tasks table. Rows belong to a task through taskId and are
 * listed by sortOrder, with extraTaskId breaking ties.
 */
package andrey.martynov.data;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface ExtraTaskDao {
    @Query("SELECT * FROM extra_tasks WHERE taskId=:taskId ORDER BY sortOrder ASC, extraTaskId ASC")
    List<ExtraTaskEntity> getForTask(long taskId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void upsert(ExtraTaskEntity item);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void upsertAll(List<ExtraTaskEntity> items);

    /**
     * Only rows still marked dirty are touched, so serverSynced becomes 1 just for locally changed
     * rows, and clean rows keep their current value.
     */
    @Query("UPDATE extra_tasks SET localDirty=0, serverSynced=1 WHERE taskId=:taskId AND localDirty=1")
    void markSynced(long taskId);

    @Query("DELETE FROM extra_tasks WHERE taskId=:taskId")
    void deleteForTask(long taskId);

    @Query("SELECT * FROM extra_tasks WHERE taskId=:taskId AND extraTaskId=:extraTaskId LIMIT 1")
    ExtraTaskEntity get(long taskId, long extraTaskId);
}
