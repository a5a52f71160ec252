/*
 * Resets the database by dropping every table class the SQLite helper lists and recreating it from
 * SqlBuilder's definition, which leaves those tables empty; the optional listener is called once
 * after the last table is rebuilt. With no table classes it returns before touching any table and
 * the listener is not called.
 */
package com.dordania.database.operates;

import android.database.sqlite.SQLiteDatabase;

import com.dordania.DordaNiaApplication;
import com.dordania.database.tablesUtils.SqlBuilder;

public class DeleteAllTables implements IDBOperator {

    private IExecuteComplete listener;
    @Override
    public void execute() throws DBOperatorException {
        SQLiteDatabase sqLiteDatabase = DordaNiaApplication.getSelf().getSQLiteHelper().getWritableDatabase();
        Class[] DBTables = DordaNiaApplication.getSelf().getSQLiteHelper().getDBTables();
        if(DBTables == null || DBTables.length == 0){
            return ;
        }
        String createTable;
        for(Class clazz : DBTables){
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS "+clazz.getSimpleName());
            createTable = SqlBuilder.createTable(clazz);
            sqLiteDatabase.execSQL(createTable);
        }
        if(listener != null){
            listener.onComplete();
        }
    }

    public void setListener(IExecuteComplete listener) {
        this.listener = listener;
    }

    public interface IExecuteComplete{
        void onComplete();
    }
}
