/*
 * Converts an official account between its OfficialTable row, the server proto and DOfficial, and
 * queues its row write on DBOperateManager. All three forms carry the same five fields. The column
 * names written by toContentValues are the ones the cursor constructor reads, so a stored row
 * reads back unchanged.
 */
package com.dordania.database.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.dordania.database.operates.DBOperateManager;
import com.dordania.database.operates.UpdateModelData;
import com.dordania.database.tables.OfficialTable;
import com.dordania.models.DOfficial;
import com.dordania.proto.OfficialProtos;

/**
 * Row model for OfficialTable, one official account.
 */
public class MOfficial implements IModel {

	public long officialId = 0;
	public String officialName = "";
	public String avatar = "";
	public String officialDesc = "";
	public String functionDesc = "";

	public MOfficial(Cursor cursor) {
		this.officialId = cursor.getLong(cursor.getColumnIndex("official_id"));
		this.officialName = cursor.getString(cursor.getColumnIndex("official_name"));
		this.avatar = cursor.getString(cursor.getColumnIndex("avatar"));
		this.officialDesc = cursor.getString(cursor.getColumnIndex("official_desc"));
		this.functionDesc = cursor.getString(cursor.getColumnIndex("function_desc"));
	}

	public MOfficial(OfficialProtos.Official official) {
		this.officialId = official.getOfficialId();
		this.officialName = official.getOfficialName();
		this.avatar = official.getAvatar();
		this.officialDesc = official.getOfficialDesc();
		this.functionDesc = official.getFunctionDesc();
	}

	/**
	 * Copies each field one by one; the strings are shared with this model, which is harmless
	 * since Java strings cannot change.
	 */
	public DOfficial toDOfficial() {
		DOfficial official = new DOfficial();
		official.officialId = officialId;
		official.officialName = officialName;
		official.avatar = avatar;
		official.officialDesc = officialDesc;
		official.functionDesc = functionDesc;
		return official;
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("official_id", officialId);
		values.put("official_name", officialName);
		values.put("avatar", avatar);
		values.put("official_desc", officialDesc);
		values.put("function_desc", functionDesc);
		return values;
	}

	@Override
	public void toDB() {
		// Keyed by official_id, so writing the same account again targets its existing row; the
		// write runs later on the database queue, not before toDB returns.
		DBOperateManager.getInstance().addOperator(
				new UpdateModelData(OfficialTable.class, "official_id", officialId + "", toContentValues()));
	}
}
