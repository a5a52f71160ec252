/*
 * Reads every board row and collects into a set the lastPostId of each board whose boardId is
 * positive, then hands the set to the callback.
 */
package com.dordania.database.operates;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dordania.DordaNiaApplication;
import com.dordania.database.models.MBoard;

import java.util.HashSet;

public class QueryCommunityLastPostId implements IQueryOperator {

    public IQueryCallback mCallback;
    /**
     * Kept as a field and not cleared, so running the same instance again adds to the earlier ids;
     * equal ids collapse into one entry.
     */
    private HashSet<Integer> lastPostIdHashSet = new HashSet<>();

    @Override
    public void execute() throws DBOperatorException {
        SQLiteDatabase readDB = DordaNiaApplication.getSelf().getSQLiteHelper()
                .getReadableDatabase();

        StringBuilder select = new StringBuilder("SELECT * FROM ");
        select.append("BoardTable ");

        Cursor cursor = readDB.rawQuery(select.toString(), null);
        MBoard board;
        int boardLastPostId;
        if (cursor != null && cursor.moveToFirst()) {
            do {
                board = new MBoard(cursor);
                // The positive check applies to board.boardId, while the value added is
                // board.lastPostId.
                boardLastPostId = board.boardId;
                if (boardLastPostId > 0) {
                    lastPostIdHashSet.add(board.lastPostId);
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        if (mCallback != null) {
            mCallback.queryCallback(lastPostIdHashSet);
        }
    }


    public void setQueryListener(IQueryCallback<Integer> listener) {
        mCallback = listener;
    }

    public interface IQueryCallback<T> {
        void queryCallback(HashSet<T> ids);
    }
}
