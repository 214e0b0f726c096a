/*
 * One queued sync operation per row of sync_operations. Each row holds an auto-assigned localId,
 * its profile and task, a creation time, and the retry count with the last error.
 */
package andrey.martynov.data;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "sync_operations")
public class SyncOperationEntity {
    @PrimaryKey(autoGenerate = true)
    public long localId;
    @NonNull public String uniqueKey = "";
    @NonNull public String profileId = "";
    @NonNull public String type = "";
    @NonNull public String categoryKey = "";
    public long taskId;
    public long createdAt;
    public int attempts;
    @NonNull public String lastError = "";
}
