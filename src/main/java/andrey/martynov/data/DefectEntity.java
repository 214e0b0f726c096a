/*
 * Describes one row of the defects table, with field defaults for a new, unsaved defect.
 */
package andrey.martynov.data;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** Локальная фиксация дефекта, просрока или недовеса. */
@Entity(tableName = "defects")
public class DefectEntity {
    /**
     * Stays 0 until upsert, which then assigns a new id.
     */
    @PrimaryKey(autoGenerate = true)
    public long localId;

    public long taskId;
    public String categoryKey = "other";
    public String defectType = "";
    public String skuName = "";
    public String expiryDate = "";
    public String comment = "";
    public String photoPath = "";
    /**
     * Starts true, so a new defect counts as unsynced until markSynced clears it.
     */
    public boolean localDirty = true;
}
