/*
 * Board record copied from the database model MBoard and carried between components as a
 * Parcelable. The two boolean flags travel together as one array, while every other field is
 * written singly in a fixed order that CREATOR mirrors.
 */
package com.dordania.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.dordania.database.models.MBoard;

public class DBoard implements Parcelable {
	public int boardId = 0;
	/**
	 * These placeholder strings remain only on boards made with the no-argument constructor; the
	 * MBoard constructor and CREATOR both overwrite them.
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

	public DBoard() {
	}
	
	/**
	 * Copies every field of MBoard one to one, so mBoard must not be null.
	 */
	public DBoard(MBoard mBoard) {
		boardId = mBoard.boardId;
		boardName = mBoard.boardName;
		boardIcon = mBoard.boardIcon;
		boardDesc = mBoard.boardDesc;
		parentBoardId = mBoard.parentBoardId;
		isLeafBoard = mBoard.isLeafBoard;
		isHot = mBoard.isHot;
		postTotalCount = mBoard.postTotalCount;
		postNewCount = mBoard.postNewCount;
		lastPostId = mBoard.lastPostId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(boardId);
		dest.writeString(boardName);
		dest.writeString(boardIcon);
		dest.writeString(boardDesc);
		dest.writeInt(parentBoardId);
		// Both flags go out as a two-element array, so the reader must take isLeafBoard from index
		// 0 and isHot from index 1.
		dest.writeBooleanArray(new boolean[] { isLeafBoard, isHot });
		dest.writeInt(postTotalCount);
		dest.writeInt(postNewCount);
		dest.writeInt(lastPostId);
	}

	public static Parcelable.Creator<DBoard> CREATOR = new Parcelable.Creator<DBoard>() {

		@Override
		public DBoard createFromParcel(Parcel source) {
			DBoard board = new DBoard();
			board.boardId = source.readInt();
			board.boardName = source.readString();
			board.boardIcon = source.readString();
			board.boardDesc = source.readString();
			board.parentBoardId = source.readInt();
			// readBooleanArray fills the array it is given, so its length must equal the two
			// values written.
			boolean[] boolTemp = new boolean[2];
			source.readBooleanArray(boolTemp);
			board.isLeafBoard = boolTemp[0];
			board.isHot = boolTemp[1];
			board.postTotalCount = source.readInt();
			board.postNewCount = source.readInt();
			board.lastPostId = source.readInt();
			return board;
		}

		@Override
		public DBoard[] newArray(int size) {
			return new DBoard[size];
		}
	};
}
