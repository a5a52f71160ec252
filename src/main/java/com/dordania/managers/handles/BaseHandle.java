/*
 * Default failure handler for handles: a failure is ignored unless it is an HttpApiException whose
 * result is FAIL_USER_DISABLE, which notifies local listeners and then disables the account.
 */
package com.dordania.managers.handles;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dordania.DordaNiaApplication;
import com.dordania.network.HttpApiException;
import com.dordania.proto.DordaniaProtos;

public class BaseHandle implements Handle{

	@Override
	public void onHandleFail(Throwable throwable) {
		if(throwable != null){
			if(throwable instanceof HttpApiException){
				HttpApiException httpApiException = (HttpApiException) throwable;
				if(httpApiException.failResult() == DordaniaProtos.HttpApiResponse.Result.FAIL_USER_DISABLE){
					// Receivers listen for the action string "local_broadcast_user_disable", so
					// renaming it here cuts them off; a null throwable and every other failure
					// fall through with no effect.
					LocalBroadcastManager.getInstance(DordaNiaApplication.getSelf().getApplicationContext()).sendBroadcast(new Intent("local_broadcast_user_disable"));
					DordaNiaApplication.getSelf().getAccountManager().disableAccount();
					return;
				}
			}
		}
	}

}
