/*
 * Runs the FM radio screen. It binds to FmRadioService, starts and tunes the radio through the
 * IFMRadioService binder, and shows the radio's state in a dial pointer, a frequency label, mute
 * and speaker icons and eight preset buttons backed by FmDBService. The lifecycle sets the order:
 * onStart binds, onResume reloads preferences, lays out the dial and starts a thread that waits
 * for onServiceConnected before calling doStartFM, onPause saves preferences, and onStop unbinds.
 * Seeks and auto scans run on worker threads and report back through Handlers created on the main
 * thread, which update the views. Service callbacks react to headset and pause events, and the
 * home screen widget is kept informed through FMwidgetBroadcast.
 */
package com.zenrilix.radio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrilix.radio.fmwidget.FMwidgetBroadcast;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Frequencies use three units here: mFreq is a float in MHz, mMinFrequency and mMaxFrequency are
 * in Hz, and the dial fields mFreqMin and mFreqMax are in kHz. Any value that moves from one of
 * these to another must be scaled by the right factor.
 */
public class FmPlayerActivity2 extends Activity implements OnClickListener {
    /**
     * Set when a station is picked in the station list, so the next onResume starts the service
     * wait thread again; onResume clears it.
     */
    private boolean mIsTuneFromStationlist = false;
    /**
     * False until the first onResume has started the wait thread; later resumes only refresh the
     * UI.
     */
    private boolean mHasInit = false;
    private ImageView mOnOffButton;
    private ImageView mForwardButton;
    private ImageView mBackButton;
    private ImageView mMuteButton;
    private ImageView mSpeakerButton;
    private Button mPointerButton;
    /**
     * Eight slots, matching the most presets setupPresetLayout will show; a slot stays null if the
     * layout has no button with that id.
     */
    private Button[] mPresetButtons = {null, null, null, null, null, null, null, null};
    private TextView mFrequencyValue;
    /**
     * The headset dialog built by onCreateDialog, kept so onPause can check whether it is on
     * screen.
     */
    private Dialog mNoheadsetDialog = null;
    private TelephonyManager mTmgr;
    private LinearLayout mBackgroundLayout;
    /**
     * Both are set by loadConfigure in onResume, so anything that writes preferences needs a
     * resume to have happened first.
     */
    SharedPreferences.Editor mEdit;
    SharedPreferences mSharedPrefs ;

    private FmDBService mFmDBService;
    /**
     * Holds one favourite row and is stored as a preset button's tag; a null tag marks an empty
     * slot.
     */
    public class PresetTag {
        private long mPresetTagId = -1;
        private String mPresetTagName = "";
        private float mPresetTagFreq = 0;
        public PresetTag(long id, String name, float freq) {
            mPresetTagId = id;
            mPresetTagName = name;
            mPresetTagFreq = freq;
        }

        public long getId() {
            return mPresetTagId;
        }

        public String getName() {
            return mPresetTagName;
        }

        public float getFreq() {
            return mPresetTagFreq;
        }
    }

    /**
     * The preset last clicked or long pressed; the rename and delete dialogs act on it.
     */
    private PresetTag mPresetTag;

    /**
     * The frequency before the last station-list pick. onServiceConnected compares it with mFreq
     * to decide whether to retune.
     */
    private float mOldFreq = 0f;
    private boolean mPauseing = true;
    /**
     * Dial geometry set by computeAngleRelated. The dial spans mAngleRange = mAngle1 + PI +
     * mAngle2 radians, with mAngle1 before the top half circle and mAngle2 after it, and
     * mFreqPerAngle converts radians of travel into kHz.
     */
    private double mAngle1 = 0.0d;
    private double mAngle2 = 0.0d;
    private double mAngleRange = 0.0d;
    private int mFreqMin = 0;
    private int mFreqMax = 0;
    private int mFreqRan = 0;
    private double mFreqPerAngle = 0.0d;

    /**
     * Set by checkCallStatus when the screen opens during a call, which keeps onResume from
     * starting the radio.
     */
    private boolean mStartInCall = false;
    private boolean mStartInAirplane = false;

    /**
     * Shared widget state; this screen records in it whether the main screen started the radio and
     * which channel plays.
     */
    private FMwidgetBroadcast mFmwidgetBroadcast = FMwidgetBroadcast.getInstance();

    private boolean mSpeakerOpen = false; 
    private boolean mHeadsetPlugIn = false;

    /**
     * Static, so every instance of this screen shares it. onServiceConnected sets it, onStop
     * clears it, and the radio calls check it for null first.
     */
    private static IFMRadioService mService = null;
    /**
     * Set by ServiceBinder for any bound context and cleared when the last one unbinds or the
     * service disconnects.
     */
    public static IFMRadioService sService = null;


