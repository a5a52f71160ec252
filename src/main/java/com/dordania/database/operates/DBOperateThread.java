/*
 * Worker loop that blocks on the manager's deque and executes each operator in turn, logging and
 * continuing when it is interrupted or an operator throws DBOperatorException, so a failing
 * operator does not end the thread.
 */
package com.dordania.database.operates;

import com.dordania.utils.WZLog;

public class DBOperateThread implements Runnable{

    DBOperateManager mManager = null;

    public DBOperateThread(DBOperateManager manager){
        this.mManager = manager;
    }

    @Override
    public void run() {
        WZLog.d("start database operator thread");
        while(true){
            if(mManager.getOperateLoop() == false){
                try {
                    // take() blocks until an operator is queued.
                    IDBOperator operate = mManager.getOperatorBlockingDeque().take();
                    if(operate != null){
                        operate.execute();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (DBOperatorException e) {
                    e.printStackTrace();
                    WZLog.e(getClass().getSimpleName(),"数据库操作异常");
                }
            }
        }
    }

}
