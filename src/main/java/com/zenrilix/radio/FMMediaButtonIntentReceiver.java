package com.zenrilix.radio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Receives the headset's media button and hands the key event on to FmRadioService, which
 * listens for com.quicinc.fmradio.action.MEDIA_BUTTON.
 */
public class FMMediaButtonIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
			KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			if (event != null) {
				Intent fmIntent = new Intent("com.quicinc.fmradio.action.MEDIA_BUTTON");
				fmIntent.putExtra(Intent.EXTRA_KEY_EVENT, event);
				context.sendBroadcast(fmIntent);
			}
		}
	}
}
