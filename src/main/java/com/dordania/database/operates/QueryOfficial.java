/*
 * Fetches official accounts by id and delivers them as display models to a listener. Either
 * constructor fixes the id list. execute then runs one IN query over the official table, converts
 * each row, closes the cursor and calls the callback set through setQueryListener, which must be
 * registered beforehand.
 */
package com.dordania.database.operates;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dordania.DordaNiaApplication;
import com.dordania.database.models.MOfficial;
import com.dordania.database.tables.OfficialTable;
import com.dordania.models.DOfficial;

import java.util.ArrayList;
import java.util.List;

public class QueryOfficial implements IQueryOperator {

    public interface IQueryCallback<T> {
        public void queryCallback(List<T> organizationList);
    }

    public IQueryCallback mCallback;
    private List<DOfficial> mResultList = new ArrayList<DOfficial>();
    private List<Long> officialIdList;

    public QueryOfficial(long officialId) {
        officialIdList = new ArrayList<Long>();
        officialIdList.add(officialId);
    }

    /**
     * The caller's list is kept by reference, so changes made to it before execute alter which ids
     * are queried.
     */
    public QueryOfficial(List<Long> officialIds) {
        officialIdList = officialIds;
    }

    @Override
    public void execute() throws DBOperatorException {
        SQLiteDatabase database = DordaNiaApplication.getSelf().getSQLiteHelper().getReadableDatabase();
        // TextUtils.join turns ids [3, 8] into "3,8", giving official_id IN (3,8); the ids go into
        // the SQL text instead of being bound as arguments.
        String officialSql = "SELECT * FROM " + OfficialTable.class.getSimpleName() + " WHERE " + "official_id" + " IN (" + TextUtils.join(",", officialIdList) + ");";
        Cursor officeCursor = database.rawQuery(officialSql, null);
        if (officeCursor != null && officeCursor.moveToFirst()) {
            do {
                MOfficial mOfficial = new MOfficial(officeCursor);
                mResultList.add(mOfficial.toDOfficial());
            } while (officeCursor.moveToNext());
        }
        if (officeCursor != null) {
            officeCursor.close();
        }
        // Without a registered listener the results stay only in mResultList.
        if (mCallback != null) {
            mCallback.queryCallback(mResultList);
        }
    }

    public void setQueryListener(IQueryCallback<DOfficial> callback) {
        this.mCallback = callback;
    }
}
