/*
 * Loads one page of a group chat's history and resolves the users that card messages point to. The
 * constructor builds the WHERE clause and its arguments from the group id and an optional sequence
 * bound. execute reads up to ten rows newest first and converts them to display messages. It then
 * fetches the referenced users with one IN query, attaches them, and hands the list to the
 * callback set through setQueryListener. That listener must be set before execute runs, because
 * the callback is only invoked at its end.
 */
package com.dordania.database.operates;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dordania.DordaNiaApplication;
import com.dordania.database.models.MGroupChatMsg;
import com.dordania.database.models.MUser;
import com.dordania.database.tables.GroupChatMsgTable;
import com.dordania.models.DChatMsg;
import com.dordania.utils.WZLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class QueryGroupMessageList implements IDBOperator {

	public interface IQueryCallback {
		public void queryCallback(List<DChatMsg> chatMsgList);
	}

	/**
	 * Result list handed to the callback; execute appends to it, so running the same instance
	 * twice accumulates duplicates.
	 */
	private List<DChatMsg> mDatas;
	private String tableName = GroupChatMsgTable.class.getSimpleName();
	private StringBuilder select;
	private String[] selectArgs;
	public IQueryCallback mCallback;

	public QueryGroupMessageList(long gorupId, long beforeMsgSeq) {
		mDatas = new ArrayList<DChatMsg>();
		select = new StringBuilder();
		select.append("group_chat_id");
		select.append("=?");
		// A positive beforeMsgSeq pages backwards: for group 7 and bound 120 the clause becomes
		// group_chat_id=? and msg_seq< ? with args {"7","120"}; zero or less loads the latest
		// page.
		if (beforeMsgSeq > 0) {
			select.append(" and ");
			select.append("msg_seq");
			select.append("< ? ");
			selectArgs = new String[2];
			selectArgs[0] = "" + gorupId;
			selectArgs[1] = "" + beforeMsgSeq;
		} else {
			selectArgs = new String[1];
			selectArgs[0] = "" + gorupId;
		}
	}

	@Override
	public void execute() {
		Cursor cursor = null;
		try {
			List<MGroupChatMsg> resultList = new ArrayList<MGroupChatMsg>();
			SQLiteDatabase db = DordaNiaApplication.getSelf().getSQLiteHelper().getReadableDatabase();
			// Descending msg_seq with a limit of "10" returns the ten most recent messages below
			// the bound, newest first.
			cursor = db.query(
					tableName, 
					null, 
					select.toString(), 
					selectArgs, 
					null, null,
					"msg_seq" + " DESC ",
					"10");
			if (cursor != null && cursor.moveToFirst()) {
				do {
					MGroupChatMsg msg = new MGroupChatMsg(cursor);
					// a message still in the sending state is shown as failed
					if(msg.msgState == -1){
						msg.msgState = 1;
					}
					resultList.add(msg);
				} while (cursor.moveToNext());
				cursor.close();
			}
			List<Long> refCardIds = new ArrayList<Long>();
			for(MGroupChatMsg msg : resultList){
				// Type 2 messages carry a user card id; gathering them here lets every referenced
				// user be fetched in a single query rather than one per message.
				if(msg.msgType == 2){
					refCardIds.add(msg.msgCardId);
				}
				mDatas.add(msg.toDChatMsg());
			}
			int refCardSize = refCardIds.size();
			if(refCardSize > 0){
				StringBuilder sb = new StringBuilder("UserTable");
				sb.insert(0, "SELECT * FROM ");
				sb.append(" WHERE ");
				sb.append("user_id");
				sb.append(" in (");
				// Joins the ids with commas, e.g. [4, 9] gives "in (4,9)"; the check skips the
				// comma after the last id.
				for(int i = 0; i < refCardSize; i++){
					sb.append(refCardIds.get(i));
					if(i+1 < refCardSize)
						sb.append(",");
				}
				sb.append(")");
				cursor = db.rawQuery(sb.toString(), null);
				HashMap<Long, MUser> refUserMap = new HashMap<Long, MUser>();
				if(cursor != null && cursor.moveToFirst()){
					do{
						MUser user = new MUser(cursor);
						WZLog.d("query","user name" + user.userName);
						refUserMap.put(user.userId, user);
					}while(cursor.moveToNext());
				}
				// Messages whose card id has no matching user row keep msgCard unset.
				for(DChatMsg msg : mDatas){
					long msgCardId = msg.msgCardId;
					if(refUserMap.get(msgCardId) != null)
						msg.msgCard = refUserMap.get(msgCardId).toDUser();
				}
			}
		} catch (Exception e) {
			// Any failure is printed and swallowed, so the callback still receives whatever
			// messages were added before it.
			e.printStackTrace();
		}finally{
			if(cursor != null)
				cursor.close();
		}
		if(mCallback != null){
			mCallback.queryCallback(mDatas);
		}
	}

	public void setQueryListener(IQueryCallback callback) {
		this.mCallback = callback;
	}
}
