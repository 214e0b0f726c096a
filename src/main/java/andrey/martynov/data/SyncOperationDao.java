/*
 * Declares Room access to a queue of sync operations per profile. enqueue adds an operation,
 * getPending returns a profile's operations oldest first, and rows are removed by entity, unique
 * key or task. recordError counts a failed attempt.
 */
package andrey.martynov.data;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface SyncOperationDao {
    /**
     * ABORT makes a conflicting insert throw instead of replacing the queued row; on success the
     * new row id is returned.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    long enqueue(SyncOperationEntity op);

    @Query("SELECT * FROM sync_operations WHERE profileId=:profileId ORDER BY createdAt, remoteOpId")
    List<SyncOperationEntity> getPending(String profileId);

    @Query("SELECT * FROM sync_operations WHERE uniqueKey=:uniqueKey LIMIT 1")
    SyncOperationEntity getByUniqueKey(String uniqueKey);

    @Delete
    void delete(SyncOperationEntity op);

    @Query("DELETE FROM sync_operations WHERE uniqueKey=:uniqueKey")
    void deleteByUniqueKey(String uniqueKey);

    /**
     * Adds one to attempts and overwrites lastError with the latest message.
     */
    @Query("UPDATE sync_operations SET attempts=attempts+1, lastError=:error WHERE localId=:id")
    void recordError(long id, String error);

    @Query("SELECT COUNT(*) FROM sync_operations WHERE profileId=:profileId")
    int countForProfile(String profileId);

    @Query("SELECT COUNT(*) FROM sync_operations")
    int count();

    // Удаляет операции задачи; пустой type означает операции любого типа.
    @Query("DELETE FROM sync_operations WHERE taskId=:taskId AND (:type = '' OR type=:type)")
    void deleteForTask(String type, long taskId);
}
