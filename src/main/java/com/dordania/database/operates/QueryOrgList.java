/*
 * Lists the direct children of one team in the organization tree. execute first reads users whose
 * parent_team_id matches and wraps each as a node holding a user. It then reads teams with the
 * same parent and wraps each as a node holding a team. Users therefore come before teams in the
 * list passed to the callback set through setQueryListener.
 */
package com.dordania.database.operates;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dordania.DordaNiaApplication;
import com.dordania.database.models.MTeam;
import com.dordania.database.models.MUser;
import com.dordania.models.DOrganization;

import java.util.ArrayList;
import java.util.List;

public class QueryOrgList implements IQueryOperator {

    public interface IQueryCallback<T> {
        public void queryCallback(List<T> organizationList);
    }

    public IQueryCallback mCallback;
    /**
     * Entries built here set user for member rows and team for sub-team rows.
     */
    private List<DOrganization> mResultData;
    private long mParentTeamId;

    public QueryOrgList(long parentTeamId){
        this.mParentTeamId = parentTeamId;
        mResultData = new ArrayList<DOrganization>();
    }

    @Override
    public void execute() {
        SQLiteDatabase database = DordaNiaApplication.getSelf().getSQLiteHelper().getReadableDatabase();
        String userSql = "SELECT * FROM UserTable WHERE parent_team_id=?";

        // The parent id is bound as a string argument, e.g. 12 becomes "12".
        Cursor userCursor = database.rawQuery(userSql, new String[]{mParentTeamId + ""});

        if (userCursor != null && userCursor.moveToFirst()) {
            do {
                MUser user = new MUser(userCursor);
                DOrganization node = new DOrganization();
                node.user = user.toDUser();
                mResultData.add(node);
            } while (userCursor.moveToNext());
        }
        if (userCursor != null) {
            userCursor.close();
        }

        // Same parent id against the team table, so child teams are appended after all member
        // users.
        String teamSql = "SELECT * FROM TeamTable WHERE parent_team_id =?";
        Cursor teamCursor = database.rawQuery(teamSql, new String[]{mParentTeamId + ""});
        if (teamCursor != null && teamCursor.moveToFirst()) {
            do {
                MTeam team = new MTeam(teamCursor);
                DOrganization node = new DOrganization();
                node.team = team.toDTeam();
                mResultData.add(node);
            } while (teamCursor.moveToNext());
        }
        teamCursor.close();
        // The callback is only invoked after both queries have run.
        if (mCallback != null) {
            mCallback.queryCallback(mResultData);
        }
    }

    public void setQueryListener(IQueryCallback<DOrganization> callback) {
        this.mCallback = callback;
    }
}
