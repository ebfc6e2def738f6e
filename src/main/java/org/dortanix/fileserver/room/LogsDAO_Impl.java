/*
 * Stores and reads log entries (id, date, action) in the Logs table through Room. The constructor
 * builds an insertion adapter bound to the given RoomDatabase. insert runs that adapter inside a
 * transaction on Room's coroutine executor and resumes the supplied continuation. getAllLogs
 * queries the same database synchronously and maps each row to a Logs object, highest id first.
 */
package org.dortanix.fileserver.room;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class LogsDAO_Impl implements LogsDAO {
    private final RoomDatabase __db;
    private final EntityInsertionAdapter<Logs> __insertionAdapterOfLogs;

    public LogsDAO_Impl(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfLogs = new EntityInsertionAdapter<Logs>(__db) {
            @Override
            protected String createQuery() {
                // nullif(?, 0) binds NULL instead of an id of 0, so new Logs(0, ...) leaves the id
                // to the table's default, while OR ABORT makes a constraint conflict fail the
                // statement.
                return "INSERT OR ABORT INTO `Logs` (`id`,`date`,`action`) VALUES (nullif(?, 0),?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement statement, Logs entity) {
                statement.bindLong(1, entity.getId());
                statement.bindString(2, entity.getDate());
                statement.bindString(3, entity.getAction());
            }
        };
    }

    @Override
    public Object insert(final Logs logs, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // The transaction is marked successful only after the insert returns, so an
                // exception skips setTransactionSuccessful and endTransaction in the finally block
                // rolls the insert back.
                LogsDAO_Impl.this.__db.beginTransaction();
                try {
                    LogsDAO_Impl.this.__insertionAdapterOfLogs.insert(logs);
                    LogsDAO_Impl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    LogsDAO_Impl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public List<Logs> getAllLogs() {
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Logs ORDER BY id DESC", 0);
        this.__db.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
            int _cursorIndexOfAction = CursorUtil.getColumnIndexOrThrow(_cursor, "action");
            // The list is presized to the row count, so an empty table yields an empty list, not
            // null.
            List<Logs> _result = new ArrayList<>(_cursor.getCount());
            while (true) {
                if (!_cursor.moveToNext()) {
                    break;
                }
                long _tmpId = _cursor.getLong(_cursorIndexOfId);
                String _tmpDate = _cursor.getString(_cursorIndexOfDate);
                String _tmpAction = _cursor.getString(_cursorIndexOfAction);
                Logs _item = new Logs(_tmpId, _tmpDate, _tmpAction);
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor and the pooled statement are freed even when a column lookup throws.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * No type converters are needed, so this is always an empty list.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
