package com.zenrilix.radio.fmwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.zenrilix.radio.FmRadioService;
import com.zenrilix.radio.R;
import com.zenrilix.radio.SharedPreferencesHelper;

/**
 * The home-screen widget: shows the frequency and whether the radio and the speaker are on. Its
 * previous, power, sound and next buttons start FmRadioService with the widget's actions.
 */
public class FMWidgetProvider extends AppWidgetProvider {
	private static final String ACTION_UPDATE_CHANNEL = "com.zenrilix.radio.fmwidget.updateChannel";
	private static FMWidgetProvider sInstance;

	public static synchronized FMWidgetProvider getInstance() {
		if (sInstance == null) {
			sInstance = new FMWidgetProvider();
		}
		return sInstance;
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		FMwidgetBroadcast state = FMwidgetBroadcast.getInstance();
		state.setCreateWidget(true);
		if (state.getMainChannel() == 0f) {
			state.setMainChannel(SharedPreferencesHelper.getSharedPreferences(context)
					.getFloat("last_play_freq", 97.1f));
		}
		performUpdate(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		FMwidgetBroadcast.getInstance().setCreateWidget(false);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		if (ACTION_UPDATE_CHANNEL.equals(intent.getAction())) {
			FMwidgetBroadcast.getInstance().setMainChannel(intent.getFloatExtra("channel", 0f));
			performUpdate(context, null);
		}
	}

	/**
	 * Shows what the service reports. what: 0 the speaker (on), 1 the power, 3 next and 4
	 * previous; the service itself is asked for its frequency and whether the radio is on.
	 */
	public void notifyChange(Context context, boolean on, int what) {
		FMwidgetBroadcast state = FMwidgetBroadcast.getInstance();
		if (what == 0) {
			state.setOpen(on);
		}
		if (context instanceof FmRadioService) {
			FmRadioService service = (FmRadioService) context;
			state.setPowerOn(service.getWidgetIsServiceOn());
			state.setMainChannel(service.getWidgetFreq() / 1E6f);
		} else if (what == 1) {
			state.setPowerOn(on);
		}
		performUpdate(context, null);
	}

	/**
	 * Pushes the widget's views to the widgets given, or to all of this provider's when none are.
	 */
	public void performUpdate(Context context, int[] appWidgetIds) {
		FMwidgetBroadcast state = FMwidgetBroadcast.getInstance();
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.fmwidget);
		views.setTextViewText(R.id.widget_freq, state.getMainChannel() + " MHz");
		views.setImageViewResource(R.id.widget_power,
				state.isPowerOn() ? R.drawable.fmwidget_power_on : R.drawable.power);
		views.setImageViewResource(R.id.widget_sound,
				state.isOpen() ? R.drawable.loudhailer : R.drawable.earphone);
		views.setOnClickPendingIntent(R.id.widget_previous,
				commandIntent(context, "com.zenrilix.radio.fmwidget.previous"));
		views.setOnClickPendingIntent(R.id.widget_power,
				commandIntent(context, "com.zenrilix.radio.fmwidget.open"));
		views.setOnClickPendingIntent(R.id.widget_sound,
				commandIntent(context, "com.zenrilix.radio.fmwidget.sound"));
		views.setOnClickPendingIntent(R.id.widget_next,
				commandIntent(context, "com.zenrilix.radio.fmwidget.next"));

		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		if (appWidgetIds == null || appWidgetIds.length == 0) {
			appWidgetIds = manager.getAppWidgetIds(new ComponentName(context, FMWidgetProvider.class));
		}
		manager.updateAppWidget(appWidgetIds, views);
	}

	private PendingIntent commandIntent(Context context, String action) {
		Intent intent = new Intent(action).setClass(context, FmRadioService.class);
		return PendingIntent.getService(context, 0, intent, 0);
	}
}
