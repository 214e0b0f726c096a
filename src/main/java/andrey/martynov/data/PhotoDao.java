/*
 * Declares the Room queries for photos stored per task. They cover listing, lookups by local,
 * server or client id, insert-or-replace, and targeted updates as a photo goes through upload,
 * analysis and server confirmation. Reads by task return the newest photos first.
 */
package andrey.martynov.data;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface PhotoDao {
    /**
     * The LiveData emits again whenever the photos table changes, so observers see inserts and
     * updates without polling.
     */
    @Query("SELECT * FROM photos WHERE taskId=:taskId ORDER BY createdAt DESC")
    LiveData<List<PhotoEntity>> observeForTask(long taskId);

    @Query("SELECT * FROM photos WHERE taskId=:taskId ORDER BY createdAt DESC")
    List<PhotoEntity> getForTask(long taskId);

    @Query("SELECT COUNT(*) FROM photos WHERE taskId=:taskId")
    int countForTask(long taskId);

    /**
     * Returns null when no photo has that localId.
     */
    @Query("SELECT * FROM photos WHERE localId=:localId")
    PhotoEntity get(long localId);

    @Query("SELECT * FROM photos WHERE taskId=:taskId AND serverPhotoId=:serverPhotoId LIMIT 1")
    PhotoEntity getByServerPhotoId(long taskId, long serverPhotoId);

    // Поиск по клиентскому идентификатору фото; пустой clientId ни с чем не совпадает.
    @Query("SELECT * FROM photos WHERE taskId=:taskId AND clientId=:clientId AND clientId <> '' LIMIT 1")
    PhotoEntity getByClientId(long taskId, String clientId);

    /**
     * A localId of 0 gets a newly generated id, which is returned; an existing localId replaces
     * that whole row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(PhotoEntity photo);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void upsert(PhotoEntity photo);

    @Query("UPDATE photos SET serverConfirmedAt=:serverConfirmedAt WHERE localId=:localId")
    void confirmReceipt(long localId, long serverConfirmedAt);

    @Delete
    void delete(PhotoEntity photo);

    @Query("DELETE FROM photos WHERE taskId=:taskId")
    void deleteForTask(long taskId);

    // Кандидаты на очистку: фото загружены на сервер и подтверждены им.
    @Query("SELECT * FROM photos WHERE uploaded=1 AND serverConfirmedAt > 0 AND createdAt < :before")
    List<PhotoEntity> cleanupCandidates(long before);

    /**
     * The localPath condition makes this a compare-and-clear: if the row's path has changed since
     * the caller read it, nothing is cleared.
     */
    @Query("UPDATE photos SET localPath='' WHERE localId=:localId AND localPath=:localPath")
    void clearLocalPath(long localId, String localPath);

    @Query("UPDATE photos SET aiStatus=:status WHERE localId=:localId")
    void updateStatus(long localId, String status);

    /**
     * Overwrites all seven columns at once, so callers must pass the current values of any columns
     * they do not mean to change.
     */
    @Query("UPDATE photos SET serverPhotoId=:serverPhotoId, serverJobId=:serverJobId, aiStatus=:aiStatus, aiResultText=:aiResultText, detectedCategory=:detectedCategory, categoryKey=:categoryKey, qualityMode=:qualityMode WHERE localId=:localId")
    void updateAi(long localId, long serverPhotoId, long serverJobId, String aiStatus, String aiResultText, String detectedCategory, String categoryKey, String qualityMode);

    @Query("UPDATE photos SET uploaded=1 WHERE localId=:localId")
    void markUploaded(long localId);

    /**
     * When clientId is empty or null, the CASE falls to its ELSE branch and the stored clientId is
     * kept. For example, 'a1' is written, while '' leaves the old value.
     */
    @Query("UPDATE photos SET uploaded=1, serverPhotoId=:serverPhotoId, serverUrl=:serverUrl, clientId=CASE WHEN :clientId <> '' THEN :clientId ELSE clientId END WHERE localId=:localId")
    void markUploaded(long localId, long serverPhotoId, String serverUrl, String clientId);
}
