/*
 * Base for services that hold a high-performance Wi-Fi lock for their whole lifetime: onCreate
 * acquires it after the base setup and onDestroy releases it before the base teardown.
 */
package com.quavero.poweralarm.service.base;

import android.net.wifi.WifiManager;

public abstract class TbsWifiLockService extends TbsServiceBase {

	private WifiManager.WifiLock mWifiLock;

	protected TbsWifiLockService() {
		super();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
		if (wm != null) {
			// Keeps Wi-Fi awake from onCreate until onDestroy.
			mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "TbsWifiLockTag");
			mWifiLock.acquire();

			debug("onCreate()", "Wifilock acquired.");
		}
	}

	@Override
	public void onDestroy() {
		// Null when no WifiManager was available, so release runs only for a lock acquired here;
		// clearing the field stops a repeated onDestroy from releasing twice.
		if (mWifiLock != null) {
			mWifiLock.release();
			mWifiLock = null;

			debug("onDestroy()", "Wifilock released.");
		}

		super.onDestroy();
	}

}
