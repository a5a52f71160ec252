/*
 * Loads a page of one-to-one chat history with a given user and attaches the users shared as
 * cards. The constructor prepares a target_user_id filter with an optional msg_seq upper bound.
 * execute fetches up to ten rows newest first, converts them and gathers the card ids of type 2
 * messages. It resolves those ids with one IN query on the user table, sets each matching card,
 * and reports the list to the callback registered via setQueryListener.
 */
package com.dordania.database.operates;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dordania.DordaNiaApplication;
import com.dordania.database.models.MP2PChatMsg;
import com.dordania.database.models.MUser;
import com.dordania.database.tables.P2PChatMsgTable;
import com.dordania.models.DChatMsg;
import com.dordania.utils.WZLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class QueryP2PMessageList implements IDBOperator {

	public interface IQueryCallback {
		public void queryCallback(List<DChatMsg> chatMsgList);
	}

	/**
	 * Display messages handed to the callback; they accumulate across repeated execute calls.
	 */
	private List<DChatMsg> mDatas;
	private String tableName = P2PChatMsgTable.class.getSimpleName();
	private StringBuilder select;
	private String[] selectArgs;
	public IQueryCallback mCallback;

	public QueryP2PMessageList(long targetId, long beforeMsgSeq) {
		mDatas = new ArrayList<DChatMsg>();
		select = new StringBuilder();
		select.append("target_user_id");
		select.append("=?");
		// For target 42 with beforeMsgSeq 88 the clause is target_user_id=? and msg_seq< ? with
		// args {"42","88"}; without a positive bound only the target filter applies.
		if (beforeMsgSeq > 0) {
			select.append(" and ");
			select.append("msg_seq");
			select.append("< ? ");
			selectArgs = new String[2];
			selectArgs[0] = "" + targetId;
			selectArgs[1] = "" + beforeMsgSeq;
		} else {
			selectArgs = new String[1];
			selectArgs[0] = "" + targetId;
		}
	}

	@Override
	public void execute() {
		Cursor cursor = null;
		try {
			// Row models are held until every row is read, then converted in the loop below while
			// card ids are gathered.
			List<MP2PChatMsg> resultList = new ArrayList<MP2PChatMsg>();
			SQLiteDatabase db = DordaNiaApplication.getSelf().getSQLiteHelper().getReadableDatabase();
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
					MP2PChatMsg msg = new MP2PChatMsg(cursor);
					// a message still in the sending state is shown as failed
					if(msg.msgState == -1){
						msg.msgState = 1;
					}
					resultList.add(msg);
				} while (cursor.moveToNext());
				cursor.close();
			}
			List<Long> refCardIds = new ArrayList<Long>();
			for(MP2PChatMsg msg : resultList){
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
				// For card ids [5, 6, 7] this builds "user_id in (5,6,7)".
				for(int i = 0; i < refCardSize; i++){
					sb.append(refCardIds.get(i));
					if(i+1 < refCardSize)
						sb.append(",");
				}
				sb.append(")");
				// The cursor variable is reused, so the finally block closes this second cursor.
				cursor = db.rawQuery(sb.toString(), null);
				HashMap<Long, MUser> refUserMap = new HashMap<Long, MUser>();
				if(cursor != null && cursor.moveToFirst()){
					do{
						MUser user = new MUser(cursor);
						WZLog.d("query","user name" + user.userName);
						refUserMap.put(user.userId, user);
					}while(cursor.moveToNext());
				}
				// Cards are matched through the map by id; a message whose user was not found
				// keeps no card.
				for(DChatMsg msg : mDatas){
					long msgCardId = msg.msgCardId;
					if(refUserMap.get(msgCardId) != null)
						msg.msgCard = refUserMap.get(msgCardId).toDUser();
				}
			}
		} catch (Exception e) {
			// Errors are printed and swallowed, so the callback still runs with the messages
			// gathered before the failure.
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
