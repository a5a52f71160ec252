/*
 * Queued operator that updates only the last post id of one stored board row.
 */
package com.dordania.database.operates;

import android.database.SQLException;

import com.dordania.DordaNiaApplication;
import com.dordania.database.models.MBoard;
import com.dordania.database.tables.BoardTable;

/**
 * Stores the last post id seen on a board.
 */
public class UpdateBoardLastPostId implements IDBOperator {

	private MBoard board;

	public UpdateBoardLastPostId(MBoard board) {
		this.board = board;
	}

	@Override
	public void execute() throws DBOperatorException {
		try {
			// An update alone: for a board with no row, update returns 0, nothing changes and no
			// error is raised.
			DordaNiaApplication.getSelf().getSQLiteHelper().getWritableDatabase()
					.update(BoardTable.class.getSimpleName(), board.toContentValuesUpdateLastPostId(),
							"board_id = ?", new String[] { String.valueOf(board.boardId) });
		} catch (SQLException e) {
			// SQL failures come back as DBOperatorException.
			throw new DBOperatorException("update last post id of board " + board.boardId, e);
		}
	}
}
