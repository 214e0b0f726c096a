/*
 * Defines the app's single on-device Room database, stored in the file merch_offline.db, which
 * holds tasks, SKUs, photos, defects, sync operations, profiles and extra tasks and hands out one
 * DAO per table. Callers get the shared instance through get. Room then opens the file lazily and
 * upgrades an older file by running the listed migrations one version step at a time up to version
 * 12. Each migration only adds columns or indexes, so data already on the device survives an
 * upgrade.
 */
package andrey.martynov.data;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

/**
 * The version must equal the end version of the newest migration. Raising it needs a new Migration
 * ending at the new number, registered in get; without one Room finds no upgrade path and opening
 * an upgraded install fails. With exportSchema false no schema file is written per version.
 */
@Database(
        entities = {TaskEntity.class, SkuEntity.class, PhotoEntity.class, DefectEntity.class, SyncOperationEntity.class, ProfileEntity.class, ExtraTaskEntity.class},
        version = 12,
        exportSchema = false
)
public abstract class AppDatabase extends RoomDatabase {
    // Room supplies the bodies of these abstract accessors, each returning the DAO for one table
    // of this database.
    public abstract TaskDao taskDao();
    public abstract SkuDao skuDao();
    public abstract PhotoDao photoDao();
    public abstract DefectDao defectDao();
    public abstract SyncOperationDao syncOperationDao();
    public abstract ProfileDao profileDao();
    public abstract ExtraTaskDao extraTaskDao();

    // Volatile, so a thread that sees a non-null value in the unlocked check in get also sees a
    // fully built database.
    private static volatile AppDatabase INSTANCE;

