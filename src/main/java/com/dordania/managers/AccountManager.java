/*
 * Keeps the signed-in user in memory as mUser and in the local account table. Loads, avatar
 * updates and table wipes are queued on DBOperateManager as operator objects, and their listeners
 * act when the work completes.
 */
package com.dordania.managers;

import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.dordania.DordaNiaApplication;
import com.dordania.database.models.MAccount;
import com.dordania.database.operates.DBOperateManager;
import com.dordania.database.operates.DeleteAllTables;
import com.dordania.database.operates.QueryOperator;
import com.dordania.database.operates.UpdateOperator;
import com.dordania.database.tables.AccountTable;
import com.dordania.models.DUser;
import com.dordania.proto.UserProtos;

import java.util.List;

public class  AccountManager extends BaseManager {
	/**
	 * Starts as an empty DUser, so readers see a non-null user before any load; recycle sets it to
	 * null.
	 */
	public DUser mUser = new DUser();
	DordaNiaApplication app;
	public AccountManager(DordaNiaApplication app) {
		this.app = app;
	}

	/**
	 * Writes the account row first, then rebuilds mUser from the same MAccount so that memory
	 * matches what was written.
	 */
	public void saveAccount(UserProtos.UserBase userBase) {
		final MAccount account = new MAccount(userBase);
		account.toDB();
		mUser = account.toDUser();
	}

	public void getAccount() {
		QueryOperator query = new QueryOperator(AccountTable.class, null);

		query.setQueryListener(new QueryOperator.IQueryCallback<MAccount>() {
			@Override
			public void queryCallback(List<MAccount> queryDataList) {
				// With no rows, mUser is left as it was; with several rows, only the first is
				// used.
				if (queryDataList == null || queryDataList.isEmpty()) {
					return;
				}
				MAccount account = queryDataList.get(0);
				mUser =account.toDUser();
			}
		});

		DBOperateManager.getInstance().addOperator(query);
	}

	public void updateAccountInfoForAvatar(String avatar) {
		if(TextUtils.isEmpty(avatar)){
			return;
		}

		ContentValues cv = new ContentValues();
		cv.put("avatar_url",avatar);


		// Changes only the avatar_url of rows whose user_id equals app.getUserId_2(); mUser keeps
		// its old avatar.
		UpdateOperator updateOperator = new UpdateOperator(AccountTable.class,cv,"user_id = ?","" + app.getUserId_2());

		DBOperateManager.getInstance().addOperator(updateOperator);

	}

	/**
	 * Wipes all tables, then logs the app out and announces it with a local broadcast, in that
	 * order, inside the completion listener.
	 */
	public void logoutAccount(){
		DeleteAllTables allTables = new DeleteAllTables();
		allTables.setListener(new DeleteAllTables.IExecuteComplete() {
			@Override
			public void onComplete() {
				app.logoutAccount();
				// 发送广播
				Intent intent=new Intent();
				intent.setAction("local_broadcast_logoutAccount");
				LocalBroadcastManager.getInstance(app.getApplicationContext()).sendBroadcast(intent);
			}
		});
		DBOperateManager.getInstance().addOperator(allTables);
	}

	/**
	 * Performs the same wipe and app logout as logoutAccount but sends no local broadcast, so
	 * receivers of the logout action are not told.
	 */
	public void disableAccount(){
		DeleteAllTables allTables = new DeleteAllTables();
		allTables.setListener(new DeleteAllTables.IExecuteComplete() {
			@Override
			public void onComplete() {
				app.logoutAccount();
			}
		});

		DBOperateManager.getInstance().addOperator(allTables);
	}

	@Override
	public void recycle() {
		mUser = null;
	}
}
