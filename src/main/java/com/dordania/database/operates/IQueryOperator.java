package com.dordania.database.operates;

/**
 * Marks an operator that reads and hands its result to a callback on the database thread.
 */
public interface IQueryOperator extends IDBOperator {
}
