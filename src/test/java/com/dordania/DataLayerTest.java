/*
 * Checks that restarting the application with a stored logged-in session rebuilds its SQLite
 * helper for that user and that logging out empties the user's data. The test logs in, writes a
 * marker into the config preferences, reruns onCreate, then checks that the database has every
 * declared table and that the account object fills in later. It then listens for the local log-out
 * broadcast, calls logoutAccount and checks which stores were cleared and which were kept.
 */
package com.dordania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;

import com.dordania.database.tablesUtils.SqLiteHelper;

import org.junit.Test;

/** The Application's start with a stored user, the account through the operator queue, log-out. */
public class DataLayerTest extends AppTest {

	/**
	 * Returns the number in the first column of the first row, as a COUNT(*) query gives; the
	 * cursor is closed in finally even if reading fails.
	 */
	private static long count(SQLiteDatabase db, String sql) {
		Cursor c = db.rawQuery(sql, null);
		try {
			c.moveToFirst();
			return c.getLong(0);
		} finally {
			c.close();
		}
	}

	@Test
	public void storedUserOpensItsDatabaseAndLogoutClearsIt() {
		long uid = logIn("13800000007");
		// A marker in the config preferences, so the end of the test can tell that log-out leaves
		// this store alone.
		app.getConfigInfoSharedPre().edit().putString("kept", "yes").commit();
		// the process starts again with the stored session
		app.onCreate();
		SqLiteHelper helper = app.getSQLiteHelper();
		assertNotNull(helper);
		assertEquals(uid, app.getUserId_2());
		SQLiteDatabase db = helper.getReadableDatabase();
		for (Class<?> table : helper.getDBTables()) {
			// sqlite_master holds one row per table, so exactly 1 match for each declared class
			// proves the table exists under its simple name; that name is also the failure
			// message.
			assertEquals(table.getSimpleName(), 1, count(db,
					"SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = '" + table.getSimpleName() + "'"));
		}
		// Right after the restart the account holds an empty name; getAccount fills it in later,
		// hence the wait below.
		assertEquals("", app.getAccountManager().mUser.userName);
		app.getAccountManager().getAccount();
		waitFor("the stored account", () -> "孙磊".equals(app.getAccountManager().mUser.userName));

		// A one-element array, because the anonymous receiver cannot assign a captured local but
		// can set an element that the lambda below reads.
		final boolean[] loggedOut = {false};
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				loggedOut[0] = true;
			}
		}, new IntentFilter("local_broadcast_logoutAccount"));
		app.getAccountManager().logoutAccount();
		waitFor("the log-out broadcast", () -> loggedOut[0]);
		// The clearing is checked only once the broadcast has arrived.
		assertEquals(0, count(helper.getReadableDatabase(), "SELECT COUNT(*) FROM AccountTable"));
		assertTrue(app.getUserInfoSharedPre().getAll().isEmpty());
		assertTrue(app.getAppInfoSharedPre().getAll().isEmpty());
		assertEquals("yes", app.getConfigInfoSharedPre().getString("kept", ""));
		assertEquals(0, app.getUserId_2());
	}
}
