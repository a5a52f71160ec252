/*
 * Looks up group chat rows whose group_id is in a given list and delivers them as DGroupChat
 * objects to the callback. The ids are joined into a comma-separated IN clause, each row is built
 * into an MGroupChat and converted, and a row whose protobuf data cannot be parsed is skipped with
 * its stack trace printed while the rest are still returned.
 */
package com.dordania.database.operates;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.protobuf.InvalidProtocolBufferException;
import com.dordania.DordaNiaApplication;
import com.dordania.database.models.MGroupChat;
import com.dordania.database.tables.GroupChatTable;
import com.dordania.models.DGroupChat;
import com.dordania.utils.WZLog;

import java.util.ArrayList;
import java.util.List;

public class QueryGroupChat implements IQueryOperator {
    public IQueryCallback mCallback;
    /**
     * Created once in the constructor and appended to on each execute, so a reused instance also
     * returns rows from earlier runs.
     */
    private List<DGroupChat> mResult;
    private List<Long> mGroupIdList;

    public QueryGroupChat(List<Long> groupIdList){
        mResult = new ArrayList<DGroupChat>();
        this.mGroupIdList = groupIdList;
    }

    @Override
    public void execute() {
        SQLiteDatabase sqLiteDatabase = DordaNiaApplication.getSelf().getSQLiteHelper().getReadableDatabase();
        StringBuilder sqlStatement = new StringBuilder();
        sqlStatement.append("SELECT * FROM ");
        sqlStatement.append(GroupChatTable.class.getSimpleName());
        sqlStatement.append(" WHERE ");
        sqlStatement.append("group_id");
        sqlStatement.append(" in (");
        // The Long ids are joined as plain numbers, so 12 and 40 become "in (12,40 )".
        sqlStatement.append(TextUtils.join(",", mGroupIdList));
        sqlStatement.append(" )");
        sqlStatement.append(";");
        WZLog.d("QueryGroupChat", sqlStatement.toString());
        Cursor cursor = sqLiteDatabase.rawQuery(sqlStatement.toString(), null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
				try {
					MGroupChat model = new MGroupChat(cursor);
					mResult.add(model.toDGroupChat());
				} catch (InvalidProtocolBufferException e) {
					e.printStackTrace();
				}
			} while (cursor.moveToNext());
		}
        cursor.close();
        if (mCallback != null) {
            mCallback.queryCallback(mResult);
        }
    }

    public void setQueryListener(IQueryCallback<DGroupChat> listener) {
        mCallback = listener;
    }

    public interface IQueryCallback<T> {
        void queryCallback(List<T> list);
    }


}
