package com.zenrilix.radio.fmwidget;

/**
 * What the main screen, the radio service and the home-screen widget share about the widget:
 * whether one is placed, whether the main screen runs, and the channel, power and speaker state
 * the widget shows.
 */
public class FMwidgetBroadcast {
	private static FMwidgetBroadcast sInstance;

	private boolean mCreateWidget = false;
	private boolean mStartMainActivity = false;
	private float mMainChannel = 0f;
	private boolean mOpen = false;
	private boolean mPowerOn = false;

	public static synchronized FMwidgetBroadcast getInstance() {
		if (sInstance == null) {
			sInstance = new FMwidgetBroadcast();
		}
		return sInstance;
	}

	public boolean isCreateWidget() {
		return mCreateWidget;
	}

	public void setCreateWidget(boolean create) {
		mCreateWidget = create;
	}

	public void setStartMainActivity(boolean start) {
		mStartMainActivity = start;
	}

	public float getMainChannel() {
		return mMainChannel;
	}

	public void setMainChannel(float channel) {
		mMainChannel = channel;
	}

	/**
	 * Whether the sound goes to the speaker.
	 */
	public boolean isOpen() {
		return mOpen;
	}

	public void setOpen(boolean open) {
		mOpen = open;
	}

	public boolean isPowerOn() {
		return mPowerOn;
	}

	public void setPowerOn(boolean on) {
		mPowerOn = on;
	}
}
