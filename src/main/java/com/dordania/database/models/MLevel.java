/*
 * Converts a level between its LevelTable row and the server proto, and queues its row write on
 * DBOperateManager keyed by level_id.
 */
package com.dordania.database.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.dordania.database.operates.DBOperateManager;
import com.dordania.database.operates.UpdateModelData;
import com.dordania.database.tables.LevelTable;
import com.dordania.proto.UserProtos;

/**
 * Row model for LevelTable: a level id and its name.
 */
public class MLevel implements IModel {

	public int levelId = 0;
	public String levelName = "";

	/**
	 * Columns are looked up by name, so the column order of the table does not matter here.
	 */
	public MLevel(Cursor cursor) {
		this.levelId = cursor.getInt(cursor.getColumnIndex("level_id"));
		this.levelName = cursor.getString(cursor.getColumnIndex("level_name"));
	}

	public MLevel(UserProtos.Level level) {
		this.levelId = level.getLevelId();
		this.levelName = level.getLevelName();
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("level_id", levelId);
		values.put("level_name", levelName);
		return values;
	}

	@Override
	public void toDB() {
		// The id is turned into a string with + "" to serve as the key value; the write itself
		// runs later on the database queue.
		DBOperateManager.getInstance().addOperator(
				new UpdateModelData(LevelTable.class, "level_id", levelId + "", toContentValues()));
	}
}
