/*
 * A mutable record for one store-visit task. It holds the server id and owning profile, store
 * details and coordinates, planned date, status and sync state, the captured GPS fix, local start
 * and finish times, checklist answers, and missed-visit data.
 */
package andrey.martynov.data;

import androidx.annotation.NonNull;

public class TaskEntity {
    @NonNull public String profileId = "";
    public long serverId;
    @NonNull public String storeName = "";
    @NonNull public String address = "";
    @NonNull public String plannedDate = "";
    /**
     * A fresh record starts with status NEW and sync state SYNCED, and non-null strings default to
     * empty.
     */
    @NonNull public String status = "NEW";
    @NonNull public String syncState = "SYNCED";
    public boolean overdue;
    public boolean requireFirstPhoto;
    public boolean requireSecondPhoto;
    public boolean requireFacings;
    public boolean locationCaptured;
    public boolean gpsOverride;
    public String gpsOverridePermit;
    public double latitude;
    public double longitude;
    public long locationCapturedAt;
    public boolean storeLocationKnown;
    public double storeLatitude;
    public double storeLongitude;
    public long localStartedAt;
    public long localCompletedAt;
    public long editedAt;

    // Attendance answers and local completion flags
    public boolean tagsOk;
    public boolean rotationOk;
    public boolean expiryWarning;
    @NonNull public String finalComment = "";
    public boolean localDirty;
    public boolean isClean;
    public long downloadedAt;

    public long workDurationSeconds;

    // Missed-visit reporting
    @NonNull public String missedVisitReason = "";
    public long missedVisitReportedAt;
    /**
     * Nullable like gpsOverridePermit, with no default value.
     */
    public String autoCloseToken;
}
