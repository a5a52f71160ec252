/*
 * Loads one page of an official account's message history. The constructor builds a filter on
 * official_id and adds a msg_seq upper bound when one is given. execute reads at most five rows
 * newest first, converts each to a display message and passes the list to the callback registered
 * through setQueryListener. No card or user lookup is done here.
 */
package com.dordania.database.operates;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dordania.DordaNiaApplication;
import com.dordania.database.models.MOfficialMsg;
import com.dordania.database.tables.OfficialMsgTable;
import com.dordania.models.DChatMsg;

import java.util.ArrayList;
import java.util.List;

public class QueryOfficialMessageList implements IDBOperator {

    public interface IQueryCallback {
        public void queryCallback(List<DChatMsg> chatMsgList);
    }

    private String tableName = OfficialMsgTable.class.getSimpleName();
    private StringBuilder select;
    private String[] selectArgs;
    /**
     * Filled by execute and handed to the callback; a second execute on the same instance appends
     * to it.
     */
    private List<DChatMsg> resultList;

    public IQueryCallback mCallback;
    public QueryOfficialMessageList(long otherId, long beforeMsgSeq){
        resultList = new ArrayList<DChatMsg>();
        select = new StringBuilder();
        select.append("official_id");
        select.append("=?");
        // For official 5 and beforeMsgSeq 300 the clause is official_id=? and msg_seq< ? with args
        // {"5","300"}; zero or less drops the bound and returns the newest page.
        if(beforeMsgSeq > 0){
            select.append(" and ");
            select.append("msg_seq");
            select.append("< ? ");
            selectArgs = new String[2];
            selectArgs[0] = "" + otherId;
            selectArgs[1] = "" + beforeMsgSeq ;
        }else{
            selectArgs = new String[1];
            selectArgs[0] = "" + otherId;
        }
    }


    @Override
    public void execute() {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = DordaNiaApplication.getSelf().getSQLiteHelper().getReadableDatabase();
            // Page size here is "5", sorted by descending msg_seq.
            cursor = db.query(
                    tableName, 
                    null, 
                    select.toString(), 
                    selectArgs, 
                    null, null,
                    "msg_seq" + " DESC ",
                    "5");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    MOfficialMsg msg = new MOfficialMsg(cursor);
                    // a message still in the sending state is shown as failed
                    if(msg.msgState == -1){
                        msg.msgState = 1;
                    }
                    resultList.add(msg.toDChatMsg());
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // Errors are printed and swallowed; the callback still fires with the rows converted
            // so far, possibly none.
            e.printStackTrace();
        }finally{
            if(cursor != null)
                cursor.close();
        }
        if(mCallback != null){
            mCallback.queryCallback(resultList);
        }
    }

    public void setQueryListener(IQueryCallback callback){
        this.mCallback = callback;
    }

}
