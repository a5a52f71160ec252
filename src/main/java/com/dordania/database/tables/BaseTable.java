package com.dordania.database.tables;

/**
 * Marker for table interfaces. The table name is the interface's simple name and each
 * {@link Column} annotated constant names a column, so this interface declares nothing.
 */
public interface BaseTable {
}
