/*
 * Funnels database operators to one background thread through a shared blocking deque, and offers
 * an existence check that runs on the caller's thread. addOperator appends to the deque and
 * restarts the worker when it is not alive; the worker takes from the head, so operators run one
 * at a time in the order added. addOperator reads mThread, so startOperateThread must have run
 * once before the first operator is queued.
 */
package com.dordania.database.operates;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dordania.DordaNiaApplication;
import com.dordania.database.tables.BaseTable;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

public class DBOperateManager {

	private static DBOperateManager instance;
	private Thread mThread = null;

	/**
	 * Read by the worker on each pass; while it is true, the worker takes no operators.
	 */
	private boolean operateLoop = false;//是否暂停

	private BlockingDeque<IDBOperator> operatorBlockingDeque = new LinkedBlockingDeque<IDBOperator>();
	private DBOperateThread mRunnable = new DBOperateThread(this);

	private DBOperateManager(){

	}

	public static DBOperateManager getInstance(){
		if(instance == null){
			instance = new DBOperateManager();
		}
		return instance;
	}

	public boolean getOperateLoop() {
		return operateLoop;
	}

	public BlockingDeque<IDBOperator> getOperatorBlockingDeque(){
		return operatorBlockingDeque;
	}

	public synchronized void addOperator(IDBOperator operate){
		operatorBlockingDeque.add(operate);
		if(mThread.isAlive() == false){
            startOperateThread();
		}
	}

    /**
     * The mThread check means at most one live worker thread runs at a time.
     */
    public void startOperateThread() {
        if(mThread == null || !mThread.isAlive()){
            mThread = new Thread(mRunnable,"dbOperateThread");
            mThread.start();
        }
    }

    /**
     * Queries the table whose name is the class's simple name and returns true when at least one
     * row matches the selection; a query error returns false.
     */
    public boolean getDataExist(Class<? extends BaseTable> clazz,String selection, String... selectionArgs){
        String tableName = clazz.getSimpleName();
        SQLiteDatabase sqLiteDatabase = DordaNiaApplication.getSelf().getSQLiteHelper()
                .getReadableDatabase();

        sqLiteDatabase.beginTransaction();
        Cursor mCursor = null;
        try{
            mCursor = sqLiteDatabase.query(tableName, null, selection, selectionArgs, null, null, null, null);
            if(mCursor != null && mCursor.moveToFirst()){
                return true;
            }
            sqLiteDatabase.setTransactionSuccessful();
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }finally {
            if(mCursor != null){
                mCursor.close();
            }
            sqLiteDatabase.endTransaction();
        }
        return false;
    }

}
