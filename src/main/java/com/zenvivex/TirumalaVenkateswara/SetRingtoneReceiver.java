/*
 * Broadcast receiver built with the activity that filters incoming intents by their action name.
 */
package com.zenvivex.TirumalaVenkateswara;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives ringtone results. It returns early for any action other than RINGTONE_SET and does
 * nothing further otherwise.
 */
public class SetRingtoneReceiver extends BroadcastReceiver
{
	final Audio41817 activity;

	public SetRingtoneReceiver(Audio41817 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Comparing with the literal first means a null action returns early here instead of
		// throwing.
		if(!"com.zenvivex.TirumalaVenkateswara.SetRingtoneService.RINGTONE_SET".equals(action)) {
			return;
		}
	}
}
