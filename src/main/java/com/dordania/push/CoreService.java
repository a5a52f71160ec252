package com.dordania.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dordania.services.DordaniaProtocolService;

/**
 * The service the alarm receiver keeps starting. It hands on to DordaniaProtocolService, which
 * holds the connection: each start makes sure that service runs.
 */
public class CoreService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startService(new Intent(this, DordaniaProtocolService.class));
		return START_STICKY;
	}
}
