/*
 * Stores one profile per serverId; toString returns the display name, so the object can be shown
 * directly in lists.
 */
package andrey.martynov.data;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** Профиль пользователя на этом устройстве. */
@Entity(tableName = "profiles")
public class ProfileEntity {
    @PrimaryKey @NonNull public String serverId = "";
    public String displayName = "";
    /** время последнего использования */
    public long   lastUsedAt;

    @NonNull @Override public String toString() { return displayName; }
}
