/*
 * Checks the Room database through its DAO and its schema migration under Robolectric, using the
 * plain Application so no app start-up code runs. Each test opens the AppDatabase singleton
 * through AppDatabase.get and runs every query on a worker thread via offMain. The @After hook
 * then closes and clears that singleton, so the next test opens a new one.
 */
package andrey.martynov.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.room.Room;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppDatabaseTest {
    private final Application app = RuntimeEnvironment.getApplication();

    // Static fields outlive a test under Robolectric, but each test gets new files: drop the singleton.
    @After
    public void forgetInstance() throws Exception {
        // The teardown expects each test to have called AppDatabase.get; if INSTANCE is still
        // null, the value cast here is null and close() throws a NullPointerException.
        Field instance = AppDatabase.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        ((AppDatabase) instance.get(null)).close();
        instance.set(null, null);
    }

    @Test
    public void taskWrittenThroughDaoIsReadBackAndObserved() throws Exception {
        TaskDao dao = AppDatabase.get(app).taskDao();
        // Observing starts before the write, and the first emission must be the empty list, so a
        // later one-row emission can only come from the upsert.
        LiveData<List<TaskEntity>> live = dao.observeForProfile("p1");
        List<List<TaskEntity>> seen = new ArrayList<>();
        live.observeForever(seen::add);
        await(() -> !seen.isEmpty() && seen.get(0).isEmpty());

        TaskEntity task = new TaskEntity();
        task.profileId = "p1";
        task.serverId = 17;
        task.storeName = "Магазин у дома";
        offMain(() -> { dao.upsert(task); return null; });

        assertEquals("Магазин у дома", offMain(() -> dao.get(17)).storeName);
        // LiveData delivers on the main looper, which await idles; the newest emission is checked
        // rather than a fixed index.
        await(() -> seen.get(seen.size() - 1).size() == 1);
        assertEquals(17, seen.get(seen.size() - 1).get(0).serverId);
    }

    @Test
    public void version11FileMigratesTo12() throws Exception {
        // Version 12 as Room creates it, less the columns that MIGRATION_11_12 adds, is version 11.
        Room.databaseBuilder(app, AppDatabase.class, "merch_offline.db").build().getOpenHelper().getWritableDatabase().close();
        // The file is reopened outside Room to remove four columns and set user_version to 11, so
        // the next open through AppDatabase.get sees the older schema.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("merch_offline.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            for (String column : new String[]{"photos DROP COLUMN captureMetadata", "photos DROP COLUMN serverConfirmedAt",
                    "tasks DROP COLUMN gpsOverride", "tasks DROP COLUMN gpsOverridePermit"}) {
                db.execSQL("ALTER TABLE " + column);
            }
            db.setVersion(11);
        }

        // Opening runs the migration and then Room's check of every table against AppDatabase_Impl.
        assertEquals(12, offMain(() -> AppDatabase.get(app).getOpenHelper().getWritableDatabase().getVersion()).intValue());
    }

    // Room refuses queries on the main thread.
    private static <T> T offMain(Callable<T> call) throws Exception {
        return Executors.newSingleThreadExecutor().submit(call).get();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 250 polls 20 ms apart, about 5 s in all, each idling the main looper so posted
        // observer calls run; the final assertTrue fails the test if time runs out.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
