/*
 * Converts a position between its PositionTable row and the server proto, and queues its row write
 * on DBOperateManager keyed by position_id.
 */
package com.dordania.database.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.dordania.database.operates.DBOperateManager;
import com.dordania.database.operates.UpdateModelData;
import com.dordania.database.tables.PositionTable;
import com.dordania.proto.UserProtos;

/**
 * Row model for PositionTable: a position id and its name.
 */
public class MPosition implements IModel {

	public int positionId = 0;
	public String positionName = "";

	/**
	 * Reads position_id and position_name by column name, the same names toContentValues writes.
	 */
	public MPosition(Cursor cursor) {
		this.positionId = cursor.getInt(cursor.getColumnIndex("position_id"));
		this.positionName = cursor.getString(cursor.getColumnIndex("position_name"));
	}

	public MPosition(UserProtos.Position position) {
		this.positionId = position.getPositionId();
		this.positionName = position.getPositionName();
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("position_id", positionId);
		values.put("position_name", positionName);
		return values;
	}

	@Override
	public void toDB() {
		// Only queues the write; it reaches the table later, when the database queue runs it.
		DBOperateManager.getInstance().addOperator(
				new UpdateModelData(PositionTable.class, "position_id", positionId + "", toContentValues()));
	}
}
