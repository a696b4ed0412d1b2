package com.xk.android.base.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.xk.android.base.util.Logger;

public abstract class BaseService extends Service {

	private Looper looper;
	private ServiceHandler handler;
	private Context context;

	// BEGIN ABSTRACT METHODS
	public abstract void onHandleMessage(Message message);

	// END

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Logger.log("Service", getClass() + " on create..........");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.log("Service", "on start comments startId = " + startId);

		// One worker thread serves every start, and it ends with the service
		if (handler == null) {
			startWorkerThread(startId);
		}
		Message message = handler.obtainMessage();
		if (intent == null) {
			stopSelf(startId);
		} else {
			message.setData(intent.getExtras());
			message.arg1 = startId;
			handler.sendMessage(message);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		looper.quit();
		super.onDestroy();
	}

	private void startWorkerThread(int startId) {
		HandlerThread thread = new HandlerThread("ServiceStartArguments" + startId, Process.THREAD_PRIORITY_FOREGROUND);
		thread.start();
		looper = thread.getLooper();
		this.context = this;
		handler = new ServiceHandler(looper);
	}

	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message message) {
			onHandleMessage(message);
		}
	}
}
