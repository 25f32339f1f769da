/*
 * Runs an FM radio as a started and bound service, keeping the tuner's power, volume, mute state
 * and speaker or headset route in step with audio focus, headset plugging, volume changes and the
 * headset media button. Bound clients drive it through ServiceStub and get events through the one
 * registered IFMRadioServiceCallback; with no client bound, the service reacts itself, for example
 * turning FM off and stopping when the headset is pulled. A home-screen widget works in two steps:
 * onStartCommand turns a widget click into a private broadcast, and the receiver built in
 * initWidgetIntentFilter acts on it and refreshes the widget. The last frequency, the mute flag
 * and the speaker choice are kept in shared preferences, so a restart picks them up again.
 */
package com.zenrilix.radio;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.FmRadio;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrilix.radio.fmwidget.FMWidgetProvider;
import com.zenrilix.radio.fmwidget.FMwidgetBroadcast;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;

public class FmRadioService extends Service {

	private static final String TAG = "FmRadioService";
   
	private static boolean FMflag = true;
	private static boolean FMWIDGET_MUSIC = false;
	private static float old_FMwidgetfreq;
	/**
	 * Widget-side frequency in MHz. setWidgetChannelConfigue loads it from last_play_freq, each
	 * widget seek updates it, and FMwidget_save writes it back.
	 */
	private static float FMwidgetfreq;
	private static Intent FMWidgetCmdIntent;
	
	private static boolean mWidgetIsSoundOpen = false;
	private static boolean mWidgetIsServiceopen = false;
	
	/**
	 * Static, so it outlives one service instance in the same process. Each onStartCommand sets it
	 * from FMwidgetBroadcast and FMwidget_save clears it. It gates the widget receiver and the
	 * widget handling on unbind and on headset unplug.
	 */
	private static boolean mWidgetIsCreate = false;
	private FMWidgetProvider mFmwidget = FMWidgetProvider.getInstance();
	private FMwidgetBroadcast mFmwidgetBroadcast = FMwidgetBroadcast.getInstance();
	/**
	 * Receives the widget command broadcasts. It is created and registered only when a widget
	 * exists, and it is unregistered by FMwidget_save or onDestroy.
	 */
	private BroadcastReceiver mIntentReceiver;
	/**
	 * Shared by calls to initWidgetIntentFilter; actions are added to it only on the call that
	 * builds the receiver.
	 */
	IntentFilter widgetFilter = new IntentFilter();
	private static boolean FMwidgetCount = true;

	private Notification mStatus = null;
	private RemoteViews mRemoteViews = null;
	private PowerManager.WakeLock mWakeLock;
	private BroadcastReceiver mLanguageChangeReceiver = null;
	private BroadcastReceiver mHeadsetReceiver = null;
	private BroadcastReceiver mVolumeReceiver = null;
	private AudioManager mAudioManager = null;
	private FmRadio mFmRadio = null;
	private BroadcastReceiver mFmMediaButtonListener;
	/**
	 * Main-thread handler that runs mHeadsetPluginHandler after a plug event and replays a
	 * configuration change later.
	 */
	final Handler mHandler = new Handler();
	/**
	 * Last state reported by the headset broadcast; onStartCommand also forces it to true when a
	 * widget exists.
	 */
	private boolean mHeadsetPlugged = false;
	/**
	 * True from registering the headset receiver until its first event is handled. The plug
	 * broadcast is sticky, so that first event is the state current at registration: a plugged
	 * first report restores the volume and calls onEnabled, while later plugs call onReOpen.
	 */
	private boolean mInitialHeadsetPlugged;
	/**
	 * The service's own record of whether the tuner is powered. fmOn sets it and fmOff clears it,
	 * and seekUp, seekDown, setFrequency, setVolume, mute and muteExt do nothing while it is
	 * false.
	 */
	private boolean mFmOn = false;
	/**
	 * True while a client is bound (onBind, onRebind) and false after onUnbind. It decides whether
	 * media-button seeks go to the client and whether a long press stops the service.
	 */
	private boolean mServiceInUsed = false;
	/**
	 * Start id from the latest onStart. onUnbind passes it to stopSelf, so a newer start request
	 * keeps the service alive.
	 */
	private int mServiceStartId = -1;
	/**
	 * User mute setting, saved as mute_status. Apart from its load in onCreate, only mute and
	 * unMute change it; muteExt and unMuteExt silence or restore the hardware without touching it,
	 * so focus handling can bring sound back without overriding the user.
	 */
	private boolean mMute = false;
	/**
	 * True when audio goes to the speaker. onStart and getFmWidgetSpeakStatus read it from
	 * speaker_domel, and openSpeaker and closeSpeaker flip it. It picks which path fmOn enables
	 * and fmOff disables.
	 */
	private boolean mSpeakerOn = false;

	/**
	 * Locale captured at creation and compared on configuration changes to detect a language or
	 * country switch.
	 */
	private String mCountry;
	private String mLanguage;

	/**
	 * Set when a transient focus loss muted the hardware and cleared on focus gain or in fmOff.
	 * While it is set, volume broadcasts are ignored.
	 */
	private boolean mMutedByTransientLossOfFocus = false;
	/**
	 * Static press tracking for the headset hook: the event time of the first down of a screen-on
	 * press, and whether that press is still held.
	 */
	private static long mLastDownTime = 0;
	private static boolean mDown = false;
	SharedPreferences mSharedPrefs;
    SharedPreferences.Editor mEdit;
    private BroadcastReceiver stopAudioPlaybackReceiver;
    private IFMRadioServiceCallback mCallbacks;

	/**
	 * Tuned frequency in hertz. The notification divides it by 1E6, so 98500000 shows as 98.5 MHz.
	 * setFrequency and getFrequency refresh it.
	 */
	private int mFrequency;
	/**
	 * Volume the user wants. It is kept even while muted, so unMute and unMuteExt can restore it.
	 */
	private int mVolumeIndex;
	  

	/**
	 * A permanent focus loss mutes, powers the tuner off and leaves routing on the headset. A
	 * transient or duckable loss only mutes and records that it did. Muting is skipped when the
	 * user has already muted, so regaining focus does not undo the user's choice.
	 */
	private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:// 1  
				Log.d(TAG, "fm gain audio focus     ----fmon()    unMute();");
				if(mMutedByTransientLossOfFocus) {
					mMutedByTransientLossOfFocus = false;
				}
				if (!mMute) {
					unMuteExt();
				}
				// Regaining focus starts the tuner on the saved last_play_freq at the system music
				// volume, even after a permanent loss turned it off.
				FMwidget_doRestartFM();
				break;
			case AudioManager.AUDIOFOCUS_LOSS://-1   
				Log.d(TAG, "fm loss audio focus     ----fmoff()    Mute();");
				if (!mMute) {
					muteExt();
				}
				fmOff();
				mAudioManager.setFmRadioHeadsetOn(true);

