/*
 * A BroadcastReceiver subclass with an empty onReceive and one package-visible Audio41817 field.
 */
package com.zenvivex.TirumalaVenkateswara;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver with no behavior. Any broadcast delivered here is ignored.
 */
public class AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio41817 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
