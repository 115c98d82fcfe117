/*
 * A bound service that queues downloads on one background thread, so they run one at a time. Each
 * request builds a bean aimed at the app's external files directory and shares the single manager
 * and its listener. Only the latest future is kept, for cancelling.
 */
package com.welrerio.ge.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.welrerio.ge.bean.DownBean;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class DownService extends Service {
	private final DownManager manager = new DownManager();
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Holds only the most recently submitted task.
	 */
	private Future<?> future = null;

	public class MBinder extends Binder {
		public DownService getService() {
			return DownService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new MBinder();
	}

	public void setOnDownListener(DownManager.DownListener listener) {
		manager.listener = listener;
	}

	public void down(String url, String name) {
		DownBean bean = new DownBean();
		bean.url = url;
		bean.path = getExternalFilesDir(null).getPath();
		bean.file_name = name;
		// Replaces the previous future, so a later cancel reaches just this task.
		future = executor.submit(new DownTask(manager, bean, name));
	}

	public void cancel(boolean mayInterruptIfRunning) {
		if (future != null) {
			// Passing true interrupts the running thread, which the manager's read loop checks
			// before each read.
			future.cancel(mayInterruptIfRunning);
		}
	}
}
