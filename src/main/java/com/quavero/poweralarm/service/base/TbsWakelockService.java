/*
 * Keeps the CPU awake with a partial wake lock, taken after the base service is set up and
 * released before the base teardown, so it lasts the whole service lifetime.
 */
package com.quavero.poweralarm.service.base;

import android.os.PowerManager;

public abstract class TbsWakelockService extends TbsServiceBase {
	
	private PowerManager.WakeLock mWakeLock;

	protected TbsWakelockService() {
		super();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		if (pm != null) {
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TbsWakelockTag");
			mWakeLock.acquire();
			
			debug("onCreate()", "Wakelock acquired.");
		}
	}
	
	@Override
	public void onDestroy() {
		// The null check covers a missing PowerManager, and clearing the field stops a second
		// release here.
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
			
			debug("onDestroy()", "Wakelock released.");
		}
		
		super.onDestroy();
	}

}