    private int mMaxChannelNo = -1;
    private boolean mScanner = false;
    /**
     * Mirrors the service's mute state. It is read from isMuted on connect and decides whether a
     * finished scan unmutes.
     */
    private boolean mMuteStatus = false;
    private boolean mList = false;
    private int mChannelIndex = 0;
    private int mMaxFrequency = 0;
    private int mMinFrequency = 0;
    private int iChIndex = 0;
    /**
     * Current frequency in MHz. loadConfigure replaces it from preferences on every resume, so a
     * new value must also be written to preferences to survive.
     */
    private float mFreq = 97.1f;
    /**
     * Prefix of the preference keys for the band limits, giving the keys America_min and
     * America_max.
     */
    private String region = "America";
    /**
     * Volume handed to fmOn; onResume reads the music stream's system setting into it.
     */
    private int mVolumeValue = 3;
    private Dialog scanDialog;
    private ProgressBar mDialogProgressBar;
    private TextView mDialogTextView1;
    private TextView mDialogTextView2;
    /**
     * Stations found by the running auto scan, shown in the scan dialog.
     */
    private int channelCount = 0;
    /**
     * Spinner shown during a seek. While it is non-null a new seek is refused, and
     * progressDialog_handler clears it.
     */
    private ProgressDialog progressDialog;
    /**
     * Request codes for startActivityForResult, told apart in onActivityResult.
     */
    private static final int LISTVIEWACTVITY = 19;
    private static final int SETTINGACTIVITY = 18;
    private static final int MENU_STATION = 13;
    private static final int MENU_SCAN = 14;
    /**
     * Dialog ids for showDialog; the scan dialog uses the literal id 2.
     */
    private static final int Dialog_headset_disconnected = 4;
    private static final int Dialog_presets_options = 5;
    private static final int Dialog_presets_input_name = 6;
    private static final int Dialog_presets_delete = 7;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                dialog = buildDialog(this);
                break;
            case Dialog_headset_disconnected:
                dialog = createHeadsetDialog(this);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                mNoheadsetDialog = dialog;
                break;
            case Dialog_presets_options:
                dialog = createPresetOptionsDlg(this);
                break;
            case Dialog_presets_input_name:
                dialog = createPresetRenameDlg(this);
                break;
            case Dialog_presets_delete:
                dialog = createPresetDelDlg(this);
                break;
            default:
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }

    @Override
    public void onCreate(Bundle icicle) {
        Log.d("FmPlayerActivity", "onCreate");
        super.onCreate(icicle);
        // Must come before setContentView, as the platform requires for window features.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fmradio);
        // Makes the volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        mFmDBService = new FmDBService(this);

        mBackgroundLayout = this.findViewById(R.id.fmradio);
        mFrequencyValue = this.findViewById(R.id.freq);
        mSpeakerButton = this.findViewById(R.id.out_device);
        if (mSpeakerButton != null) {
            mSpeakerButton.setOnClickListener(mSpeakerClickListener);
        }
        mMuteButton = this.findViewById(R.id.mute);
        if (mMuteButton != null) {
            mMuteButton.setOnClickListener(mMuteClickListener);
        }
        mForwardButton = this.findViewById(R.id.seek_right);
        if (mForwardButton != null) {
            mForwardButton.setOnClickListener(mForwardClickListener);
        }
        mBackButton = this.findViewById(R.id.seek_left);
        if (mBackButton != null) {
            mBackButton.setOnClickListener(mBackClickListener);
        }
        mOnOffButton = this.findViewById(R.id.power);
        if (mOnOffButton != null) {
            mOnOffButton.setOnClickListener(mTurnOnOffClickListener);
        }
        mPointerButton = this.findViewById(R.id.pointer);
        if (mPointerButton != null) {
            mPointerButton.setOnTouchListener(mPointerTouchListener);
        }
        mPresetButtons[0] = this.findViewById(R.id.presets_button_1);
        mPresetButtons[1] = this.findViewById(R.id.presets_button_2);
        mPresetButtons[2] = this.findViewById(R.id.presets_button_3);
        mPresetButtons[3] = this.findViewById(R.id.presets_button_4);
        mPresetButtons[4] = this.findViewById(R.id.presets_button_5);
        mPresetButtons[5] = this.findViewById(R.id.presets_button_6);
        mPresetButtons[6] = this.findViewById(R.id.presets_button_7);
        mPresetButtons[7] = this.findViewById(R.id.presets_button_8);
        // Null buttons are skipped, so a layout without some of the preset ids still loads.
        for (int nButton = 0; nButton < 8; nButton++) {
            if (mPresetButtons[nButton] != null) {
                mPresetButtons[nButton].setOnClickListener(mPresetButtonClickListener);
                mPresetButtons[nButton].setOnLongClickListener(mPresetButtonOnLongClickListener);
            }
        }
        IntentFilter intentFilter = new IntentFilter();
        // Any broadcast of this action finishes the screen.
        intentFilter.addAction("com.zenrilix.FM.finished");
        registerReceiver(mReceiver, intentFilter);
    }

    /**
     * Finishes the screen and sets mStartInCall when the phone is ringing or off hook, so onResume
     * skips starting the radio.
     */
    private void checkCallStatus() {
        mTmgr= (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (mTmgr!= null && mTmgr.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            Toast.makeText(this, R.string.cannot_startup_during_call, Toast.LENGTH_SHORT).show();
            mStartInCall=true;
            // finish() only schedules the close; the rest of onResume still runs after this
            // returns, but does not start the radio.
            finish();
        } else {
            mStartInCall=false;
        }
    }

    /**
     * Opens CheckActivity; its result comes back in onActivityResult under LISTVIEWACTVITY.
     */
    public void showListView()
    {
        startActivityForResult(new Intent(this, CheckActivity.class), LISTVIEWACTVITY);
    }
    @Override
    public void onRestart() {
        Log.d("FmPlayerActivity", "onRestart");
        super.onRestart();
        Log.d("FmTrace", "onRestart FMplayer");
    }

    @Override
    public void onStop() {
        Log.d("FmPlayerActivity", "onStop");

        try {
            if (null != mThrScan) {
                mThrScan.join();
            }
            // Runs before unbinding because it asks the service whether FM is on.
            fmWidgetkeyPressEvent();
            mChannelEventHandler.removeMessages(SEARCH_CHANNEL);
            mChannelEventHandler.removeMessages(CHANNEL_SEARCH);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.d("FmPlayerActivity", "-----unbindForService--------");
        unbindFromService(this);
        mService = null;
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("FmPlayerActivity", "onStart");
        if (!bindToService(this, mServiceConnection)) {
            Log.d("FmPlayerActivity", "onStart: Failed to Start Service");
        } else {
            Log.d("FmPlayerActivity", "onStart: Start Service completed successfully");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        loadConfigure();
        // Only country 1 is used; it selects the dial geometry in computeAngleRelated.
        int country = 1;
        int nBackgroundPic = getBackgroundPic(country);
        layoutBackgroundPicture(nBackgroundPic, country);
        checkCallStatus();

        mHeadsetPlugIn = hasHeadsetPlugIn();
        Log.d("FmPlayerActivity", "------mHeaderPlugIn======" + mHeadsetPlugIn);
        // Without a headset the blocking dialog is shown, but the radio start below still goes
        // ahead.
        if (!mHeadsetPlugIn) {
            showDialog(Dialog_headset_disconnected);
        }

        try {
            // If the setting is missing, mVolumeValue keeps its previous value, which is 3 the
            // first time.
            mVolumeValue = Settings.System.getInt(getContentResolver(),
                    Settings.System.VOLUME_SETTINGS[AudioManager.STREAM_MUSIC]);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        Log.d("FmPlayerActivity", "onResume mService:" + mService);
        Log.d("FmPlayerActivity", "onResume mHasInit:" + mHasInit);
        // The radio is started only on the first resume or after a station was picked from the
        // list, and never during a call; other resumes just refresh the UI.
        if ((!mHasInit || mIsTuneFromStationlist) && !mStartInCall) {
            if (!mHasInit) {
                mHasInit = true;
            }
            if (mIsTuneFromStationlist) {
                mIsTuneFromStationlist = false;
            }
            initiateCheckIfServiceCreateThread();
        }
        Log.d("FmTrace", "onResmue FMplayer:" + mFmwidgetBroadcast.isCreateWidget());
        // Runs on every resume, so the label, pointer, speaker icon and presets match the
        // preferences loaded above.
        updateStationInfoToUI();
    }

    private Thread mCheckIfServiceCreate = null;
    /**
     * Polls every 200 ms until onServiceConnected has set mService, then starts the radio once and
     * ends by interrupting itself. Any exception, including an interrupt during sleep, also ends
     * the loop; onDestroy interrupts it.
     */
    private Runnable doCheckIfServiceCreate = new Runnable() {
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(200);
                    if (mService != null) {
                        doStartFM();
                        mFmwidgetBroadcast.setStartMainActivity(true);
                        Thread.currentThread().interrupt();
                    }
                } catch (Exception e) {
                    Log.d("FmPlayerActivity","RunningThread InterruptedException");
                    Thread.currentThread().interrupt();
                }
            }
        }
    };
    /**
     * A thread object can be started only once, so a finished thread is replaced by a new one. A
     * thread that is still waiting is left alone, and no second one starts.
     */
    private void initiateCheckIfServiceCreateThread() {
        if (null == mCheckIfServiceCreate) {
            mCheckIfServiceCreate = new Thread(null, doCheckIfServiceCreate, "CheckIfServiceCreateThread");
        }
        if (mCheckIfServiceCreate.getState() == Thread.State.TERMINATED) {
            mCheckIfServiceCreate = new Thread(null, doCheckIfServiceCreate, "CheckIfServiceCreateThread");
        }
        if (mCheckIfServiceCreate.getState() == Thread.State.NEW) {
            mCheckIfServiceCreate.start();
        }
    }

    /**
     * Does nothing before the service is connected; the choice is still kept in mSpeakerOpen.
     */
    private void openSpeaker(boolean open){
       if (mService != null) {
              try {
                  mService.speakerOn(open);
              } catch (RemoteException e) {
                  e.printStackTrace();
              }
       }
     }

    @Override
    public void onPause() {
        Log.d("FmPlayerActivity", "onPause");
        Log.d("FmPlayerActivity", "DBG onPause");
        super.onPause();

        // While the headset dialog is showing, the service is told to set its audio output before
        // the screen goes.
        if (mNoheadsetDialog != null && mNoheadsetDialog.isShowing()) {
            Log.d("FmPlayerActivity", "ZZZZZZZZZZZZZP1 onPause");
            if (mService != null) {
                try {
                    Log.d("FmPlayerActivity", "ZZZZZZZZZZZZZP onPause");
                    mService.setAudioOut();
                } catch (RemoteException e) {
                }
            }
        }
        if (!isFmOn()) {
            closeRadio();
        }
        if (scanDialog != null && scanDialog.isShowing()) {
            scanDialog.dismiss();
        }
        // Stores mFreq and mSpeakerOpen so loadConfigure can restore them.
        saveConfigure();
        // Removed so the next onResume checks the headset again and rebuilds the dialog.
        removeDialog(Dialog_headset_disconnected);

    }

    /**
     * Returns false when the service is not connected or the remote call fails, so callers treat
     * an unbound service as radio off.
     */
    private boolean isFmOn() {
        boolean fmOn = false;
        if (mService != null) {
            try {
                fmOn = mService.isFmOn();
            } catch (RemoteException e) {
            }
        }
        
        return fmOn;
    }

    @Override
    public void onDestroy() {
        Log.d("FmPlayerActivity", "onDestroy");
        unregisterReceiver(mReceiver);
        if (mCheckIfServiceCreate != null) {
            mCheckIfServiceCreate.interrupt();
        }
        mFmDBService.close();
        super.onDestroy();
    }

    /**
     * Lets other components close this screen by broadcasting com.zenrilix.FM.finished.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent){
            if (intent.getAction().equals("com.zenrilix.FM.finished")) {
                FmPlayerActivity2.this.finish(); 
            }
       }
       
    };

    /**
     * Turns FM off, tells the widget that the main screen no longer runs the radio, and finishes
     * the screen; the power button, onPause and the headset dialog use it.
     */
    private void closeRadio() {             
        mList = false;

        doPauseFM();
        fmWidgetSaveMainStatus(false);
        finish();
    }

    /**
     * Needs loadConfigure to have set mEdit. Saving here matters because the next onResume reloads
     * mFreq from this key.
     */
    private void setLastPlayFreqToSharePrefs(float freq) {
        mEdit.putFloat("last_play_freq", freq);
        mEdit.commit();
    }

    @Override
    //menu played in the bottom    
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d("FmPlayerActivity", "onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu);
        menu.add(0, MENU_STATION, 0, R.string.stations).setIcon(R.drawable.ic_menu_party_shuffle);
        menu.add(0, MENU_SCAN, 0, R.string.auto_scanner).setIcon(R.drawable.fm_search1);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case MENU_STATION:
                showListView();
                break;
            case MENU_SCAN:
                // Earlier scan results are deleted first so the list holds only what this scan
                // finds; scanning needs the radio on.
                if (isFmOn()) {
                    mFmDBService.deleteAllFmData();
                    Log.i("FmPlayerActivity", "before auto search delete data first!");
                    doAutoSearch();
                } else {
                    Toast.makeText(getBaseContext(),
                            getResources().getString(R.string.radio_off_hint),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SETTINGACTIVITY) {
            if (resultCode == Activity.RESULT_CANCELED) {
                Log.i("FmPlayerActivity", "you click the cancel button");
            } else if (resultCode == Activity.RESULT_OK) {
                Bundle bundle =data.getExtras();
                // Only a result with extras starts a scan; the region extra is only logged here.
                if (null != bundle) {
                    Log.i("nation", bundle.getString("region"));
                    showDialog(2);
                    //Start the auto search
                    doAutoScanFrequency();
                }
            }
        } else if (requestCode == LISTVIEWACTVITY) {
            if (resultCode == Activity.RESULT_CANCELED) {
                Log.i("FmPlayerActivity", "you click the cancel button");
            } else if (resultCode == Activity.RESULT_OK) {
                Bundle bundle =data.getExtras();
                // The chosen row's _id and frequence extras become the current station. mOldFreq
                // keeps the old value so onServiceConnected retunes after the rebind, and the
                // preference write keeps loadConfigure in onResume from restoring the old
                // frequency.
                if (null != bundle) {
                    iChIndex = bundle.getInt("_id");
                    mOldFreq = mFreq;
                    mFreq = bundle.getFloat("frequence");
                    Log.d("FmPlayerActivity","chennel = " + iChIndex + ",mFreq = " + mFreq);
                    mIsTuneFromStationlist = true;
                    // Need to update the Channel and Channel name on the Main UI
                    mFrequencyValue.setText(mFreq + "");
                    // Refreshes the whole station UI 200 ms later through progressDialog_handler.
                    dealMessage();
                    setLastPlayFreqToSharePrefs(mFreq);
                }
            }
        }
    }

    /**
     * Mutes the output and tunes to the low band edge, so each seekUp walks the band upward from
     * there. showDialog(2) builds the scan dialog on first use, which sets mDialogProgressBar
     * before it is reset here.
     */
    private void doAutoSearch() {
        if (mService != null) {
            try {
                mService.muteExt();
                // mMinFrequency is in Hz, 87000000 with the default band.
                mService.setFrequency(mMinFrequency);
                showDialog(2);
                mDialogProgressBar.setProgress(0);
                channelCount=0;
                doAutoScanFrequency();
            } catch (Exception e) {
                Log.e("FmPlayerActivity", "Exception" + e.getMessage());
            }
        }
    }

    /**
     * Reads the band limits for region and converts them from MHz to Hz, with defaults of 87.0 and
     * 108.0, so 87.0 becomes 87000000. Also restores the speaker choice, on by default, and the
     * last frequency, 97.1 MHz by default.
     */
    private void loadConfigure(){
        mSharedPrefs = SharedPreferencesHelper.getSharedPreferences(this);
        mEdit = mSharedPrefs.edit();

        StringBuffer _max_key = new StringBuffer(region);
        _max_key.append("_max");
        StringBuffer _min_key = new StringBuffer(region);
        _min_key.append("_min");
        Log.d("FmPlayerActivity", "loadConfigure _min_key.toString():" + _min_key.toString()); 
        Log.d("FmPlayerActivity", "loadConfigure _max_key.toString():" + _max_key.toString());
        mMinFrequency = (int) (mSharedPrefs.getFloat(_min_key.toString(), 87.0f) * 1000000);
        mMaxFrequency = (int) (mSharedPrefs.getFloat(_max_key.toString(), 108.0f) * 1000000);
        mSpeakerOpen = mSharedPrefs.getBoolean("speaker_domel", true);
        Log.d("FmPlayerActivity", "-----loadConfigure mSpeakerOpen:" + mSpeakerOpen);

        mFreq = mSharedPrefs.getFloat("last_play_freq", 97.1f);
        Log.d("FmPlayerActivity", "-----loadConfigure mFreq:" + mFreq);

        Log.d("FmPlayerActivity", "-----loadConfigure-----");
    }

    /**
     * Uses mEdit from loadConfigure, so it must follow a resume.
     */
    private void saveConfigure() { 
        mEdit.putFloat("last_play_freq", mFreq);
        mEdit.putBoolean("speaker_domel", mSpeakerOpen);
        mEdit.commit();
        Log.d("FmPlayerActivity", "-----saveConfigure mSpeakerOpen:" + mSpeakerOpen);
        Log.d("FmPlayerActivity", "-----saveConfigure mFreq:" + mFreq);
        Log.d("FmPlayerActivity", "-----saveConfigure-----");
    }

    /**
     * Runs one scan step. A worker thread seeks up once, reads where the tuner stopped and posts
     * that frequency to mChannelEventHandler as SEARCH_CHANNEL. The handler decides whether to
     * post CHANNEL_SEARCH, which calls this method again, so steps run one after another, each on
     * a new thread. mThrScan holds the latest step, which onStop and DISMISS_DIALOG join.
     */
    private void doAutoScanFrequency()
    {
        mThrScan = new Thread() {
            public void run() {
                // If the service is not connected, the step reports mMinFrequency.
                int serchFreq = mMinFrequency;
                synchronized (this) {
                    if (mService != null) {
                        try {
                            boolean isSeek = mService.seekUp();
                            // A failed seek returns without posting, so no further step is queued
                            // and the dialog stays up until its button is pressed.
                            if (isSeek == false) {
                                return;
                            }
                            serchFreq = mService.getFrequency();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The seek runs off the main thread; its result is handed to the handler on the
                // main thread because the handler updates views.
                Message msg = mChannelEventHandler.obtainMessage(SEARCH_CHANNEL,
                        Integer.valueOf(serchFreq));
                mChannelEventHandler.sendMessageDelayed(msg, 0);
            }
        };
        mThrScan.start();
    }

     /**
      * Created on the main thread, so its messages run there and may update the scan dialog.
      * CHANNEL_SEARCH starts the next step, and SEARCH_CHANNEL records one found station.
      */
     private Handler mChannelEventHandler = new Handler() {
         @Override
         public void handleMessage(Message msg) {
             switch (msg.what) {
                 case CHANNEL_SEARCH:
                     doAutoScanFrequency();
                     break;
                 case SEARCH_CHANNEL:
                     Integer searchFreq = (Integer) msg.obj;
                     channelCount +=1;
                     // Progress counts whole MHz above the band start: 97100000 Hz with the
                     // default start of 87000000 gives 10, on a scale of 21 set in buildDialog.
                     mDialogProgressBar.setProgress((searchFreq - mMinFrequency) / 1000000);
                     mDialogTextView1.setText(getResources().getString(
                             R.string.autosearch_dialog_text1_1)
                             + (float) searchFreq / 1000000
                             + " "
                             + getResources().getString(R.string.autosearch_dialog_text1_2));
                     mDialogTextView2.setText(getResources().getString(R.string.autosearch_dialog_text2_1) + " "
                                              + channelCount + " "
                                              + getResources().getString(R.string.autosearch_dialog_text2_2));
                  Log.d("FmPlayerActivity", "------autoSearch frequenvy===" + searchFreq);

                  //I write the freq into database,which used in LISTVIEWACTVITY to refresh the UI
                  int spaceStart=87000000;
                  int spaceEnd=108000000;

                  // Only frequencies from 87 to 108 MHz are stored, converted to MHz, so 97100000
                  // is stored as 97.1.
                  if(searchFreq >= spaceStart && searchFreq <= spaceEnd){
                      Log.d("FmPlayerActivity", "------autoSearch frequenvy=== add" );
                      mFmDBService.addFmData((float) searchFreq / 1000000);
                  }
                  Log.d("FmPlayerActivity","------searchFreq float=====" +(float)searchFreq / 1000000);
                  // Reaching the top of the band ends the scan. The tuner goes back to mFreq, the
                  // output is unmuted unless the user had muted it, and the station list opens on
                  // the new results.
                  if (searchFreq >= mMaxFrequency) {
                      tuneRadio();
                      updateStationInfoToUI();
                      try {
                          if (mService != null){
                            if (!mMuteStatus) {
                                mService.unMuteExt();
                            }
                          }
                      } catch (RemoteException e) {
                          e.printStackTrace();
                      }
                      scanDialog.dismiss();
                      showListView();
                      break;
                  }
                  // Otherwise the next step is queued. Going through the handler keeps each seek
                  // separate and lets removeMessages stop the chain.
                  Message msgFrequency = mChannelEventHandler.obtainMessage(CHANNEL_SEARCH);
                  mChannelEventHandler.sendMessageDelayed(msgFrequency, 0);
                  break;

             // Confirm button of the scan dialog: ends the scan as onStop does, tunes back to
             // mFreq, unmutes unless the user muted, and opens the station list.
             case DISMISS_DIALOG:
                 try {
                     // Joining first lets a running seek finish, so the message it posts is
                     // removed along with any queued step.
                     if (null != mThrScan) {
                         mThrScan.join();
                     }
                     mChannelEventHandler.removeMessages(SEARCH_CHANNEL);
                     mChannelEventHandler.removeMessages(CHANNEL_SEARCH);
                     if (mService != null) {
                        tuneRadio();
                        if(!mMuteStatus){
                    	   mService.unMuteExt();
                        }
                     }
                 } catch (RemoteException | InterruptedException e) {
                     e.printStackTrace();
                 }
                 scanDialog.dismiss();
                 showListView();
                 break;

             default:
                 break;
             }
         }
     };

    /**
     * Message codes for mChannelEventHandler.
     */
    private static final int CHANNEL_SEARCH = 0;
    private static final int SEARCH_CHANNEL = 1;
    private static final int DISMISS_DIALOG = 2;

     /**
      * Builds the auto scan dialog and keeps its progress bar and labels in fields that the scan
      * handler updates. onCreateDialog builds it once, so the bar's maximum is the band width in
      * whole MHz at that moment, 21 for 87 to 108 MHz. It cannot be cancelled; its button posts
      * DISMISS_DIALOG to stop the scan.
      */
     private Dialog buildDialog(Context context) {
         View view = LayoutInflater.from(this).inflate(R.layout.autosearch_dialog, null);
         Builder builder = new AlertDialog.Builder(context);
         builder.setIcon(R.drawable.progress_icon);
         builder.setTitle(R.string.progress_title);
         builder.setView(view);
         mDialogProgressBar = view.findViewById(R.id.dialog_progressbar);
         mDialogTextView1 = view.findViewById(R.id.dialog_text1);
         mDialogTextView2 = view.findViewById(R.id.dilaog_text2);
         mDialogProgressBar.setMax((mMaxFrequency - mMinFrequency) / 1000000);
         mDialogTextView2.setText(getResources().getString(R.string.autosearch_dialog_text2_1) 
                                + 
                                " 0 "
                                + 
                                getResources().getString(R.string.autosearch_dialog_text2_2));
         builder.setPositiveButton(getResources().getString(R.string.dialog_confirm_name), new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int which) {
                 mChannelEventHandler.sendEmptyMessage(DISMISS_DIALOG);
             }
         });
         builder.setCancelable(false);
         scanDialog = builder.create();
         return scanDialog;
     }

    @Override  
    public boolean onKeyUp(int keyCode, KeyEvent event) {  
        return super.onKeyUp(keyCode, event);   
    }

    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode,event); 
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    /**
     * Applies mMuteStatus to the service and the icon without changing it; onServiceConnected
     * calls it after reading isMuted.
     */
    private void doSetMute(){
        Log.d("FmPlayerActivity", "doSetMute");
        if (mService != null) {
            try {
                Log.d("FmPlayerActivity", "doSetMute mMuteStatus:" + mMuteStatus);
                if (mMuteStatus) {
                    mService.mute();
                    mMuteButton.setImageResource(R.drawable.mute_on);
                } else {
                    mService.unMute();
                    mMuteButton.setImageResource(R.drawable.mute_off);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Flips the mute state. The flag and icon change only when the remote call succeeds, so they
     * stay in step with the service.
     */
    private void doSwitchMute() {
        Log.d("FmPlayerActivity", "doSwitchMute");
        if (mService != null) {
            try {
                if (mMuteStatus) {
                    mService.unMute();
                    mMuteButton.setImageResource(R.drawable.mute_off);
                    mMuteStatus = false;
                } else {
                    mService.mute();
                    mMuteButton.setImageResource(R.drawable.mute_on);
                    mMuteStatus = true;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Toggles mSpeakerOpen, swaps the icon and passes the new value to the service; saveConfigure
     * later stores it as speaker_domel.
     */
    private void doSetOutDevice() {
        Log.d("FmPlayerActivity", "doSetOutDevice mSpeakerOpen:" + mSpeakerOpen);
        if (mSpeakerOpen) {
            mSpeakerOpen = false;
            mSpeakerButton.setImageResource(R.drawable.earphone);
            openSpeaker(mSpeakerOpen);
        } else {
            mSpeakerOpen = true;
            mSpeakerButton.setImageResource(R.drawable.loudhailer);
            openSpeaker(mSpeakerOpen);
        }
    }

    /**
     * Toggles the audio output between speaker and headset.
     */
    private OnClickListener mSpeakerClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            doSetOutDevice();
        }
    };

    private OnClickListener mMuteClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            doSwitchMute();
        }

    };

    /**
     * Drags the pointer along the dial. downX/downY and downOffset hold where inside the button the
     * finger went down, so the button keeps that offset under the finger. Frequencies here are in
     * kHz. The radio is retuned only on ACTION_UP, and only if a move produced an in-range
     * frequency (bListen).
     */
    private OnTouchListener mPointerTouchListener = new OnTouchListener() {
        int[] downOffset = {0, 0};
        int downX, downY;
        int nOldFreq = 0;
        boolean bListen = false;
        int nFreq = 0;
        public boolean onTouch(View v, MotionEvent event) {
            // Raw coordinates are measured on the screen, while getX and getY are measured inside
            // the button.
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downOffset[0] = (int) event.getX();
                    downOffset[1] = y - v.getTop();  
                    downX = (int) event.getX();
                    downY = (int) event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    if (true == bListen) {
                        // nOldFreq is in kHz, so 97100 becomes 97.1 MHz; it reaches preferences
                        // when onPause saves.
                        mFreq = ((float) (nOldFreq)) / 1000;
                        tuneRadio();
                        bListen = false;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // make the pointer can only move on the identified range
                    // of radius
                    Point centerPoint = new Point(x - downX + (v.getWidth() / 2), y - downY + (v.getHeight() / 2));
                    // Distance from the dial centre at 360,742, in screen pixels.
                    double radius = Math.hypot(centerPoint.x - 360, centerPoint.y - 742);
                    // Moves that fall far from the ring are ignored.
                    if (checkIfPointerCanMove(centerPoint.x, centerPoint.y, radius)) {
                        Point point = computeRealPointerLocate(centerPoint.x, centerPoint.y, radius);
                        nFreq = computeFreqFromPointerLocate(point.x, point.y);
                        // A position past either end of the scale is ignored, so the pointer stops
                        // at the last in-range spot.
                        if (mFreqMin <= nFreq && mFreqMax >= nFreq) {
                            // Shown in MHz, so 97100 kHz reads as 97.1.
                            mFrequencyValue.setText(String.valueOf((float) (nFreq) / 1000));
                            // Places the button on the ring point, shifted by the grab offset and
                            // 50 pixels down.
                            v.layout(point.x
                                    - (v.getWidth() / 2) + downX - downOffset[0], point.y
                                    - (v.getHeight() / 2) + downY - downOffset[1] + 50, point.x
                                    - (v.getWidth() / 2) + downX + v.getWidth() - downOffset[0], point.y
                                    - (v.getHeight() / 2) + downY - downOffset[1] + v.getHeight() + 50);
                            bListen = true;
                            nOldFreq = nFreq;
                        }
                    }
                    break;
            }
            // Returning false leaves the event unconsumed, so the button's own touch handling
            // still runs.
            return false;
        }
    };

    /**
     * The power button only turns the radio off and closes the screen; the radio is turned on when
     * the screen resumes.
     */
    private OnClickListener mTurnOnOffClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            closeRadio();
        }
    };

    /**
     * Seeks to the next station.
     */
    private OnClickListener mForwardClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            seekNext();
        }
    };

    /**
     * Seeks to the previous station.
     */
    private OnClickListener mBackClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            seekPre();
        }
    };

    /**
     * A filled slot tunes to its saved frequency; an empty slot, whose tag is null, saves the
     * current frequency as a preset.
     */
    private OnClickListener mPresetButtonClickListener = new OnClickListener() {
        public void onClick(View v) {
            PresetTag tmpTag = (PresetTag) v.getTag();
            if (tmpTag != null) {
                mPresetTag = tmpTag;
                mFreq = mPresetTag.getFreq();
                Log.d("FmPlayerActivity", "mPresetButtonClickListener TUNE mFreq:" + mFreq);
                tuneRadio();
                updateStationInfoToUI();
            } else {
                addToPresets();
            }
        }
    };
    /**
     * Only filled slots open the rename and delete options. Returning true consumes the long
     * press, so no click follows it.
     */
    private OnLongClickListener mPresetButtonOnLongClickListener = new OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            PresetTag tmpTag = (PresetTag) v.getTag();
            if (tmpTag != null) {
                mPresetTag = tmpTag;
                showDialog(Dialog_presets_options);
            } 
            return true;
        }
    };

    /**
     * Called from onDisabled. With no headset it only shows a hint; otherwise it turns FM off and
     * updates the widget status.
     */
    private void doPause() {
        if (!mHeadsetPlugIn) {
            Toast.makeText(getBaseContext(),
                            getResources().getString(R.string.no_headset),
                            Toast.LENGTH_SHORT).show();
        } else {
            doPauseFM();
            fmWidgetSaveMainStatus(false);
        }
    }

    /**
     * Turns the FM radio off through the service.
     */
    private void doPauseFM() {
        try {
            Log.d("FmPlayerActivity", "doPauseFm,disconnect()");
            if (mService != null) {
                mService.fmOff();
            }
        } catch (Exception e) {
            Log.e("FmPlayerActivity", "Exception" + e.getMessage());
        }
    }

    /**
     * Asks other music players to pause, then powers FM on at mFreq with mVolumeValue unless FM is
     * already on. A repeat call while playing does nothing beyond the pause broadcast. It runs on
     * the wait thread and on binder callbacks, and errors are only logged.
     */
    private void doStartFM(){
        pauseAudioPlayback();
        try {
            Log.d("FmPlayerActivity", "---------doStartFM=====" + mFreq);
            if (mService != null) {
                Log.d("FmPlayerActivity", "DBG ---------doStartFM=====" + mFreq);
                if (!isFmOn()) {
                    // 97.1 MHz is sent as 97100000 Hz.
                    boolean flag = mService.fmOn((int)(mFreq * 1000000), mVolumeValue);
                    Log.d("FmPlayerActivity", "-------flag======" + flag);
                }
            } else {
                Log.d("FmPlayerActivity", "-----mService is null-------");
            }
            Log.d("FmPlayerActivity", "doStartFM End");
        } catch (Exception e) {
            Log.d("FmPlayerActivity", "doStartFM" + e);
        }

    }

    /**
     * The isSendFromFmRadio extra marks the pause request as coming from this radio.
     */
    private void pauseAudioPlayback() {
        Intent intent = new Intent("com.android.music.musicservicecommand");
        intent.putExtra("command", "pause");
        intent.putExtra("isSendFromFmRadio", true);
        sendBroadcast(intent);
    }

    /**
     * Runs on a worker thread started by seekNext. After seekUp it reads the tuner's frequency in
     * MHz; if both the old and the new value are 108.0, it wraps around to 87.0. The UI is
     * refreshed through dealMessage because this thread cannot touch views, and the value is saved
     * for the next resume.
     */
    private void doSetNextChannel(){
        Log.d("FmPlayerActivity", "doSetNextChannel()");
        if (mService != null) {
            try {
                boolean nextFlag = mService.seekUp();
                Log.d("FmPlayerActivity", "doSetNextChannel nextFlag:" + nextFlag);
                float freq = (float) mService.getFrequency()/ 1000000;
                Log.d("FmPlayerActivity", "doSetNextChannel freq:" + freq);
                Log.d("FmPlayerActivity", "doSetNextChannel mFreq:" + mFreq);
                if (mFreq==108.0f && freq==108.0f) { 
                    freq = 87.0f;
                    mService.setFrequency((int)(freq * 1000000));
                }
                mFreq = freq;
                dealMessage();
                setLastPlayFreqToSharePrefs(mFreq);
            } catch (Exception e) {
                Log.d("FmPlayerActivity", "doSetNextChannel error");
            }
        }
    }

    /**
     * Mirror of doSetNextChannel: a seek down that stays at 87.0 wraps around to 108.0.
     */
    private void doSetPrevChannel() {
        Log.d("FmPlayerActivity", "doSetPrevChannel()");
        if (mService != null) {
            try {
                boolean preFlag = mService.seekDown();
                Log.d("FmPlayerActivity", "doSetPrevChannel preFlag:" + preFlag);
                float freq = (float) mService.getFrequency() / 1000000;
                Log.d("FmPlayerActivity", "--doSetPrevChannel freq:" + freq);
                if (mFreq==87.0f && freq==87.0f) {
                    freq = 108.0f;
                    mService.setFrequency((int)(freq * 1000000));
                }
                mFreq = freq;
                dealMessage();
                setLastPlayFreqToSharePrefs(mFreq);
            } catch (Exception e) {
                Log.d("FmPlayerActivity", "doSetPrevChannel error");
            }
        }
    }

    /**
     * Shown on the main thread right after the seek thread starts; progressDialog_handler closes
     * it.
     */
    private void showProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        progressDialog.setMessage(getResources().getString(R.string.search_channel));
        progressDialog.show();
    }

    private Thread mThrScan = null;

    /**
     * Delays the UI refresh by 200 ms and moves it to the main thread.
     */
    private void dealMessage() {
        progressDialog_handler.sendMessageDelayed(new Message(), 200);
    }

    /**
     * Created on the main thread, so it may close the spinner and update views on behalf of the
     * seek threads. Clearing progressDialog lets the next seek start.
     */
    Handler progressDialog_handler = new Handler() {
       public void handleMessage(Message msg) {
           Log.d("FmPlayerActivity", "progressDialog_handler progressDialog :"
                   + progressDialog);
           // Update UI of channel information
           if (progressDialog != null) {
               progressDialog.cancel();
               progressDialog = null;
           }
           updateStationInfoToUI();
        }
    };

    /**
     * Reads the wired headset switch state from sysfs. The text 1 or 2 counts as plugged in;
     * anything else, including the default 3 kept when the file cannot be opened, counts as
     * unplugged.
     */
    private boolean hasHeadsetPlugIn() {

        int length;
        String headset = "3";
        char[] buffer = new char[1024];
        try {
            FileReader fr = new FileReader("/sys/class/switch/h2w/state");
            length = fr.read(buffer, 0, 1024);
            fr.close();
            headset = new String(buffer, 0, length);
        } catch (FileNotFoundException e) {
            Log.d("MicTestActivity", "This kernel does not have wired headset support");
            e.printStackTrace();
        } catch (IOException x) {
            x.printStackTrace();
        }

        Log.d("FmPlayerActivity", "-----headset value====" + headset);
        if (headset.trim().equals("1") || headset.trim().equals("2")) {
            Log.d("FmPlayerActivity", "*****************************");
            return true;
        } else {
            return false;
        }
    }

   /**
    * Maps each bound context to its ServiceBinder, so unbindFromService can find the connection to
    * release.
    */
   private static HashMap<Context, ServiceBinder> sConnectionMap = new HashMap<Context, ServiceBinder>();
 
   /**
    * Starts the service before binding and binds with no flags, so the service keeps running after
    * the screen unbinds. Returns bindService's result; onStart only logs a failure.
    */
   public static boolean bindToService(Context context, ServiceConnection callback) { 
                      Log.e("FmPlayerActivity", "bindToService: Context with serviceconnection callback");
        context.startService(new Intent(context, FmRadioService.class));
        ServiceBinder sb = new ServiceBinder(callback);
        sConnectionMap.put(context, sb);
        return context.bindService(new Intent().setClass(context,
                FmRadioService.class), sb, 0);
    }
 
   /**
    * Unbinds the context's connection if it has one; sService is cleared only when no context is
    * still bound.
    */
   public static void unbindFromService(Context context) {
       ServiceBinder sb = sConnectionMap.remove(context);
       Log.e("FmPlayerActivity", "unbindFromService: Context");
       if (sb == null) {
           Log.e("FmPlayerActivity", "Trying to unbind for unknown Context");
       } else {
           context.unbindService(sb); 
          if (sConnectionMap.isEmpty()) {
               sService = null;

           }
       }
   }


    /**
     * This screen's own connection, wrapped by ServiceBinder in bindToService.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName classname, IBinder obj) {

            mService = IFMRadioService.Stub.asInterface(obj);
            Log.e("FmPlayerActivity", "ServiceConnection: onServiceConnected: mService:" + mService);
            if (mService != null) {
                try {
                    mPauseing = !isFmOn();
                    if (!mPauseing) {
                        if (mOldFreq != mFreq) {
                            try {
                                mService.setFrequency((int) (mFreq * 1000000));
                                mOldFreq = mFreq;
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    mMuteStatus = mService.isMuted();
                    Log.e("FmPlayerActivity", "ServiceConnection: onServiceConnected mMuteStatus: " + mMuteStatus);
                    doSetMute();
             
                    mService.registerCallbacks(mServiceCallbacks);
                 } catch (RemoteException e1) {
                     e1.printStackTrace();
                 }
             } else // need call finish
             {
                 Log.e("FmPlayerActivity", "IFMRadioService onServiceConnected failed");
                 // When the binder yields no interface, the screen is started again in a new task
                 // unless it was opened with data, and this instance finishes.
                 if(getIntent().getData() == null) {
                     Intent intent = new Intent(Intent.ACTION_MAIN);
                     intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                     intent.setClass(FmPlayerActivity2.this, FmPlayerActivity2.class);
                     startActivity(intent);
                 }
                 finish();
             }
         }
 
         @Override
        public void onServiceDisconnected(ComponentName classname) {
        }   
    };

    /**
     * The service calls these through binder, on binder threads rather than the main thread.
     */
    private IFMRadioServiceCallback.Stub mServiceCallbacks = new IFMRadioServiceCallback.Stub(){

        @Override
        public void onAlternateFrequencyChanged() throws RemoteException {
            
        }

        @Override
        public void onDisabled(int flag) throws RemoteException {
            // Flag 82 mutes and pauses a playing radio. Flag 81 records a pulled headset, mutes,
            // powers FM off and shows the blocking headset dialog. Other values are only logged.
            switch (flag) {
            case 82:
                Log.d("FmPlayerActivity", "---------------ON_DISABLED_FLAG_NEED_DO_PAUSE-----------");
                if (mService != null) {
                    mService.mute();
                }
                Log.d("FmPlayerActivity", "DBG ---------------ON_DISABLED_FLAG_NEED_DO_PAUSE doPause");
                if (isFmOn()) {
                    Log.d("FmPlayerActivity", "---------------ON_DISABLED_FLAG_NEED_DO_PAUSE doPause");
                    doPause();
                }
                break;
            case 81:
                Log.d("FmPlayerActivity", "---------------ON_DISABLED_FLAG_HEADSET_PULLOUT-----------");
                mHeadsetPlugIn = false;
                if (mService != null) {
                    mService.muteExt();
                }
                Log.d("FmPlayerActivity", "DBG ---------------ON_DISABLED_FLAG_HEADSET_PULLOUT fmOff-----------");
                if (isFmOn()) {
                    Log.d("FmPlayerActivity", "---------------ON_DISABLED_FLAG_HEADSET_PULLOUT fmOff-----------");
                    mService.fmOff();
                }
                showDialog(Dialog_headset_disconnected);
                break;
            default:
                Log.d("FmPlayerActivity", "--------onDisabled(int flag): flag is wrong------");
                break;
            }
        }

        @Override
        public void onEnabled() throws RemoteException {
            Log.d("FmPlayerActivity", "---------------call callback of headset-----------");
            mHeadsetPlugIn = true;
            removeDialog(Dialog_headset_disconnected);
        }

        @Override
        public void onMute(boolean bMuted) throws RemoteException {
            
        }

        @Override
        public void onProgramServiceChanged() throws RemoteException {
            
        }

        @Override
        public void onRadioTextChanged() throws RemoteException {
            
        }

        @Override
        public void onAudioUpdate(boolean bStereo) throws RemoteException {
            
        }

        @Override
        public void onTuneStatusChanged() throws RemoteException {
            
        }

        @Override
        public void onSeekNext() throws RemoteException {
            Log.d("FmPlayerActivity", "---------------onSeekNext-----------");
            seekNext();
        }

        @Override
        public void onReOpen() throws RemoteException {
            Log.d("FmPlayerActivity", "---------------onReOpen-----------");
            mHeadsetPlugIn = true;
            if (mService != null) {
                mService.unMute();
            }
            doStartFM();
            removeDialog(Dialog_headset_disconnected);
        }

        @Override
        public void onSearchComplete() throws RemoteException {
            
        }

        @Override
        public void onSearchListComplete() throws RemoteException {
            
        }

        @Override
        public void onSignalStrengthChanged() throws RemoteException {
            
        }

        @Override
        public void onStationRDSSupported(boolean bRDSSupported)
                throws RemoteException {
            
        }

        @Override
        public void onVolumeChange(int volume) throws RemoteException {
            if (mMuteStatus) {
                mMuteButton.setImageResource(R.drawable.mute_off);
                mMuteStatus = false;
            }
        }

   };

   /**
    * Wraps a caller's connection so that the static sService is set for every bound context before
    * the caller's callback runs.
    */
   private static class ServiceBinder implements ServiceConnection { 

       ServiceConnection mCallback;
       ServiceBinder(ServiceConnection callback) {
           mCallback = callback;
        }

     @Override
     public void onServiceConnected(ComponentName className,
             IBinder service) {
         sService = IFMRadioService.Stub.asInterface(service);
         if (mCallback != null) {
             Log.e("FmPlayerActivity", "onServiceConnected: mCallback");
            mCallback.onServiceConnected(className, service);
         }
      }

     @Override
     public void onServiceDisconnected(ComponentName className) { 
          if (mCallback != null) {
              mCallback.onServiceDisconnected(className);
          }
          sService = null;
      }
    };

    /**
     * Its only button closes the radio and the screen.
     */
    private Dialog createHeadsetDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(getResources().getString(
                R.string.fm_cmd_failed_headset_is_not_plug_in));
        builder.setPositiveButton(R.string.dialog_confirm_name,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) { 
                        closeRadio();
                    }
                });

        return builder.create();
    } 

    @Override
    public void onBackPressed() {
        fmWidgetkeyPressEvent();
        super.onBackPressed();
    } 

    /**
     * Keeps the home screen widget in step with the radio. When FM is off it sends the off action;
     * when FM is on it sends the on action and the saved channel. Both are sent only if a widget
     * exists, but the main channel is recorded whenever FM is on. The channel comes from
     * preferences, so it is the last saved frequency rather than mFreq.
     */
    private void fmWidgetkeyPressEvent() {
        if (!isFmOn()) {
            if (mFmwidgetBroadcast.isCreateWidget()) {
                Log.d("FmPlayerActivity", "DBG fmWidgetkeyPressEvent");
                sendBroadcast(new Intent("com.zenrilix.radio.fmwidget.service.off"));
            }
        } else {
            if (mFmwidgetBroadcast.isCreateWidget()) {
                sendBroadcast(new Intent("com.zenrilix.radio.fmwidget.service.on"));
                Intent channelIntent = new Intent("com.zenrilix.radio.fmwidget.updateChannel");
                Bundle bundle = new Bundle();
                bundle.putFloat("channel", mSharedPrefs.getFloat("last_play_freq", 97.1f));
                channelIntent.putExtras(bundle);
                sendBroadcast(channelIntent);
                mFmwidgetBroadcast.setStartMainActivity(true);
            }
            mFmwidgetBroadcast.setMainChannel(mSharedPrefs.getFloat("last_play_freq", 97.1f));
        }
    }

    private void fmWidgetSaveMainStatus(boolean status) { 
        mFmwidgetBroadcast.setStartMainActivity(status);
    }

    /**
     * Computes the dial geometry before setting the background, so callers can place the pointer
     * afterwards.
     */
    private void layoutBackgroundPicture(int nBackgroundPic, int country) {
        computeAngleRelated(country);
        mBackgroundLayout.setBackgroundResource(nBackgroundPic);
    }

    /**
     * Places the pointer for mFreq: the ring point from computePointerLocateFromFreq is moved up
     * 415 pixels into the layout's coordinates. For 97.1 MHz the point is about 330,457, so the
     * layout y is 42.
     */
    private void updatePointerUI() {
        int nFreq = (int)(mFreq * 1000);
        AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) mPointerButton.getLayoutParams();
        Point point = computePointerLocateFromFreq(nFreq);
        params.x = point.x;
        params.y = point.y - 415;
        mPointerButton.setLayoutParams(params);
    }

    /**
     * Refreshes every part of the screen from mFreq and mSpeakerOpen, including reading the
     * presets from the database again.
     */
    private void updateStationInfoToUI() {
        Log.d("FmPlayerActivity", "updateStationInfoToUI mFreq:" + mFreq);
        mFrequencyValue.setText(String.valueOf(mFreq));
        Log.d("FmPlayerActivity", "updateStationInfoToUI mSpeakerOpen:" + mSpeakerOpen);
        if (mSpeakerOpen) {
            mSpeakerButton.setImageResource(R.drawable.loudhailer);
        } else {
            mSpeakerButton.setImageResource(R.drawable.earphone);
        }
        updatePointerUI();
        setupPresetLayout();
    }

    /**
     * A drag counts only inside a ring 173 to 326 pixels from the dial centre, so a drag far from
     * the scale does nothing.
     */
    private boolean checkIfPointerCanMove(int rawX, int rawY, double radius) {
        if (173 <= (int) radius && 326 >= (int) radius)
            return true; 
        else
            return false;
    }

    /**
     * Projects the point onto the scale circle of radius 250 along its line from the centre:
     * 360,442 at radius 300 becomes 360,492.
     */
    private Point computeRealPointerLocate(int rawX, int rawY, double radius) {
        Point point = new Point(0, 0);
        point.x = (int) ((rawX - 360) * 250.0 / radius + 360);
        point.y = (int) ((rawY - 742) * 250.0 / radius + 742);
        return point;
    }

    /**
     * Turns a kHz frequency into a point on the radius 250 circle. angleOfOffset is the radians
     * travelled from the low end, and the three branches cover the arc before, across and after
     * the top half circle; 97100 gives about 2.266 rad, which falls in the middle branch. A value
     * outside all three branches leaves the point at 0,0 before the final shift of 35 pixels up
     * and to the left.
     */
    private Point computePointerLocateFromFreq(int nFreq) {
        Point point = new Point(0, 0);
        double angleOfOffset = (nFreq - mFreqMin) / mFreqPerAngle;

        if (0.0d <= angleOfOffset && angleOfOffset < mAngle1) {
            point.x = (int)(360.0 - 250.0 * Math.cos(mAngle1 - angleOfOffset));
            point.y = (int)(742.0 + 250.0 * Math.sin(mAngle1 - angleOfOffset));
        } else if (mAngle1 <= angleOfOffset && angleOfOffset < Math.PI + mAngle1) {
            point.x = (int)(360.0 - 250.0 * Math.cos(angleOfOffset - mAngle1));
            point.y = (int)(742.0 - 250.0 * Math.sin(angleOfOffset - mAngle1));
        } else if (Math.PI + mAngle1 <= angleOfOffset && angleOfOffset <= Math.PI+ mAngle1 + mAngle2) {
            point.x = (int) (360.0 + 250.0 * Math.cos(angleOfOffset - Math.PI - mAngle1));
            point.y = (int) (742.0 + 250.0 * Math.sin(angleOfOffset - Math.PI - mAngle1));
        }
        point.x = point.x - 35;
        point.y = point.y - 35;

        return point;
    }

    /**
     * Inverse of computePointerLocateFromFreq: it measures the point's angle from the centre, adds
     * mAngle1 to count from the low end, and scales by mFreqPerAngle. The point 360,492, straight
     * above the centre, gives mAngle1 plus PI/2, about 2.244 rad, which is about 10000 kHz above
     * 87000.
     */
    private int computeFreqFromPointerLocate(int rawX, int rawY) {
        double radius = Math.hypot(rawX - 360, rawY - 742);
        double realAngle;

        if (rawX <= 360) {
            double tempAngle = Math.acos((360 - rawX)/ radius);
            if (rawY >= 742) {
                realAngle = mAngle1 - tempAngle;
            } else {
                realAngle = mAngle1 + tempAngle;
            }
        } else {
            double tempAngle = Math.acos((rawX - 360) / radius);
            if (rawY >= 742) {
                realAngle = Math.PI + mAngle1 + tempAngle;
            } else {
                realAngle = Math.PI - tempAngle + mAngle1;
            }
        }
        // The result is in kHz.
        int nFreq = (int) (mFreqPerAngle * realAngle + mFreqMin);
        int unit = 100;
        // round down to a 100 kHz step
        return nFreq / unit * unit;
    }

    /**
     * Country 1 gives a dial of about 4.712 rad for 87000 to 108000 kHz, about 4456 kHz per
     * radian. Any other non-negative value gives a half circle, about 6685 kHz per radian. A
     * negative value leaves the fields unchanged.
     */
    private void computeAngleRelated(int country) {
        if (country >= 0){
            switch (country) {
            case 1: 
                mAngle1 = 0.6731984257692414d; 
                mAngle2 = 0.8975979010256552d;
                mAngleRange = mAngle1 + mAngle2 + Math.PI; 
                mFreqMin = 87000; 
                mFreqMax = 108000; 
                mFreqRan =mFreqMax  - mFreqMin;
                mFreqPerAngle = mFreqRan / mAngleRange;
                break;
            default: 
                mAngle1 = 0.0d; 
                mAngle2 = 0.0d; 
                mAngleRange = mAngle1 + mAngle2 + Math.PI;
                mFreqMin = 87000; 
                mFreqMax = 108000; 
                mFreqRan = mFreqMax - mFreqMin; 
                mFreqPerAngle = mFreqRan / mAngleRange; 
                break;
			}
        }
    }

    /**
     * Every country maps to the same background.
     */
    private int getBackgroundPic(int country) {
        switch (country) { 
            default: 
                return R.drawable.fm_bg_1;
        }
    }

    /**
     * Sends mFreq in Hz to the service, so 97.1 becomes 97100000. Nothing happens without a
     * connection, and errors are only logged.
     */
    private void tuneRadio() {

        try {
            Log.d("FmPlayerActivity", "tuneRadio mFreq:" + mFreq);
            if (mService != null) {
                mService.setFrequency((int)(mFreq * 1000000));
            } else {
                Log.d("FmPlayerActivity", "-----mService is null-------");
            }
            Log.d("FmPlayerActivity", "tuneRadio End");
        } catch (Exception e) {
            Log.d("FmPlayerActivity", "tuneRadio" + e);
        }

    }

    /**
     * Does nothing when FM is off or when a seek is still showing its spinner, so only one seek
     * runs at a time. The seek runs on its own thread so the remote call stays off the main
     * thread.
     */
    private void seekNext() {
        if (!isFmOn()) {
            return;
        }
        if (progressDialog == null) {
            new Thread() {
                public void run() {
                    doSetNextChannel();
                }
            }.start();
            showProgressDialog();
        }

    }

    /**
     * Same guard as seekNext, for seeking down.
     */
    private void seekPre() {      
            if (isFmOn() && progressDialog==null) {   
                new Thread() { 
                    public void run() { 
                      doSetPrevChannel();
                  }
              }.start();
              showProgressDialog();
          }
    }

    /**
     * Saves mFreq as a favourite, shows the text addToFavorite returns as a toast, and redraws the
     * presets.
     */
    private void addToPresets() {

        Toast.makeText(getBaseContext(), mFmDBService.addToFavorite(mFreq), Toast.LENGTH_LONG).show();
        setupPresetLayout();
    }

    /**
     * Fills the first slots from the favourites cursor in order, setting name, tag and no
     * background, then marks the remaining slots as empty plus buttons with a null tag. With more
     * than eight favourites it returns and leaves the buttons as they were. For example, three
     * favourites fill slots 0 to 2, and slots 3 to 7 show the plus image.
     */
    private void setupPresetLayout() { 
        Cursor presetCursor = mFmDBService.getALLFavoriteChannel();
        ContentValues values = new ContentValues();
        long _id;
        float fre;
        String name;
        int recordNum = presetCursor.getCount();
        if (recordNum < 0 || recordNum > 8) {
            presetCursor.close();
            return;
        }
        int nIndex = 0;
        for (; nIndex < recordNum; nIndex++) { 
            if (mPresetButtons[nIndex] != null) { 
                presetCursor.moveToNext();
                DatabaseUtils.cursorRowToContentValues(presetCursor, values);
                _id = values.getAsLong("_id");
                fre = values.getAsFloat("frequence");
                name = values.getAsString("name");
                mPresetButtons[nIndex].setText(name);
                mPresetButtons[nIndex].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                mPresetButtons[nIndex].setTag(new PresetTag(_id, name, fre));
                mPresetButtons[nIndex].setBackgroundResource(0);
            }
        }
        presetCursor.close();
        // Continues from nIndex, so slots after the last favourite are cleared even after a delete
        // leaves fewer favourites.
        for (; nIndex < 8; nIndex++) {
            mPresetButtons[nIndex].setBackgroundResource(R.drawable.plus);
            mPresetButtons[nIndex].setTag(null);
            mPresetButtons[nIndex].setText("");
        }
    }

    /**
     * Returns null when no preset is selected. The list order matters: item 0 opens the rename
     * dialog and item 1 opens the delete dialog.
     */
    private Dialog createPresetOptionsDlg(Context pContext) {
        Builder optionBuild = null;
        Dialog presetDialog = null;

        if (mPresetTag != null) {
            optionBuild = new AlertDialog.Builder(pContext);
            optionBuild.setTitle(mPresetTag.getName());
            ArrayList<String> presetDialogOptions = new ArrayList<String>();
            presetDialogOptions.add(getResources().getString(
                    R.string.preset_rename));
            presetDialogOptions.add(getResources().getString(
                    R.string.preset_delete));
            Log.d("FmPlayerActivity", "createPresetOptionsDlg 1");
            optionBuild.setCancelable(true);
            CharSequence[] items = new CharSequence[presetDialogOptions.size()];
            presetDialogOptions.toArray(items);
            Log.d("FmPlayerActivity", "createPresetOptionsDlg size" + presetDialogOptions.size());
            optionBuild.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    Log.d("FmPlayerActivity", "click");
                    switch (item) {
                        case 0:
                            Log.d("FmPlayerActivity", "PRESETS_OPTIONS_RENAME");
                            showDialog(Dialog_presets_input_name);
                            break;
                        case 1:
                            Log.d("FmPlayerActivity", "PRESETS_OPTIONS_DELETE");
                            showDialog(Dialog_presets_delete);
                            break;
                        default:
                            mPresetTag = null;
                            break;
                    }
                    // The options dialog is discarded after every choice, and when cancelled,
                    // because its title is taken from mPresetTag when it is built. The next long
                    // press rebuilds it for the new preset.
                    removeDialog(Dialog_presets_options);
                }
            });
            optionBuild.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    removeDialog(Dialog_presets_options);
                }
            });

            presetDialog = optionBuild.create();
        }
        return presetDialog;
    }

    /**
     * The text field is filled from mPresetTag only when the dialog is built, so both buttons, and
     * cancelling it, remove it to make the next rename start from the current name. Needs
     * mPresetTag set.
     */
    private Dialog createPresetRenameDlg(Context c) {
        View view = LayoutInflater.from(this).inflate(R.layout.edit_frequence,
                null);
        Builder renameBuilder = new AlertDialog.Builder(c);
        renameBuilder.setIcon(R.drawable.alert_dialog_icon);
        renameBuilder.setTitle(R.string.dialog_edit_name);
        renameBuilder.setView(view);
        final EditText et = view.findViewById(R.id.username_edit);
        Log.i("FmPlayerActivity", "createPresetRenameDlg mPresetTag.getName():" + mPresetTag.getName());
        et.setText(mPresetTag.getName());
        renameBuilder.setPositiveButton(R.string.dialog_confirm_name,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String newName = et.getText().toString();
                        // Renames the row by id in the database, then redraws the buttons so the
                        // new name shows.
                        mFmDBService.updateFmName(mPresetTag.getId(), newName);
                        setupPresetLayout();
                        removeDialog(Dialog_presets_input_name);
                        Log.i("FmPlayerActivity", "createPresetRenameDlg rename ok");
                    }
        });
        renameBuilder.setNegativeButton(R.string.dialog_cancel_name,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Log.i("FmPlayerActivity", "createPresetRenameDlg rename cancel");
                        removeDialog(Dialog_presets_input_name);
                    }
        });
        renameBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                removeDialog(Dialog_presets_input_name);
            }
        });

        return renameBuilder.create();
    }

    /**
     * Unlike the other preset dialogs, this one is kept after use. It reads mPresetTag only when
     * confirmed, and its title does not depend on the preset.
     */
    private Dialog createPresetDelDlg(Context c) {
        Builder deleteBuilder = new AlertDialog.Builder(c);
        deleteBuilder.setIcon(R.drawable.alert_dialog_icon);
        deleteBuilder.setTitle(R.string.dialog_delete_name);
        deleteBuilder.setPositiveButton(R.string.dialog_confirm_name,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The id is narrowed to int for deleteFmData.
                        mFmDBService.deleteFmData((int)mPresetTag.getId());
                        setupPresetLayout();
                        Log.i("FmPlayerActivity", "createPresetDelDlg delele ok");
                    }
        });
        deleteBuilder.setNegativeButton(R.string.dialog_cancel_name,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Log.i("FmPlayerActivity", "createPresetDelDlg delete cancel");
                    }
        });
        return deleteBuilder.create();
    }
 }
