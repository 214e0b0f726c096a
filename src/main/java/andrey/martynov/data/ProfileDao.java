/*
 * Reads all stored profiles sorted by display name and writes batches of them, replacing any row
 * that has the same key.
 */
package andrey.martynov.data;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface ProfileDao {
    @Query("SELECT * FROM profiles ORDER BY displayName")
    List<ProfileEntity> getAll();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void upsertAll(List<ProfileEntity> profiles);
}
