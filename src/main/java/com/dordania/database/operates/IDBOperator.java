package com.dordania.database.operates;

/**
 * One unit of database work, run by DBOperateThread in queue order.
 */
public interface IDBOperator {
	void execute() throws DBOperatorException;
}
