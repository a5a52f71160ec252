/*
 * Reads the root level of the organization tree. It loads every team row whose team_id is 0, wraps
 * each as a team node, and passes the list to the callback set through setQueryListener.
 */
package com.dordania.database.operates;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dordania.DordaNiaApplication;
import com.dordania.database.models.MTeam;
import com.dordania.models.DOrganization;

import java.util.ArrayList;
import java.util.List;

public class QueryRootOrgList implements IQueryOperator {
    public interface IQueryCallback<T> {
        public void queryCallback(List<T> organizationList);
    }

    public IQueryCallback mCallback;
    /**
     * execute appends to this list, so a second run on the same instance repeats the entries.
     */
    List<DOrganization> mResultData;

    public QueryRootOrgList() {
        mResultData = new ArrayList<DOrganization>();
    }

    @Override
    public void execute() {
        SQLiteDatabase database = DordaNiaApplication.getSelf().getSQLiteHelper().getReadableDatabase();
        // The filter is a fixed literal, so no arguments are bound.
        String teamSql = "SELECT * FROM TeamTable WHERE team_id = 0";
        Cursor teamCursor = database.rawQuery(teamSql, null);
        if (teamCursor != null && teamCursor.moveToFirst()) {
            do {
                MTeam team = new MTeam(teamCursor);
                DOrganization node = new DOrganization();
                node.team = team.toDTeam();
                mResultData.add(node);
            } while (teamCursor.moveToNext());
        }
        teamCursor.close();
        // Without a registered listener the built nodes are kept only in mResultData.
        if (mCallback != null) {
            mCallback.queryCallback(mResultData);
        }
    }

    public void setQueryListener(IQueryCallback<DOrganization> callback) {
        this.mCallback = callback;
    }
}
