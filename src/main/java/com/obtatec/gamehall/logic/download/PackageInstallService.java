/*
 * A service with no behaviour of its own: it does nothing while started, and onBind returns null,
 * so no client can bind to it.
 */
package com.obtatec.gamehall.logic.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service name the download manager, Utils and MainActivity look up by class name and stop;
 * while it runs, a finished download is not handed to the installer by the manager.
 */
public class PackageInstallService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
