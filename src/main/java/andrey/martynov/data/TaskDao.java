/*
 * Declares the task store's operations: counts, plain and LiveData lookups by profile or id,
 * upsert and delete, and targeted updates for local start, finish and missed visits, server
 * removal, captured location and checklist summary. The LiveData variants let callers watch a
 * profile's list or one task for changes.
 */
package andrey.martynov.data;

import androidx.lifecycle.LiveData;

import java.util.List;

public interface TaskDao {
    int count();

    int countForProfile(String profileId);

    LiveData<List<TaskEntity>> observeForProfile(String profileId);

    List<TaskEntity> getAllForProfile(String profileId);

    List<TaskEntity> getAll();

    TaskEntity get(long id);

    LiveData<TaskEntity> observeTask(long id);

    void upsert(TaskEntity task);

    void delete(long id);

    /**
     * Sets status, sync state, the dirty flag and edit time together in one call.
     */
    void setStatus(long id, String status, String syncState, boolean localDirty, long editedAt);

    void startLocal(long id, long startedAt);

    void finishLocal(long id, long completedAt, long workDurationSeconds);

    void markMissedLocal(long id, String reason, long reportedAt);

    void markServerRemoved(long id, long editedAt);

    void setLocation(long id, double latitude, double longitude, long capturedAt);

    void updateSummary(long id, boolean isClean, boolean tagsOk, boolean rotationOk,
                       boolean expiryWarning, String finalComment, long editedAt);
}