				break;   
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:// -2  
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:// -3  
				Log.d(TAG, "fm loss audio focus  TRANSIENT focusChange:"+focusChange);
				if(!mMute) {
					mMutedByTransientLossOfFocus = true;
					muteExt();
				}
				break; 
			}
		}
	};


	/**
	 * Runs the delayed steps of the headset-hook logic. Message 11 seeks to the next station:
	 * through the bound client's onSeekNext when a client is bound, and directly in the service
	 * otherwise. Message 12 turns FM off and drops the media-button receiver.
	 */
	private Handler mMediaButtonHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 11:
				Log.i(TAG, "mMediaButtonHandler, seek next station");
				try {
					if (mServiceInUsed) {
						mCallbacks.onSeekNext();
					} else {
						seekNextWhenAppBackground();
					}
				} catch (Exception e) {
					Log.i(TAG, "set next station exception");
				}
				break;
		
			case 12:
				Log.i(TAG, "mMediaButtonHandler, turn off fm");	
				// Both pending messages are dropped before the receiver goes away, so neither runs
				// after FM has been turned off.
				mMediaButtonHandler.removeMessages(11);
				mMediaButtonHandler.removeMessages(12);
				unregisterReceiver(mFmMediaButtonListener);
				mFmMediaButtonListener = null;
			    fmOff();
				break;
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// The tuner is opened once per service instance and closed in onDestroy.
		if (mFmRadio == null) {
			mFmRadio = FmRadio.open();
		} 	
		mSharedPrefs = SharedPreferencesHelper.getSharedPreferences(this);
        mEdit = mSharedPrefs.edit();
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running with the screen off so playback continues. It
		// is not reference counted, so the single release in onDestroy frees it.
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				getClass().getName());
		mWakeLock.setReferenceCounted(false);
		// Restores the mute choice that onDestroy saved.
		mMute = mSharedPrefs.getBoolean("mute_status", false);
		Log.d(TAG, "onCreate mMute:" + mMute);
		mCountry = Locale.getDefault().getCountry();
		mLanguage = Locale.getDefault().getLanguage();

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mWakeLock.acquire();
		Log.d(TAG, "onCreate mMute:" + mMute);
		registerHeadsetRerceiver();
		registerLanguageRerceiver();
		registerStopAudioPlaybackReceiver();
		registerVolumeReceiver();
		// Media buttons reach the service two ways: an in-process receiver for the media-button
		// action, and FMMediaButtonIntentReceiver registered with the audio manager as the
		// media-button target.
		registerFmMediaButtonReceiver();
		ComponentName name = new ComponentName(getPackageName(),
				FMMediaButtonIntentReceiver.class.getName());
		mAudioManager.registerMediaButtonEventReceiver(name);
	}

	private boolean isScreenOn() {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		return pm.isScreenOn();
	}

	/**
	 * Screen state sampled at each headset-hook event while FM is on. It chooses between the seek
	 * behaviour and the turn-off behaviour of a first press.
	 */
	private static boolean isScreenOn = true;

	/**
	 * The null check keeps a repeated call from registering a second receiver.
	 */
	public void registerFmMediaButtonReceiver() {
		Log.d(TAG, "registerFmMediaButtonReceiver");
		if (mFmMediaButtonListener == null) {
			mFmMediaButtonListener = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					Log.d(TAG, "FMMediaButtonIntentReceiver.FM_MEDIA_BUTTON");
					Log.d(TAG, "KeyEvent = " + intent
							 .getParcelableExtra(Intent.EXTRA_KEY_EVENT));
					if (intent.getAction().equals(
							"com.quicinc.fmradio.action.MEDIA_BUTTON")) {
						 KeyEvent event = intent
								.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
						  int keycode = event.getKeyCode();
						 Log.d(TAG, "registerFmMediaButtonReceiver mServiceInUsed:" + mServiceInUsed);
						   switch (keycode) {
						 	// Only the headset hook is handled, and only while FM is on; other
						 	// keys pass through untouched.
						 	case KeyEvent.KEYCODE_HEADSETHOOK:
								if (isFmOn()) {
									isScreenOn = isScreenOn();
									// A first press with the screen on records its time and
									// schedules a seek 1100 ms later. A first press with the
									// screen off schedules turn-off after 1000 ms instead. A
									// repeated down more than 1000 ms after the recorded first
									// down counts as a long press: the pending seek is cancelled
									// and FM is turned off. Example: a down at 0 and a repeat at
									// 1050 give 1050 > 1000, so the seek due at 1100 never runs.
									if (event.getAction() == KeyEvent.ACTION_DOWN) {
										Log.i(TAG, "click down");
										if (mDown == false && isScreenOn) {
											Log.i(TAG, "one click");
											mDown = true;
											mLastDownTime = event.getEventTime();
											mMediaButtonHandler.sendEmptyMessageDelayed(11, 1000 + 100);
										} else if (mDown == false && !isScreenOn) {
											Log.i(TAG, "screen off, one click");
											mMediaButtonHandler.sendEmptyMessageDelayed(12, 1000);
										} else if ((event.getEventTime() - mLastDownTime) > 1000 && mLastDownTime != 0) {
											Log.i(TAG, "long press");
											mMediaButtonHandler.removeMessages(11);
											unregisterReceiver(mFmMediaButtonListener);
											mFmMediaButtonListener = null;
										    fmOff();
											sendBroadcast(new Intent("com.zenrilix.FM.finished"));
											mLastDownTime = 0;
											mDown = false;
											Log.d(TAG, "mServiceInUsed:" + mServiceInUsed);
											// With no client bound the service stops itself;
											// otherwise it keeps running for the client.
											if (!mServiceInUsed) {
												stopSelf();
											}
										} 
									} else if (KeyEvent.ACTION_UP == event.getAction() && mFmOn) {
										Log.i(TAG, "click up");
										mDown = false;
										mMediaButtonHandler.removeMessages(12);
									}
									// The event is consumed when it comes as an ordered broadcast,
									// so lower-priority receivers do not also act on it.
									if (isOrderedBroadcast()) {
										abortBroadcast();
									}
								}
						  	}
					}
				}
			};
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction("com.quicinc.fmradio.action.MEDIA_BUTTON");
			registerReceiver(mFmMediaButtonListener, iFilter);
		}
	}

	@Override
	public void onDestroy() {
		if (mFmMediaButtonListener != null) {
			unregisterReceiver(mFmMediaButtonListener);
			mFmMediaButtonListener = null;
		}
		if (mHeadsetReceiver != null) {
			unregisterReceiver(mHeadsetReceiver);
			mHeadsetReceiver = null;
		}
		if (stopAudioPlaybackReceiver != null) {
			unregisterReceiver(stopAudioPlaybackReceiver);
			stopAudioPlaybackReceiver = null;
		}
		if (mFmRadio != null) {
			mFmRadio.close();
			mFmRadio = null;
		}
		// FMwidget_save also unregisters the widget receiver and sets it to null, so the check
		// just below finds nothing left to unregister.
		if (mWidgetIsCreate) {
			FMwidget_save();
		}
		if (mIntentReceiver != null) {
			unregisterReceiver(mIntentReceiver);
			mIntentReceiver = null;
		}
		// Saves the user mute flag for the next onCreate.
		mEdit.putBoolean("mute_status", mMute);
		mEdit.commit();
		// The lock is not reference counted, so this one call releases it.
		mWakeLock.release();
		Log.d(TAG, "onDestory mMute:" + mMute);
		Log.d(TAG, "-------------------------------");
		Log.d(TAG, "------FmRadioService onDestory------");
		if (mVolumeReceiver != null) {
			unregisterReceiver(mVolumeReceiver);
		}
		mAudioManager.abandonAudioFocus(mAudioFocusListener);
		if (mStatus != null) {
			mStatus = null;
		}
		if (mRemoteViews != null) { 
			mRemoteViews = null;
		}
		if(mLanguageChangeReceiver!=null){
			unregisterReceiver(mLanguageChangeReceiver);
			mLanguageChangeReceiver = null;
		}
		ComponentName name = new ComponentName(getPackageName(),
				FMMediaButtonIntentReceiver.class.getName());
		mAudioManager.unregisterMediaButtonEventReceiver(name);
		// Finally turns off both FM output paths.
		mAudioManager.setFmRadioSpeakerHeadsetOff();
		super.onDestroy();
	}

	/**
	 * Seeks up when the media button fires and no client is bound. If the seek lands on 108.0 MHz
	 * (a frequency of 108000000 gives 108000000 / 1E6 = 108.0), it retunes to 87.0 MHz. It then
	 * stores the result as last_play_freq for the widget and the next restart. With FM off it only
	 * shows a hint.
	 */
	private void seekNextWhenAppBackground() {
		if (isFmOn()) {
			Log.d(TAG, "seekNextWhenAppBackground1");
			try {
				boolean nextFlag = seekUp();
				Log.d(TAG, "------nextFlag1=====" + nextFlag);
				float freq = getFrequency() / 1E6f;
				Log.d(TAG, "------nextFreq2====" + freq);
				if(freq == 108.0F){
					freq = 87.0F;
					Log.d(TAG, "------nextFreq3====" + freq);
					setFrequency((int)(freq * 1E6f));
				}
				mEdit.putFloat("last_play_freq", freq);
				mEdit.putFloat("last_play_freq", freq);
				mEdit.commit();
			} catch (Exception e) {
				Log.d(TAG, "seekNextWhenAppBackground error");
			}		
		} else {
			Log.d(TAG, "seekNextWhenAppBackground2");
			Toast.makeText(getBaseContext(),
					getResources().getString(R.string.radio_off_hint),
					Toast.LENGTH_SHORT).show();
		}
	}


	@Override
	public IBinder onBind(Intent intent) {
		// Marks a client as present, so media-button seeks go to it; onUnbind clears the flag.
		mServiceInUsed = true;
		Log.d(TAG, "-------onBinder------");
		return mBinder;
	}

	@Override
	public void onRebind(Intent intent) {
		mServiceInUsed = true;
		Log.d(TAG, "-------onReBinder------");
		super.onRebind(intent);
	}

	/**
	 * Builds the ongoing notification with the tuned frequency and starts the service in the
	 * foreground with id 1, which keeps FM playing after the last client unbinds. The views and
	 * the notification are kept so the locale receiver can relabel them and repost under the same
	 * id.
	 */
	private void startNotification() {

		RemoteViews views = new RemoteViews(this.getPackageName(),
				R.layout.statusbar);
		views.setImageViewResource(R.id.icon, R.drawable.stat_notify_fmradio);
		views.setTextViewText(R.id.freq, "  " + getResources().getString(R.string.fmwidget_title) + String.valueOf(mFrequency / 1E6f) + " MHz");
		views.setTextColor(R.id.freq, 0xFFFFFFFF);

		Notification status = new Notification();
		status.contentView = views;
		status.flags |= Notification.FLAG_ONGOING_EVENT;
		status.icon = R.drawable.stat_bar_fmradio;

		// Tapping the notification opens the player activity in a new task, since a service has no
		// task of its own.
		status.contentIntent = PendingIntent.getActivity(
				this, 0, new Intent().setClass(this, FmPlayerActivity2.class)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);
		startForeground(1, status);
		mStatus = status;
		mRemoteViews = views;
	}

	/**
	 * When the last client leaves with FM on, the service goes to the foreground, refreshes the
	 * widget and returns true, so a returning client gets onRebind. With FM off, it alerts the
	 * widget if the headset is out and stops itself for the latest start id.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(TAG, "-------onUnBinder------");

		mServiceInUsed = false;
		unregisterCallbacks();
		if (isFmOn()) {
			startNotification();
			if(mWidgetIsCreate) {
				synWidgetButtonColor();
			}
		} else {
			if (!mHeadsetPlugged&&mWidgetIsCreate) {
				FMwidget_earphoneAlam();
			}
			Log.d(TAG, "onUnbind this:" + this);
			stopSelf(mServiceStartId);
			return super.onUnbind(intent);
		}
		return true;
	}

	/**
	 * Runs on each start: broadcasts the atvstopservicecommand action, remembers the start id,
	 * reloads the speaker choice and requests music focus. The speaker choice defaults to speaker
	 * here, while getFmWidgetSpeakStatus defaults to headset.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
	    sendBroadcast(new Intent("com.zenrilix.atv.atvstopservicecommand"));
        Log.e(TAG,"FMService-->sendBroadcast");
		Log.e(TAG, "onStart startId:" + startId);
		mServiceStartId = startId;
		mSpeakerOn = mSharedPrefs.getBoolean("speaker_domel", true);
	   if (mAudioManager != null) {
	   Log.d(TAG, "-------onStart------requestAudioFocus");
	   mAudioManager.requestAudioFocus(mAudioFocusListener,
	   AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	   } 
		Log.d(TAG, "-------onStart------+");
		super.onStart(intent, startId);
	}

	/**
	 * Created once per service and handed to every client in onBind.
	 */
	private final IBinder mBinder = new ServiceStub(this);

	/**
	 * Forwards each AIDL call to the same-named service method. It holds the service only through
	 * a weak reference, so the binder that clients keep does not keep a destroyed service in
	 * memory.
	 */
	static class ServiceStub extends IFMRadioService.Stub {
		WeakReference<FmRadioService> mService;

		ServiceStub(FmRadioService service) {
			mService = new WeakReference<FmRadioService>(service);
		}

		@Override
		public void scan(int minFrequency) throws RemoteException {
			mService.get().scan(minFrequency);
		}

		@Override
		public boolean fmOff() throws RemoteException {
			return mService.get().fmOff();
		}

		@Override
		public void setAudioOut() throws RemoteException {
			mService.get().setAudioOut();
		}

		@Override
		public boolean fmOn(int f, int v) throws RemoteException {
			return mService.get().fmOn(f,v);
		}

		@Override
		public void registerCallbacks(IFMRadioServiceCallback cb)
				throws RemoteException {
			mService.get().registerCallbacks(cb);
		}

		@Override
		public void unregisterCallbacks() throws RemoteException {
			mService.get().unregisterCallbacks();
		}

		@Override
		public boolean cancelSearch() throws RemoteException {
			return mService.get().cancelSearch();
		}

		@Override
		public int[] getSearchList() throws RemoteException {
			return mService.get().getSearchList();
		}

		@Override
		public boolean isFmOn() throws RemoteException {
			return mService.get().isFmOn();
		}

		@Override
		public boolean isMuted() throws RemoteException {
			return mService.get().isMuted();
		}

		@Override
		public boolean muteExt() throws RemoteException {
			return mService.get().muteExt();
		}

		@Override
		public boolean mute() throws RemoteException {
			return mService.get().mute();
		}

		@Override
		public boolean seekDown() throws RemoteException {
			return mService.get().seekDown();
		}

		@Override
		public boolean seekUp() throws RemoteException {
			return mService.get().seekUp();
		}

		@Override
		public boolean setFrequency(int frequency) throws RemoteException {
			return mService.get().setFrequency(frequency);
		}

		@Override
		public void setVolume(int volume) throws RemoteException {
			mService.get().setVolume(volume);
		}

		@Override
		public boolean startRecording() throws RemoteException {
			return mService.get().startRecording();
		}

		@Override
		public void stopRecording() throws RemoteException {
			mService.get().stopRecording();
		}

		@Override
		public boolean unMute() throws RemoteException {
			return mService.get().unMute();
		}

		@Override
		public boolean unMuteExt() throws RemoteException {
			return mService.get().unMuteExt();
		}

		@Override
		public boolean speakerOn(boolean on) throws RemoteException {
			return mService.get().speakerOn(on);
		}

		@Override
		public int getFrequency() throws RemoteException {
			return mService.get().getFrequency();
		}

	}

	/**
	 * Routes FM to the speaker: the speaker path is enabled only if it is not already on, and the
	 * headset path is turned off.
	 */
	private void openSpeaker() {
		if (!mAudioManager.isSpeakerphoneOn()) {
			mAudioManager.setFmRadioSpeakerOn(true);
		}
		mAudioManager.setFmRadioHeadsetOn(false);
		mSpeakerOn = true;
	}

	/**
	 * Reverse of openSpeaker: the speaker path goes off if it is on, and the headset path goes on.
	 */
	private void closeSpeaker() {
		if (mAudioManager.isSpeakerphoneOn()) {
			mAudioManager.setFmRadioSpeakerOn(false);
		}
		mAudioManager.setFmRadioHeadsetOn(true);
		mSpeakerOn = false;
	}

	/**
	 * Turns off both FM output paths without changing mSpeakerOn.
	 */
	private void setAudioOut() {
		mAudioManager.setFmRadioSpeakerHeadsetOff();
	}

	/**
	 * Powers the tuner down. A transient-focus mute is undone first unless the user muted, so the
	 * hardware is not left silenced. The active output path is switched off and a 200 ms pause
	 * comes before the hardware off call. Returns true whenever a tuner is open, even if FM was
	 * already off.
	 */
	private boolean fmOff() {
		if (mMutedByTransientLossOfFocus) {
			mMutedByTransientLossOfFocus = false;
			if (!mMute) {
				unMuteExt();
			}
		}

		boolean bState = false;
		if (mFmRadio != null) {
			Log.e(TAG, "-----fmOff between ====== mSpeakerOn:" + mSpeakerOn);
			bState = true;
			if (isFmOn()) {
				if (mSpeakerOn) {
					mAudioManager.setFmRadioSpeakerOn(false);
				} else {
					mAudioManager.setFmRadioHeadsetOn(false);
				}
				try {
					Thread.sleep(200);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				mFmRadio.fmOff();
				mFmOn = false;
			}
		}

		return bState;
	}

	/**
	 * 打开FM功能。
	 * 
	 * @return 当前打开状态
	 */
	private boolean fmOn(int f,int v) {
		boolean bState = false;
		Log.d(TAG, "-----fmOn before======" + mFmOn);

		   // Focus is requested on every call, including when FM is already on.
		   if (mAudioManager != null) {
		   Log.d(TAG, "-------fmOn------requestAudioFocus");
		   mAudioManager.requestAudioFocus(mAudioFocusListener,
		   AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		   }  
		   Log.d(TAG, "fmOn mFmRadio:" + mFmRadio);
			if (mFmRadio != null) {
				bState = true;
				// Only a powered-off tuner is started, so f and v are ignored when FM is already
				// on. The result is true whenever a tuner is open.
				if (!isFmOn()) {
					mFmRadio.fmOn();
					// The hardware starts at volume 0 when the user has muted; otherwise unMute
					// applies mVolumeIndex.
					if (mMute) {
						Log.e(TAG, "fmOn hardware setVolume 0");
						Log.e(TAG, "XXX fmOn hardware setVolume 0");
						mFmRadio.setVolume(0);
					} else {
						unMute();
					}
					// mFmOn must be true before setFrequency and setVolume run, because both do
					// nothing while it is false.
					mFmOn = true;
					Log.i("xieqin", "freq & volumn = " + f + " " + v);
					setFrequency(f);
					// setVolume ignores v when it equals mVolumeIndex, and sends it to the
					// hardware only when not muted.
					setVolume(v);

					try {
						Thread.sleep(200);
					} catch (Exception e) {
						e.printStackTrace();
					}
					Log.e(TAG, "-----fmOn between ====== mSpeakerOn:"
							+ mSpeakerOn);
					// After a 200 ms settle, exactly one output path is enabled: the speaker if
					// mSpeakerOn is set, the headset otherwise.
					mAudioManager.setFmRadioSpeakerOn(mSpeakerOn);
					mAudioManager.setFmRadioHeadsetOn(!mSpeakerOn);

					mFmOn = true;
					Log.d(TAG, "------mFmOn====" + mFmOn);
				}
			}
		Log.d(TAG, "-----fmOn after======" + mFmOn);

		return bState;
	}

	private boolean startRecording() {
		return false;
	}

	private void stopRecording() {
	}

	private boolean cancelSearch() {
		return false;
	}

	private int[] getSearchList() {
		return null;
	}

	private boolean isFmOn() {
		return mFmOn;
	}

	private boolean isMuted() {
		return mMute;
	}

	/**
	 * User mute: silences the hardware and sets mMute, but only while FM is on. Otherwise it
	 * returns false and leaves mMute unchanged.
	 */
	private boolean mute() {
		boolean bstate = false;
		if (mFmRadio != null && mFmOn) {
			Log.d(TAG, "mute hardware mute 0");
			Log.e(TAG, "XXX mute hardware setVolume 0");
			 mFmRadio.setVolume(0);
			bstate = true;
			mMute = true;
		}
		return bstate;
	}

	/**
	 * Silences the hardware like mute but leaves mMute alone, for mutes imposed by the system
	 * rather than the user.
	 */
	private boolean muteExt() {
		boolean bstate = false;
		if (mFmRadio != null && mFmOn) {
			Log.e(TAG, "XXX muteExt hardware setVolume 0");
			mFmRadio.setVolume(0);
			bstate = true;
		}
		return bstate;
	}

	private void scan(int minFrequency) {
	}

	/**
	 * Returns true once the seek is issued, not whether it found a station; seekUp instead returns
	 * the hardware's own result.
	 */
	private boolean seekDown() {
		boolean bState = false;
		if (mFmRadio != null && mFmOn) {
			mFmRadio.seekDown();
			bState = true;
		};
		return bState;
	}

	private boolean seekUp() {
		boolean bState = false;
		if (mFmRadio != null && mFmOn) {
			bState = mFmRadio.seekUp();
		}
		return bState;
	}

	/**
	 * Tunes only while FM is on. The value is in hertz (87500000 for 87.5 MHz) and is cached in
	 * mFrequency for the notification.
	 */
	private boolean setFrequency(int frequency) {
		boolean bState = false;
		if (mFmRadio != null && mFmOn) {
			 mFmRadio.setFrequence(frequency);
			mFrequency = frequency;
			Log.d(TAG, "-----setFrequency  ===-----" + frequency );
			bState = true;
		}
		return bState;
	}

	/**
	 * Records and applies a new volume only while FM is on and only when it differs from
	 * mVolumeIndex. While muted, the value is stored for a later unMute but the hardware stays
	 * silent.
	 */
	private void setVolume(int volume) {
		if (mFmRadio != null && mFmOn) {
			if (mVolumeIndex != volume) {
				mVolumeIndex = volume;
				if (!mMute) {
					 mFmRadio.setVolume(volume);
				}	
			}
		}
	}

	/**
	 * Clears the user mute and restores mVolumeIndex. Unlike mute, it does not need FM to be on.
	 */
	private boolean unMute() {
		boolean bState = false;
		if (mFmRadio != null) {
			bState = true;
			
			mMute = false;
			Log.d(TAG, "unMute hardware mVolumeIndex:" + mVolumeIndex);
			Log.d(TAG, "XXX unMute hardware setVolume mVolumeIndex:" + mVolumeIndex);
			mFmRadio.setVolume(mVolumeIndex);
		}
		return bState;
	}

	/**
	 * Restores the volume and unmutes the hardware without changing mMute; it is used when a
	 * system-imposed mute ends.
	 */
	private boolean unMuteExt() {
		boolean bState = false;
		if (mFmRadio != null) {
			bState = true;
			Log.d(TAG, "XXX unMuteExt hardware setVolume mVolumeInde:" + mVolumeIndex);
			mFmRadio.setVolume(mVolumeIndex);
			Log.d(TAG, "XXX unMuteExt hardware unMute");
			mFmRadio.unMute();
		}
		return bState;
	}

	/**
	 * Returns true whenever a tuner is open, whether or not FM is on.
	 */
	private boolean speakerOn(boolean on) {
		boolean bState = false;
		if (mFmRadio != null) {
			bState = true;
			Log.d(TAG, "speakerOn mSpeakerOn:" + mSpeakerOn);
			Log.d(TAG, "speakerOn on:" + on);
			if (on) {
				openSpeaker();
			} else {
				closeSpeaker();
			}
		}
		return bState;
	}

	/**
	 * Reads the tuned frequency in hertz back from the hardware and caches it in mFrequency.
	 */
	private int getFrequency() {
		 mFrequency = mFmRadio.getFrequence();
		return mFrequency;
	}

	/**
	 * On a locale change, relabels the kept notification views in the new language and reposts the
	 * notification under id 1. Nothing happens unless startNotification has run.
	 */
	private void registerLanguageRerceiver() {
		if(mLanguageChangeReceiver == null){
			mLanguageChangeReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent bcIntent) {
					String action = bcIntent.getAction();
					if (action.equals(Intent.ACTION_LOCALE_CHANGED)) {
						if (mRemoteViews != null && mStatus != null) {
							mRemoteViews.setTextViewText(R.id.freq, "  " + getResources().getString(R.string.fmwidget_title) + String.valueOf(mFrequency / 1E6f) + " MHz");
							startForeground(1, mStatus);
						}
					} 
				}
			};
	
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
			registerReceiver(mLanguageChangeReceiver, iFilter);
		}	
	}

	private void registerHeadsetRerceiver() {
		if(mHeadsetReceiver == null){
			mInitialHeadsetPlugged = true;
			mHeadsetReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
						// A state extra of 1 means plugged; any other or missing value counts as
						// unplugged.
						mHeadsetPlugged = (intent.getIntExtra("state", 0) == 1);
						Log.d(TAG, "------Headset mHeadsetPlugged-----"
								+ mHeadsetPlugged);
						Log.d(TAG, "------Headset mWidgetIsCreate-----"
								+ mWidgetIsCreate);
						// The client is notified later through the main handler, while the widget
						// is told directly here.
						mHandler.post(mHeadsetPluginHandler);
						if (!mHeadsetPlugged&&mWidgetIsCreate) {
							Log.d(TAG, "!mHeadsetPlugged&&mWidgetIsCreate");
							FMWIDGET_MUSIC = true;
							FMwidget_earphoneAlam();
						}
					}
				}
			};
	
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction(Intent.ACTION_HEADSET_PLUG);
			registerReceiver(mHeadsetReceiver, iFilter);	
		}	
	}

	/**
	 * With a bound client, an unplug is reported through onDisabled and a plug through onEnabled
	 * (first event, after restoring the volume) or onReOpen. Without a client, an unplug turns FM
	 * off, stops the service, announces it is finished and leaves the foreground.
	 */
	final Runnable mHeadsetPluginHandler = new Runnable() {
		@Override
		public void run() {
			Log.d(TAG, "mHeadsetPluginHandler mCallbacks:"
					+ mCallbacks);
			if (mCallbacks != null) {
				if (!mHeadsetPlugged) {
					try {
						Log.d(TAG,
								"**********mHeadsetPluginHandler onDisabled*******");
						mCallbacks.onDisabled(81);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				} else {
					try {
						Log.d(TAG,
								"**********mHeadsetPluginHandler onEnabled*******");
						if (mInitialHeadsetPlugged) {
							Log.d(TAG,
									"XXX mHeadsetPluginHandler hardwre setVolume mVolumeIndex:"
											+ mVolumeIndex);
							mFmRadio.setVolume(mVolumeIndex);
							mCallbacks.onEnabled();
						} else {
							mCallbacks.onReOpen();
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			} else {
				Log.d(TAG, "-----mCallbacks == null------");
				Log.d(TAG, "-----mHeadsetPlugged:" + mHeadsetPlugged);
				if (!mHeadsetPlugged) {
					fmOff();
					stopSelf();
					sendBroadcast(new Intent("com.zenrilix.FM.finished"));
					stopForeground(true);
				}

			}
			// Cleared after the first event, plugged or not, so only the state delivered at
			// registration counts as initial.
			mInitialHeadsetPlugged = false;
		}
	};

	/**
	 * Accepts stop requests as the fmstopservicecommand action, or as radioservicecommand carrying
	 * command stop. Without a bound client, the service turns the widget off, announces it is
	 * finished, powers down and stops. With a client, it only reports onDisabled and does not
	 * power down itself.
	 */
	private void registerStopAudioPlaybackReceiver() {
		if(stopAudioPlaybackReceiver == null){
			stopAudioPlaybackReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					Log.d(TAG," ----registerStopAudioPlaybackReceiver----");
					String action = intent.getAction();
					Log.e(TAG," FMReceiver action="+action);
					String cmd = intent.getStringExtra("command");
					Log.e(TAG," FMReceiver cmd="+cmd);
					long t1 = intent.getLongExtra("time", 0);
					Log.e(TAG," FMReceiver time="+ (System.currentTimeMillis() - t1));
					boolean isSendFromFmRadio = intent.getBooleanExtra("isSendFromFmRadio", false);
					Log.d(TAG, " FMReceiver isSendFromFmRadio="+isSendFromFmRadio);
					boolean isHeadsetPullOut = intent.getBooleanExtra("fm.headset.pull.out", false);
					Log.d(TAG, " FMReceiver isHeadsetPullOut="+isHeadsetPullOut);
					if ("com.zenrilix.radio.fmstopservicecommand".equals(action) ||("com.android.radio.radioservicecommand".equals(action)&&("stop".equals(cmd)) )) {
						if (mCallbacks == null) {
							Log.d(TAG, " FMReceiver 1");
							if(mWidgetIsCreate) {
								Log.d(TAG, " FMReceiver 2");
								FMWIDGET_MUSIC = false;
								FMWidgetCMD_FMOff();
							}
							sendBroadcast(new Intent("com.zenrilix.FM.finished"));
							fmOff();
							stopSelf();
						} else {
							try {
								Log.d(TAG, " FMReceiver 3");
								mCallbacks.onDisabled(82);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}
					}
				}
	
			};
	
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.android.radio.radioservicecommand");
			filter.addAction("com.zenrilix.radio.fmstopservicecommand");
			registerReceiver(stopAudioPlaybackReceiver, filter);
		}
		
		
	}

	/**
	 * Only one callback is held: a new registration replaces the previous one, and unbinding
	 * clears it.
	 */
	public void registerCallbacks(IFMRadioServiceCallback cb) {
		mCallbacks = cb;
	}

	public void unregisterCallbacks() {
		mCallbacks = null;
	}

	/**
	 * Shows a centered toast using a custom layout of 180 by 100 pixels and the given text
	 * resource; value is a Toast duration constant.
	 */
	protected void showToast(int value, int textId) {
		View view = inflateView(R.layout.no_headset_toast);
		view.setLayoutParams(new ViewGroup.LayoutParams(180, 100));
		TextView tv = view.findViewById(R.id.message);
		tv.setText(textId);
		Toast toast = new Toast(getApplicationContext());
		toast.setView(view);
		toast.setDuration(value);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.show();
	}

	private View inflateView(int resource) {
		LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return vi.inflate(resource, null);
	}

	/**
	 * Follows music-stream volume changes while no transient-focus mute is active. A value below 1
	 * is pushed back up to 1 on the stream; any other value is applied to the tuner and reported
	 * to the client.
	 */
	private void registerVolumeReceiver() {
		if (mVolumeReceiver == null) {
			mVolumeReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (AudioManager.VOLUME_CHANGED_ACTION.equals(action)) {
						if (!mMutedByTransientLossOfFocus) {
							// A missing stream type defaults to the ring stream, so such
							// broadcasts are ignored.
							int volumeType = intent
									.getIntExtra(
											AudioManager.EXTRA_VOLUME_STREAM_TYPE,
											AudioManager.STREAM_RING);
							Log.d(TAG, "-----volumeType-----" + volumeType);
							if (volumeType == AudioManager.STREAM_MUSIC) {
								// A missing volume value falls back to mVolumeIndex, which
								// setVolume then treats as no change.
								int volume = intent.getIntExtra(
										AudioManager.EXTRA_VOLUME_STREAM_VALUE,
										mVolumeIndex);
								if (1 > volume) {
									mAudioManager.setStreamVolume(
											AudioManager.STREAM_MUSIC, 1, 0);
								} else {
									setVolume(volume);
									try {
										if (mCallbacks != null) {
											mCallbacks.onVolumeChange(volume);
										}
									} catch (RemoteException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				}
			};	
		}	

		IntentFilter filter = new IntentFilter(
				AudioManager.VOLUME_CHANGED_ACTION);
		registerReceiver(mVolumeReceiver, filter);
	}

	/**
	 * FM Widget
	 */

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handles widget clicks. The widget receiver is set up first so the command broadcasts
		// sent below find it. The speaker flag is passed on to the widget from speaker_domel.
		mWidgetIsCreate = mFmwidgetBroadcast.isCreateWidget();
		initWidgetIntentFilter();

		mFmwidgetBroadcast.setOpen(mSharedPrefs
				.getBoolean("speaker_domel", false));
		// mHeadsetPlugged is forced to true before its own check, so a click is dispatched
		// whenever a widget exists.
		if (mWidgetIsCreate) {
			Log.d(TAG, "lunchwidget!mHeadsetPlugged:" + mHeadsetPlugged);
			mHeadsetPlugged = true;
			if (mHeadsetPlugged) {
				// A restarted service may get a null intent, which then matches no action.
				String action = intent == null ? null : intent.getAction();
				if ("com.zenrilix.radio.fmwidget.previous".equals(action)) {
					if (isFmOn()) {
						FMwidgetCMD_FMSeekDown();
					} else {
						showToast(Toast.LENGTH_SHORT, R.string.radio_off_hint);
					}
				} else if ("com.zenrilix.radio.fmwidget.open".equals(action)) {
					// Turning FM on or off from the widget needs a wired headset, read from the
					// kernel switch state.
					if (hasHeadsetPlugIn())// headsetOk
					{
						if (isFmOn()) {
							FMWidgetCMD_FMOff();
						} else {
							FMwidgetCMD_FMOn();
						}
					} else {
						showToast(Toast.LENGTH_SHORT, R.string.dialog_message_launcher_no_headset);
					}
				} else if ("com.zenrilix.radio.fmwidget.sound".equals(action)) {
					if (isFmOn()) {
						// Toggles the output between speaker and headset, based on the saved
						// speaker choice.
						if (getFmWidgetSpeakStatus()) {
							FMWidgetCMD_FMSoundOff();
						} else {
							FMWidgetCMD_FMSoundOn();
						}
					} else {
						showToast(Toast.LENGTH_SHORT, R.string.radio_off_hint);
					}
				} else if ("com.zenrilix.radio.fmwidget.next".equals(action)) {
					if (isFmOn()) {
						FMwidgetCMD_FMSeekNext();
					} else {
						showToast(Toast.LENGTH_SHORT, R.string.radio_off_hint);
					}
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * @param action
	 *            action of the broadcast to send
	 */
	private void FMWidgetCmdBroadcast(String action) {
		// Each widget command is a plain broadcast that the receiver built in
		// initWidgetIntentFilter picks up.
		FMWidgetCmdIntent = new Intent(action);
		sendBroadcast(FMWidgetCmdIntent);
	}

	/**
	 * Seeks first show a searching toast, then send their command.
	 */
	private void FMwidgetCMD_FMSeekDown() {
		showToast(Toast.LENGTH_LONG, R.string.search_channel);
		FMWidgetCmdBroadcast("com.zenrilix.radio.fmwidget.cprevious");
	}

	private void FMwidgetCMD_FMSeekNext() {
		showToast(Toast.LENGTH_LONG, R.string.search_channel);
		FMWidgetCmdBroadcast("com.zenrilix.radio.fmwidget.cnext");
	}

	private void FMwidgetCMD_FMOn() {
		FMWidgetCmdBroadcast("com.zenrilix.radio.fmwidget.service.on");
	}

	private void FMWidgetCMD_FMOff() {
		Log.d(TAG, "ZZP FMWidgetCMD_FMOff");
		FMWidgetCmdBroadcast("com.zenrilix.radio.fmwidget.service.off");
	}

	private void FMWidgetCMD_FMSoundOn() {
		FMWidgetCmdBroadcast("com.zenrilix.radio.fmwidget.soundOn");
	}

	private void FMWidgetCMD_FMSoundOff() {
		FMWidgetCmdBroadcast("com.zenrilix.radio.fmwidget.soundoff");
	}

	/**
	 * Saves the speaker choice that onStart and getFmWidgetSpeakStatus read back.
	 */
	private void FMwidget_opSpeaker(boolean isOn) {
		mEdit = mSharedPrefs.edit();
		mEdit.putBoolean("speaker_domel", isOn);
		mEdit.commit();
	}

	/**
	 * Reloads the preferences and updates mSpeakerOn from speaker_domel, defaulting to headset
	 * when the key is unset.
	 */
	public boolean getFmWidgetSpeakStatus() {
		mSharedPrefs = SharedPreferencesHelper.getSharedPreferences(this);
		mSpeakerOn = mSharedPrefs.getBoolean("speaker_domel", false);
		return mSpeakerOn;
	}

	/**
	 * Warns about the pulled headset only if FM was on, and in every case asks the widget receiver
	 * to turn FM off.
	 */
	private void FMwidget_earphoneAlam() {
		if (mFmOn) {
			Log.d(TAG, "headset_plugin_out");
			showToast(Toast.LENGTH_LONG, R.string.headset_plugin_out);
		}
		Log.d(TAG, "FMwidget_earphoneAlam");
		FMWidgetCMD_FMOff();
	}

	public int getWidgetFreq() {
		return getFrequency();
	}

	public boolean getWidgetIsServiceOn() {
		return isFmOn();
	}

	/**
	 * Loads last_play_freq into the widget frequency, defaulting to 87.5 MHz.
	 */
	private void setWidgetChannelConfigue() {
		FMwidgetfreq = mSharedPrefs.getFloat("last_play_freq", 87.5F);
		old_FMwidgetfreq = FMwidgetfreq;
	}

	/**
	 * Reads the hardware frequency back after a seek and stores it in MHz, so 101300000 becomes
	 * 101.3.
	 */
	private void FMWidget_doSetNextAndPre_channel() {
		FMwidgetfreq = getFrequency() / 1E6f;
		setLastPlayFreqToSharePrefs(FMwidgetfreq);
	} 

	private void setLastPlayFreqToSharePrefs(float freq) {
		mEdit.putFloat("last_play_freq", freq);
		mEdit.commit();
	}

	/**
	 * Turns FM on at the saved frequency (87.5 becomes 87500000 Hz) and the system music volume,
	 * or 0 if that setting is missing. fmOn ignores its arguments when FM is already on, so a
	 * running tuner is not retuned here.
	 */
	private void FMwidget_doRestartFM() {
		setWidgetChannelConfigue();
		int volume = 0;
		try {
			volume = Settings.System.getInt(getContentResolver(),
					Settings.System.VOLUME_SETTINGS[AudioManager.STREAM_MUSIC]);
			Log.d(TAG, "FMwidget_doRestartFM volume:" + volume);
		} catch (Settings.SettingNotFoundException e) {
		}
		fmOn((int) (FMwidgetfreq * 1E6f), volume);
	}

	/**
	 * Saves the current frequency first, while the tuner can still report it. A
	 * NullPointerException, which getFrequency raises when no tuner is open, is swallowed so the
	 * rest still runs. FM is then turned off only if it is on.
	 */
	private void FMwidget_doPauseFM() {
		try {
			FMWidget_doSetNextAndPre_channel();
		} catch (NullPointerException e) {
		}
		if (isFmOn()) {
			Log.d(TAG, "FMwidget_doPauseFM");
			fmOff();
		}
	}

	/**
	 * Writes the widget frequency, tears down the widget receiver and marks the widget as gone, so
	 * later code skips widget handling.
	 */
	private void FMwidget_save() {
		mEdit.putFloat("last_play_freq", FMwidgetfreq);
		mEdit.commit();
		Log.d(TAG, "4" + mIntentReceiver + " mWidgetIsCreate: " + mWidgetIsCreate);
		if (mIntentReceiver != null) {
			unregisterReceiver(mIntentReceiver);
			mIntentReceiver = null;
		}
		mWidgetIsCreate = false;

	}

	/**
	 * Refreshes the widget when the last client leaves: retunes to last_play_freq (87.5 MHz if
	 * unset), switches to the speaker when mWidgetIsSoundOpen is set, and notifies the provider.
	 */
	private void synWidgetButtonColor() {
		if (mFmwidget != null) {
			setFrequency((int)(mSharedPrefs.getFloat("last_play_freq", 87.5F) * 1E6f));
			if (mWidgetIsSoundOpen) {
				openSpeaker();
				mFmwidget.notifyChange(this, true, 0);
			}
			mFmwidget.notifyChange(this, true, 1);
		}
	}

	/**
	 * Builds and registers the widget receiver at most once, and only when a widget exists.
	 */
	private void initWidgetIntentFilter() {
		Log.d(TAG, "1" + mIntentReceiver);
		if (mIntentReceiver != null || !mWidgetIsCreate) {
			return;
		}
		if (mIntentReceiver == null) {
			Log.d(TAG, "2" + mIntentReceiver);
			mIntentReceiver = new BroadcastReceiver() {
	
				@Override
				public void onReceive(Context context, Intent intent) {
					// Each widget action is carried out and the provider notified; performUpdate
					// then refreshes the widget ids the intent carries, if any.
					String action = intent.getAction();
					Log.e(TAG, "FMReceiver2--action="+action);
					// Turning on also refreshes the speaker indicator when speaker output is
					// saved.
					if (action.equals("com.zenrilix.radio.fmwidget.service.on")) {
						FMwidget_doRestartFM();
						mFmwidget.notifyChange(FmRadioService.this, true, 1);
						if (getFmWidgetSpeakStatus()) {
							mFmwidget.notifyChange(FmRadioService.this, true, 0);
						}
					} else if (action.equals("com.zenrilix.radio.fmwidget.service.off")) {
						FMwidget_doPauseFM();
						mFmwidget.notifyChange(FmRadioService.this, false, 1);
					} else if (action.equals("com.zenrilix.radio.fmwidget.cprevious")) {
						// After seeking, the hardware frequency is read back and saved, so the
						// widget and a later restart use the new station.
						seekDown();
						FMWidget_doSetNextAndPre_channel();
						mFmwidget.notifyChange(FmRadioService.this, false, 4);
					} else if (action.equals("com.zenrilix.radio.fmwidget.cnext")) {
						seekUp();
						FMWidget_doSetNextAndPre_channel();
						mFmwidget.notifyChange(FmRadioService.this, false, 3);
					} else if (action.equals("com.zenrilix.radio.fmwidget.soundOn")) {
						openSpeaker();
						FMwidget_opSpeaker(true);
						mFmwidget.notifyChange(FmRadioService.this, true, 0);
					} else if (action
							.equals("com.zenrilix.radio.fmwidget.soundoff")) {
						closeSpeaker();
						FMwidget_opSpeaker(false);
						mFmwidget.notifyChange(FmRadioService.this, false, 0);
					} else if (action.equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
						mFmwidget.notifyChange(FmRadioService.this, false, 4);
						String country = Locale.getDefault().getCountry();
						String language = Locale.getDefault().getLanguage();
						Log.d(TAG, "a=" + mLanguage + ", b=" + language);
						Log.d(TAG, "a=" + mCountry + ", b=" + country);
						if (!mLanguage.equals(language)
								|| !mCountry.equals(country)) {
							Log.e(TAG, "language~~~~~~~~~~`");
							mLanguage = language;
							mCountry = country;
							// the widget is refreshed 4.5 s later by handling this intent
							// again; the main thread is not held meanwhile
							mHandler.postDelayed(new Runnable() {
								public void run() {
									if (mIntentReceiver != null) {
										mIntentReceiver.onReceive(FmRadioService.this, intent);
									}
								}
							}, 4500);
							return;
						}
						mFmwidget.notifyChange(FmRadioService.this, true, 1);
						if (getFmWidgetSpeakStatus()) {
							mFmwidget.notifyChange(FmRadioService.this, true, 0);
						}

					}
					int[] appWidgetIds = intent
							.getIntArrayExtra("appWidgetIds");
					mFmwidget.performUpdate(FmRadioService.this, appWidgetIds);
				}
			};
		}

		widgetFilter.addAction("com.zenrilix.radio.fmwidget.service.on");
		widgetFilter.addAction("com.zenrilix.radio.fmwidget.service.off");
		widgetFilter.addAction("com.zenrilix.radio.fmwidget.cprevious");
		widgetFilter.addAction("com.zenrilix.radio.fmwidget.cnext");
		widgetFilter.addAction("com.zenrilix.radio.fmwidget.soundOn");
		widgetFilter.addAction("com.zenrilix.radio.fmwidget.soundoff");
		widgetFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
		if (mWidgetIsCreate) {
			registerReceiver(mIntentReceiver, widgetFilter);
		}
	}

	/**
	 * Reads the wired-headset switch state from sysfs; trimmed content of 1 or 2 counts as a
	 * headset. If the file is missing or unreadable, the default string 3 stays, so the result is
	 * false.
	 */
	private boolean hasHeadsetPlugIn() {
		String headset = "3";
		try {
			FileReader reader = new FileReader("/sys/class/switch/h2w/state");
			char[] data = new char[1024];
			int size = reader.read(data, 0, data.length);
			reader.close();
			 headset = new String(data, 0, size);
		} catch (FileNotFoundException e) {
			Log.d("MicTestActivity",
					"This kernel does not have wired headset support");
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "-----headset value====" + headset);
		if (headset.trim().equals("1") || headset.trim().equals("2")) {
			Log.d(TAG, "*****************************");
			return true;
		}
		return false;
	}

}