    // Brings version 1 files to version 2 across four tables in one step. SQLite only lets ADD
    // COLUMN append a NOT NULL column that has a non-null default, so every such column carries
    // one, and existing rows take it. For example, an old photo row then reads categoryKey
    // 'other', operation 'DIRECT' and aiStatus 'LOCAL'.
    private static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase db) {
            db.execSQL("ALTER TABLE tasks ADD COLUMN localStartedAt INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE tasks ADD COLUMN localCompletedAt INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE tasks ADD COLUMN workDurationSeconds INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE tasks ADD COLUMN latitude REAL NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE tasks ADD COLUMN longitude REAL NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE tasks ADD COLUMN locationCaptured INTEGER NOT NULL DEFAULT 0");

            db.execSQL("ALTER TABLE skus ADD COLUMN previousPriceRegular TEXT NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE skus ADD COLUMN previousPricePromo TEXT NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE skus ADD COLUMN priceSource TEXT NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE skus ADD COLUMN aiPriceChanged INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE skus ADD COLUMN aiJobId INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE skus ADD COLUMN aiConfidence REAL NOT NULL DEFAULT 0");

            db.execSQL("ALTER TABLE photos ADD COLUMN clientId TEXT NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE photos ADD COLUMN categoryKey TEXT NOT NULL DEFAULT 'other'");
            db.execSQL("ALTER TABLE photos ADD COLUMN operation TEXT NOT NULL DEFAULT 'DIRECT'");
            db.execSQL("ALTER TABLE photos ADD COLUMN serverPhotoId INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE photos ADD COLUMN serverJobId INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE photos ADD COLUMN serverUrl TEXT NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE photos ADD COLUMN aiStatus TEXT NOT NULL DEFAULT 'LOCAL'");
            db.execSQL("ALTER TABLE photos ADD COLUMN aiResultText TEXT NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE photos ADD COLUMN detectedCategory TEXT NOT NULL DEFAULT ''");
            // IF NOT EXISTS stops the step from failing when the index is already there, and the
            // names follow Room's index_<table>_<column> pattern so the migrated schema matches
            // what Room checks.
            db.execSQL("CREATE INDEX IF NOT EXISTS index_photos_categoryKey ON photos(categoryKey)");
            db.execSQL("CREATE INDEX IF NOT EXISTS index_photos_clientId ON photos(clientId)");

            db.execSQL("ALTER TABLE extra_tasks ADD COLUMN description TEXT NOT NULL DEFAULT ''");
        }
    };


    // SKUs stored before the upgrade start with categoryFinished 0, the integer form of false.
    private static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase db) {
            // Локальная отметка «фото категории завершены».
            db.execSQL("ALTER TABLE skus ADD COLUMN categoryFinished INTEGER NOT NULL DEFAULT 0");
        }
    };

    private static final Migration MIGRATION_3_4 = new Migration(3, 4) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase db) {
            // Локальные группы выкладки для этикеток стеллажа.
            db.execSQL("ALTER TABLE skus ADD COLUMN shelfGroup TEXT NOT NULL DEFAULT ''");
            // Existing SKUs get an empty group and order values of 0, so they tie when sorted by
            // these columns until they are given real values.
            db.execSQL("ALTER TABLE skus ADD COLUMN shelfGroupOrder INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE skus ADD COLUMN shelfOrder INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE skus ADD COLUMN shelfLabel TEXT NOT NULL DEFAULT ''");
        }
    };

    private static final Migration MIGRATION_4_5 = new Migration(4, 5) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase db) {
            // Tasks stored before the upgrade get both photo requirement flags off.
            db.execSQL("ALTER TABLE tasks ADD COLUMN requireFirstPhoto INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE tasks ADD COLUMN requireSecondPhoto INTEGER NOT NULL DEFAULT 0");
        }
    };

    private static final Migration MIGRATION_5_6 = new Migration(5, 6) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase db) {
            // Локальные данные анализа фейсингов.
            db.execSQL("ALTER TABLE skus ADD COLUMN previousFacings TEXT NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE skus ADD COLUMN lowFacingsReason TEXT NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE skus ADD COLUMN lowFacingsComment TEXT NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE skus ADD COLUMN facingsDecreaseComment TEXT NOT NULL DEFAULT ''");
            // One step may touch more than one table; here the last column goes to tasks, not
            // skus.
            db.execSQL("ALTER TABLE tasks ADD COLUMN requireFacings INTEGER NOT NULL DEFAULT 0");
        }
    };

    private static final Migration MIGRATION_6_7 = new Migration(6, 7) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase db) {
            // Поля фиксации невыклада.
            db.execSQL("ALTER TABLE tasks ADD COLUMN missedVisitReason TEXT DEFAULT ''");
            db.execSQL("ALTER TABLE tasks ADD COLUMN missedVisitReportedAt INTEGER NOT NULL DEFAULT 0");
        }
    };

    private static final Migration MIGRATION_7_8 = new Migration(7, 8) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase db) {
            // Локальные поля анализа длительного отсутствия товара.
            db.execSQL("ALTER TABLE skus ADD COLUMN prolongedAbsenceRequired INTEGER NOT NULL DEFAULT 0");
            // Existing SKUs get 0 days and empty since, reason and comment text.
            db.execSQL("ALTER TABLE skus ADD COLUMN prolongedAbsenceDays INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE skus ADD COLUMN prolongedAbsenceSince TEXT NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE skus ADD COLUMN prolongedAbsenceReason TEXT NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE skus ADD COLUMN prolongedAbsenceComment TEXT NOT NULL DEFAULT ''");
        }
    };

    private static final Migration MIGRATION_8_9 = new Migration(8, 9) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase db) {
            // Время обновления координат и координаты магазина.
            db.execSQL("ALTER TABLE tasks ADD COLUMN locationCapturedAt INTEGER NOT NULL DEFAULT 0");
            // Old tasks get store coordinates of 0 together with storeLocationKnown 0 and a
            // locationCapturedAt of 0.
            db.execSQL("ALTER TABLE tasks ADD COLUMN storeLatitude REAL NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE tasks ADD COLUMN storeLongitude REAL NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE tasks ADD COLUMN storeLocationKnown INTEGER NOT NULL DEFAULT 0");
        }
    };

    private static final Migration MIGRATION_9_10 = new Migration(9, 10) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase db) {
            // Photos stored before the upgrade read qualityMode 'STANDARD' and 0 for width, height
            // and file size.
            db.execSQL("ALTER TABLE photos ADD COLUMN qualityMode TEXT NOT NULL DEFAULT 'STANDARD'");
            db.execSQL("ALTER TABLE photos ADD COLUMN imageWidth INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE photos ADD COLUMN imageHeight INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE photos ADD COLUMN fileSizeBytes INTEGER NOT NULL DEFAULT 0");
        }
    };

    private static final Migration MIGRATION_10_11 = new Migration(10, 11) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase db) {
            // Точка съёмки фото и токен автозакрытия задачи.
            db.execSQL("ALTER TABLE photos ADD COLUMN captureLatitude REAL");
            db.execSQL("ALTER TABLE photos ADD COLUMN captureLongitude REAL");
            db.execSQL("ALTER TABLE photos ADD COLUMN captureAccuracy REAL");
            db.execSQL("ALTER TABLE photos ADD COLUMN captureGpsAt INTEGER NOT NULL DEFAULT 0");
            // Nullable with no default, so every existing task gets a NULL token.
            db.execSQL("ALTER TABLE tasks ADD COLUMN autoCloseToken TEXT");
        }
    };

    private static final Migration MIGRATION_11_12 = new Migration(11, 12) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase db) {
            // Existing photos read the text '{}' for captureMetadata and 0 for serverConfirmedAt.
            db.execSQL("ALTER TABLE photos ADD COLUMN captureMetadata TEXT NOT NULL DEFAULT '{}'");
            db.execSQL("ALTER TABLE photos ADD COLUMN serverConfirmedAt INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE tasks ADD COLUMN gpsOverride INTEGER NOT NULL DEFAULT 0");
            // Nullable, so existing tasks get NULL here while gpsOverride gets 0.
            db.execSQL("ALTER TABLE tasks ADD COLUMN gpsOverridePermit TEXT");
        }
    };

    // Double-checked locking: the unlocked check skips the lock once the instance exists. The
    // second check inside the lock stops two threads that both saw null from building two
    // databases on the same file.
    public static AppDatabase get(Context context) {
        if (INSTANCE == null) {
            synchronized (AppDatabase.class) {
                if (INSTANCE == null) {
                    // The application context keeps the singleton from holding on to the caller's
                    // Activity or Service. Room picks a migration chain by the start and end
                    // versions; for example, a device at version 9 runs 9→10, then 10→11, then
                    // 11→12.
                    INSTANCE = Room.databaseBuilder(
                            context.getApplicationContext(),
                            AppDatabase.class,
                            "merch_offline.db"
                    )
                            .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9, MIGRATION_9_10, MIGRATION_10_11, MIGRATION_11_12)
                            .build();
                }
            }
        }
        // build does not open the file. The first DAO call opens it and runs any pending
        // migrations, so a migration failure shows up there rather than here.
        return INSTANCE;
    }

}
