/*
 * Builds and checks the SQLite database behind AppDataBase, which holds one Logs table of id, date
 * and action. createOpenHelper gives Room a delegate that creates, drops, opens and validates that
 * schema. createInvalidationTracker lets observers of Logs hear about writes, and logsDao makes
 * the single DAO on first use. Room calls the overrides itself when the database is built and
 * opened; callers use logsDao and clearAllTables.
 */
package org.dortanix.fileserver.room;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Room's implementation of AppDataBase, written in the form that Room 2.6's compiler generates.
public final class AppDataBase_Impl extends AppDataBase {
    /**
     * volatile, so a DAO that one thread publishes in logsDao is seen fully built by threads that
     * read it outside the lock.
     */
    private volatile LogsDAO _logsDAO;

    @Override
    @NonNull
    protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
        // 1 is the schema version. A stored database at another version is migrated, or rebuilt
        // through dropAllTables and createAllTables when the builder allows destructive fallback.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `Logs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `date` TEXT NOT NULL, `action` TEXT NOT NULL)");
                // On each open, RoomOpenHelper reads the stored identity_hash back and refuses the
                // database if it matches neither of the hashes passed to it below.
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8d6c1f1a3b5e4c2d9f0a7b6e5d4c3b2a')");
            }

            @Override
            public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `Logs`");
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(@NonNull final SupportSQLiteDatabase db) {
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(@NonNull final SupportSQLiteDatabase db) {
                // mDatabase and the invalidation tracker are set before the callbacks run, so a
                // callback that writes here already goes through a tracked database.
                mDatabase = db;
                internalInitInvalidationTracker(db);
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onOpen(db);
                    }
                }
            }

            @Override
            public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
            }

            @Override
            @NonNull
            public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
                final HashMap<String, TableInfo.Column> _columnsLogs = new HashMap<String, TableInfo.Column>(3);
                // The fourth argument is the column's position in the primary key (1 for id, 0 for
                // columns outside it), and the third is NOT NULL. TableInfo.equals compares these
                // with what SQLite reports.
                _columnsLogs.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsLogs.put("date", new TableInfo.Column("date", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsLogs.put("action", new TableInfo.Column("action", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysLogs = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesLogs = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoLogs = new TableInfo("Logs", _columnsLogs, _foreignKeysLogs, _indicesLogs);
                final TableInfo _existingLogs = TableInfo.read(db, "Logs");
                // Any difference, such as a missing column, a changed type or a lost NOT NULL,
                // fails validation, and Room then throws with this message showing both table
                // shapes.
                if (!_infoLogs.equals(_existingLogs)) {
                    return new RoomOpenHelper.ValidationResult(false, "Logs(org.dortanix.fileserver.room.Logs).\n"
                            + " Expected:\n" + _infoLogs + "\n"
                            + " Found:\n" + _existingLogs);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "8d6c1f1a3b5e4c2d9f0a7b6e5d4c3b2a", "1a2b3c4d5e6f708192a3b4c5d6e7f809");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name).callback(_openCallback).build();
        return config.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    @NonNull
    protected InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // Only Logs is tracked, with no shadow tables and no views, so observed queries are run
        // again after writes to Logs.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Logs");
    }

    @Override
    public void clearAllTables() {
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `Logs`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // These steps sit in finally, so they run even after a failed delete: the WAL is
            // checkpointed into the main file, then VACUUM shrinks it. VACUUM is skipped inside an
            // outer transaction because SQLite refuses to run it there.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    @NonNull
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // Lists the converter classes LogsDAO_Impl needs, so that Room can check them against the
        // converters given to the builder.
        _typeConvertersMap.put(LogsDAO.class, LogsDAO_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    @NonNull
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
        return _autoMigrationSpecsSet;
    }

    @Override
    @NonNull
    public List<Migration> getAutoMigrations(@NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        final List<Migration> _autoMigrations = new ArrayList<Migration>();
        return _autoMigrations;
    }

    @Override
    public LogsDAO logsDao() {
        // The unlocked read is the fast path. The second check under the lock stops two threads
        // that both saw null from making two DAOs.
        if (_logsDAO != null) {
            return _logsDAO;
        } else {
            synchronized (this) {
                if (_logsDAO == null) {
                    _logsDAO = new LogsDAO_Impl(this);
                }
                return _logsDAO;
            }
        }
    }
}
