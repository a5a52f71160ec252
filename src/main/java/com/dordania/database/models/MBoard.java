/*
 * Holds one forum board and converts it between a CommunityProtos.Board message, a database row,
 * and a DBoard. Full writes go through toContentValues or toContentValuesUpdate, which give the
 * same nine columns. lastPostId travels alone through toContentValuesUpdateLastPostId. toDB wraps
 * this object in an UpdateBoardModel and hands it to the shared DBOperateManager.
 */
package com.dordania.database.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.dordania.database.operates.DBOperateManager;
import com.dordania.database.operates.UpdateBoardModel;
import com.dordania.models.DBoard;
import com.dordania.proto.CommunityProtos;

public class MBoard implements IModel {

	public int boardId = 0;
	/**
	 * These literal defaults remain in any instance built with the two-argument constructor.
	 */
	public String boardName = "board_name";
	public String boardIcon = "board_icon";
	public String boardDesc = "board_desc";
	public int parentBoardId = 0;
	public boolean isLeafBoard = false;
	public boolean isHot = false;
	public int postTotalCount = 0;
	public int postNewCount = 0;
	public int lastPostId = 0;

	/**
	 * Only the id and last post id are set here, matching the single column of
	 * toContentValuesUpdateLastPostId.
	 */
	public MBoard(int boardId, int lastPostId) {
		this.boardId = boardId;
		this.lastPostId = lastPostId;

	}

	/**
	 * Precondition: the cursor is on a row with all ten board columns.
	 */
	public MBoard(Cursor cursor) {
		int index = cursor.getColumnIndex("board_id");
		this.boardId = cursor.getInt(index);

		index = cursor.getColumnIndex("board_name");
		this.boardName = cursor.getString(index);

		index = cursor.getColumnIndex("board_icon");
		this.boardIcon = cursor.getString(index);

		index = cursor.getColumnIndex("board_desc");
		this.boardDesc = cursor.getString(index);

		index = cursor.getColumnIndex("parent_board_id");
		this.parentBoardId = cursor.getInt(index);

		index = cursor.getColumnIndex("is_leaf_board");
		// Only a stored 1 gives true; 0 or any other value gives false.
		if (cursor.getInt(index) == 1) {
			this.isLeafBoard = true;
		} else {
			this.isLeafBoard = false;
		}

		index = cursor.getColumnIndex("is_hot");
		if (cursor.getInt(index) == 1) {
			this.isHot = true;
		} else {
			this.isHot = false;
		}

		index = cursor.getColumnIndex("post_total_count");
		this.postTotalCount = cursor.getInt(index);

		index = cursor.getColumnIndex("post_new_count");
		this.postNewCount = cursor.getInt(index);

		index = cursor.getColumnIndex("last_post_id");
		this.lastPostId = cursor.getInt(index);

	}

	/**
	 * Copies the message fields; parentBoardId stays 0 when absent, and lastPostId stays 0 because
	 * this constructor does not read it from the message.
	 */
	public MBoard(CommunityProtos.Board board) {
		this.boardId = board.getBoardId();
		this.boardName = board.getBoardName();
		this.boardIcon = board.getBoardIcon();
		this.boardDesc = board.getBoardDesc();
		if (board.hasParentBoardId()) {
			this.parentBoardId = board.getParentBoardId();
		}

		this.isLeafBoard = board.getIsLeafBoard();
		this.isHot = board.getIsHot();
		this.postTotalCount = board.getPostTotalCount();
		this.postNewCount = board.getPostNewCount();

	}

	public void toDB() {
		UpdateBoardModel operator = new UpdateBoardModel(this);
		DBOperateManager.getInstance().addOperator(operator);
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("board_id", this.boardId);
		cv.put("board_name", this.boardName);
		cv.put("board_icon", this.boardIcon);
		cv.put("board_desc", this.boardDesc);
		cv.put("parent_board_id", this.parentBoardId);
		// Booleans are stored as 1 or 0, which the cursor constructor reads back with its == 1
		// test.
		cv.put("is_leaf_board", this.isLeafBoard ? 1 : 0);
		cv.put("is_hot", this.isHot ? 1 : 0);
		cv.put("post_total_count", this.postTotalCount);
		cv.put("post_new_count", this.postNewCount);

		return cv;
	}

	public DBoard toDBoard() {
		return new DBoard(this);
	}

	public ContentValues toContentValuesUpdate() {
		ContentValues cv = new ContentValues();
		cv.put("board_id", this.boardId);
		cv.put("board_name", this.boardName);
		cv.put("board_icon", this.boardIcon);
		cv.put("board_desc", this.boardDesc);
		cv.put("parent_board_id", this.parentBoardId);
		cv.put("is_leaf_board", this.isLeafBoard ? 1 : 0);
		cv.put("is_hot", this.isHot ? 1 : 0);
		cv.put("post_total_count", this.postTotalCount);
		cv.put("post_new_count", this.postNewCount);

		return cv;
	}

	/**
	 * Carries only last_post_id, the one column the other two value builders leave out.
	 */
	public ContentValues toContentValuesUpdateLastPostId() {
		ContentValues cv = new ContentValues();
		cv.put("last_post_id", this.lastPostId);

		return cv;
	}
}
