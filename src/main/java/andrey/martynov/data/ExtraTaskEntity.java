package andrey.martynov.data;

import androidx.room.Entity;

/**
 * Дополнительное задание внутри задачи (название, описание, комментарий, фото).
 */
@Entity(tableName = "extra_tasks", primaryKeys = {"taskId", "serverExtraId"})
public class ExtraTaskEntity {
    // The primary key is (taskId, serverExtraId). Upserting the same pair replaces the stored row.
    public long taskId;
    public long serverExtraId;
    public boolean isDone;
    /** true = есть несинхронизированные локальные изменения; сбрасывается в markSynced. */
    public boolean localDirty;
    // These defaults mean a new entity stores "" rather than NULL.
    public String title = "";
    public String description = "";
    public String comment = "";
    public String photoPath = "";
}
