package com.dordania.database.tablesUtils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dordania.database.tables.Column;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Builds a CREATE TABLE statement from a table interface: the table is named after the interface
 * and each constant carrying {@link Column} gives a column; unannotated constants are skipped.
 */
public class SqlBuilder {

	public static String createTable(Class<?> tableClass) {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
		sql.append(tableClass.getSimpleName()).append(" (");
		List<String> primaryKeys = new ArrayList<String>();
		boolean first = true;
		for (Field field : tableClass.getFields()) {
			Column column = field.getAnnotation(Column.class);
			if (column == null) {
				continue;
			}
			String name;
			try {
				name = (String) field.get(null);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
			if (!first) {
				sql.append(", ");
			}
			first = false;
			sql.append(name).append(' ').append(column.type().name());
			if (column.notnull()) {
				sql.append(" NOT NULL");
			}
			if (column.unique()) {
				sql.append(" UNIQUE");
			}
			if (column.isPrimaryKey()) {
				primaryKeys.add(name);
			}
		}
		if (!primaryKeys.isEmpty()) {
			sql.append(", PRIMARY KEY (").append(TextUtils.join(", ", primaryKeys)).append(')');
		}
		return sql.append(')').toString();
	}

	/**
	 * Reads the rows of a table whose column is one of the values, bound as parameters.
	 */
	public static Cursor queryIn(SQLiteDatabase db, String table, String column, Collection<?> values) {
		String[] args = new String[values.size()];
		int i = 0;
		for (Object value : values) {
			args[i++] = String.valueOf(value);
		}
		String where = column + " IN (" + TextUtils.join(",", Collections.nCopies(args.length, "?")) + ")";
		return db.query(table, null, where, args, null, null, null);
	}
}
