package andrey.martynov.data;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "photos")
public class PhotoEntity {
    /**
     * localId 0 on insert means the next id is assigned.
     */
    @PrimaryKey(autoGenerate = true) public long localId;
    public long taskId;
    public long createdAt;
    public long fileSizeBytes;
    public int imageWidth;
    public int imageHeight;
    // Момент подтверждения получения фото сервером; 0 — ещё не подтверждено.
    public long serverConfirmedAt;
    // GPS-координаты и точность на момент съёмки.
    public Double captureLatitude;
    public Double captureLongitude;
    public Float captureAccuracy;
    public long captureGpsAt;
    // Дополнительные метаданные съёмки в виде JSON.
    public String captureMetadata = "{}";
    public String kind = "GENERAL";
    public String formField = "extra_photo";
    public String categoryKey = "other";
    public String operation = "DIRECT";
    public String localPath = "";
    public String serverUrl = "";
    public boolean uploaded;
    /**
     * Stays "LOCAL" until updateStatus, updateAi or markUploaded sets another value.
     */
    public String aiStatus = "LOCAL";
    public String aiResultText = "";
    public String detectedCategory = "";
    public String qualityMode = "STANDARD";
    /**
     * 0 until markUploaded or updateAi stores the server id.
     */
    public long serverPhotoId;
    public long serverJobId;
    // Клиентский идентификатор фото; пусто, если не назначен.
    public String clientId   = "";
}
