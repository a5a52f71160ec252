package com.dordania.database.operates;

/**
 * A failed database operation; DBOperateThread logs it and goes on with the next operator.
 */
public class DBOperatorException extends Exception {

	public DBOperatorException(String message, Throwable cause) {
		super(message, cause);
	}
}
