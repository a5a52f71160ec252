/*
 * Runs a generic query on one table and turns each row into a model picked by the table's class
 * name. The constructor stores the table name, WHERE clause and arguments. execute opens a
 * transaction, reads up to 200 rows through the query overloads and hands each row to parser. It
 * then passes the collected models to the callback set via setQueryListener. The model type is
 * chosen only by string comparison on the table's simple name.
 */
package com.dordania.database.operates;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dordania.DordaNiaApplication;
import com.dordania.database.models.IModel;
import com.dordania.database.models.MAccount;
import com.dordania.database.models.MConversation;
import com.dordania.database.models.MLevel;
import com.dordania.database.models.MMarkUser;
import com.dordania.database.models.MOfficial;
import com.dordania.database.models.MP2PChatMsg;
import com.dordania.database.models.MTeam;
import com.dordania.database.models.MUser;
import com.dordania.database.tables.BaseTable;
import com.dordania.database.tables.MarkUserTable;
import com.dordania.database.tables.P2PChatMsgTable;
import com.dordania.utils.WZLog;

import java.util.ArrayList;
import java.util.List;

public class QueryOperator implements IDBOperator {

	public interface IQueryCallback<T extends IModel> {
		public void queryCallback(List<T> modelList);
	}

	String table;
	String selection;
	String[] selectionArgs;
	public IQueryCallback mCallback;

	/**
	 * Only the table class's simple name is kept, and it must match one of the names parser
	 * checks.
	 */
	public QueryOperator(Class<? extends BaseTable> tableClass ,String where, String...args) {
		this.table = tableClass.getSimpleName();
		this.selection = where;
		this.selectionArgs = args;
	}

	/**
	 * Models collected by parser; execute appends here, so repeated runs accumulate results.
	 */
	List<IModel> queryDataList = new ArrayList<IModel>();

	@Override
	public void execute() {
		WZLog.d("begin QueryOperator");
		SQLiteDatabase db = DordaNiaApplication.getSelf().getSQLiteHelper().getReadableDatabase();
		// endTransaction in finally closes the transaction either way, while
		// setTransactionSuccessful is reached only when the read loop ends without an exception.
		db.beginTransaction();
		Cursor mCursor = null;

		try {
			mCursor = this.query(db, table, selection, selectionArgs);
			if (mCursor != null && mCursor.moveToFirst()) {
				do {
					parser(mCursor);
				} while (mCursor.moveToNext());
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mCursor != null) {
				mCursor.close();
			}
			db.endTransaction();
		}
		if (mCallback != null) {
			mCallback.queryCallback(queryDataList);
		}
	}

	private void parser(Cursor cursor) {
		if (cursor == null)
			return;
		IModel developIssue = null;
		// AccountTable rows go through a static factory; each other branch uses a Cursor
		// constructor.
		if (table.equals("AccountTable")) {
			developIssue = MAccount.parserToModel(cursor);
		}
		else if (table.equals("LevelTable")) {
			developIssue = new MLevel(cursor);
		}
		else if (table.equals("UserTable")) {
			developIssue = new MUser(cursor);
		}
		else if(table.equals("TeamTable")){
			developIssue = new MTeam(cursor);
		}
		else if(table.equals("ConversationTable")){
			developIssue = new MConversation(cursor);
		}
		else if(P2PChatMsgTable.class.getSimpleName().equals(table)){
			developIssue = new MP2PChatMsg(cursor);
		}
		else if(MarkUserTable.class.getSimpleName().equals(table)){
			developIssue = new MMarkUser(cursor);
		}
		else if(table.equals("OfficialTable")){
			developIssue = new MOfficial(cursor);
		}
		// A table name matching none of the branches leaves developIssue null, and that null is
		// still added to the list.
		queryDataList.add(developIssue);
	}

	protected final Cursor query(SQLiteDatabase db, Class<?> table, String selection, String[] selectionArgs) {
		return query(db, table.getSimpleName(), selection, selectionArgs);
	}

	protected final Cursor query(SQLiteDatabase db, String table, String selection, String[] selectionArgs) {
		// Shorthand overload: all columns, no grouping or ordering, and a cap of "200" rows.
		return query(db, table, null, selection, selectionArgs, null, null, null, "200");
	}

	protected final Cursor query(SQLiteDatabase db, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having,
								 String orderBy, String limit) {
		return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}

	public void setQueryListener(IQueryCallback callback) {
		this.mCallback = callback;
	}
}
