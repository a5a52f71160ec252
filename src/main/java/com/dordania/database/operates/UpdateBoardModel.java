package com.dordania.database.operates;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dordania.DordaNiaApplication;
import com.dordania.database.models.MBoard;
import com.dordania.database.tables.BoardTable;

/**
 * Writes a board: updates the stored row, or inserts it. Neither value set holds last_post_id, so
 * the stored one is kept.
 */
public class UpdateBoardModel implements IDBOperator {

	private MBoard board;

	public UpdateBoardModel(MBoard board) {
		this.board = board;
	}

	@Override
	public void execute() throws DBOperatorException {
		String table = BoardTable.class.getSimpleName();
		try {
			SQLiteDatabase db = DordaNiaApplication.getSelf().getSQLiteHelper().getWritableDatabase();
			if (db.update(table, board.toContentValuesUpdate(), "board_id = ?",
					new String[] { String.valueOf(board.boardId) }) == 0) {
				db.insertOrThrow(table, null, board.toContentValues());
			}
		} catch (SQLException e) {
			throw new DBOperatorException("write board " + board.boardId, e);
		}
	}
}
