/*
 * Holds one SKU row of a task, keyed by taskId and ruleId. It carries facings, prices, shelf
 * placement, absence reasons and analysis results, mostly as strings that default to empty.
 */
package andrey.martynov.data;

import androidx.annotation.NonNull;
import androidx.room.Entity;

/**
 * Одна строка SKU задачи.
 */
@Entity(tableName = "skus", primaryKeys = {"taskId", "ruleId"})
public class SkuEntity {
    public long   taskId;
    // ruleId is part of the composite primary key, so it must not be null; it starts as the empty
    // string.
    @NonNull
    public String ruleId       = "";
    public String categoryKey  = "other";
    public String categoryName = "Прочее";
    public String title    = "";
    public String networkCode = "";
    public String packageInfo = "";
    public boolean isMatch = true;
    public String facings         = "";
    public String previousFacings = "";
    // Группировка и порядок SKU на полке.
    public int    shelfGroupOrder = 0;
    public int    shelfOrder      = 0;
    public String shelfGroup      = "";
    public String shelfLabel      = "";

    public String lowFacingsReason  = "";
    public String lowFacingsComment = "";
    public String facingsDecreaseComment = "";
    public String prolongedAbsenceSince   = "";
    public String prolongedAbsenceReason  = "";
    public String prolongedAbsenceComment = "";
    public int    prolongedAbsenceDays    = 0;
    public boolean prolongedAbsenceRequired = false;

    public String priceRegular         = "";
    public String pricePromo           = "";
    public String previousPriceRegular = "";
    public String previousPricePromo   = "";
    public String  priceSource    = "";

    public String reason      = "";

    public float   aiConfidence   = 0;
    public long    aiJobId        = 0;
    public boolean aiPriceChanged = false;
    // SkuDao.setCategoryFinished changes this flag for a whole category at once and also sets
    // localDirty.
    public boolean categoryFinished = false;
    // Set to true by the repository before an upsert and cleared by markSynced. An upsert stores
    // whatever value the entity holds.
    public boolean localDirty = false;
}
