/*
 * Receives a broadcast and passes its context and intent unchanged to AppUpdater.onInstallResult,
 * keeping no state of its own.
 */
package com.dordenix.angelica;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Forwards install results to AppUpdater. */
public class InstallResultReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context ctx, Intent intent) {
		AppUpdater.onInstallResult(ctx, intent);
	}
}
