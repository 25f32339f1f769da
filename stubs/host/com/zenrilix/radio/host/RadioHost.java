/*
 * Stand-in for the host's part that Robolectric lacks: the system's service management and the
 * headset jack's broadcasts. It creates FmRadioService, delivers its onStartCommand for every
 * startService, onBind / onRebind when a client binds and onUnbind when the last one unbinds,
 * and destroys it once it has stopped itself and nobody is bound. The start and the tests run
 * the app through it.
 */
package com.zenrilix.radio.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.FmRadio;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.provider.Settings;

import com.zenrilix.radio.FmPlayerActivity2;
import com.zenrilix.radio.FmRadioService;
import com.zenrilix.radio.IFMRadioService;

import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

public class RadioHost {
    public static final String HEADSET_STATE = "/sys/class/switch/h2w/state";

    public final Application app = RuntimeEnvironment.getApplication();
    public FmRadioService service;
    private ServiceController<FmRadioService> mController;
    private int mBound = 0;
    private int mStartId = 0;
    private boolean mRebind = false;
    private final List<ActivityController<?>> mScreens = new ArrayList<>();
    private final Set<ServiceConnection> mSeen = Collections.newSetFromMap(new IdentityHashMap<>());

    public RadioHost() throws IOException {
        // permissions the manifest asks for are granted when the app is installed
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        setMusicVolume(audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        setHeadset(true);
        // clients bind to whichever FmRadioService runs when their connection is delivered
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FmRadioService.class), new Binder() {
                    @Override
                    public IInterface queryLocalInterface(String descriptor) {
                        return service == null ? null : binder().queryLocalInterface(descriptor);
                    }
                });
        createService();
    }

    private IBinder binder() {
        return ReflectionHelpers.getField(service, "mBinder");
    }

    private void createService() {
        mController = Robolectric.buildService(FmRadioService.class);
        service = mController.get();
        mController.create();
        mBound = 0;
        mRebind = false;
    }

    /** Launches the main screen as the launcher does and waits until the radio plays. */
    public ActivityController<FmPlayerActivity2> launch() {
        ActivityController<FmPlayerActivity2> screen = open(FmPlayerActivity2.class);
        await(() -> radio().isFmOn());
        awaitWorkers();
        return screen;
    }

    /** The screens' workers that turn the radio on finish their work. */
    public void awaitWorkers() {
        for (Thread worker : Thread.getAllStackTraces().keySet()) {
            if (worker.getName().equals("CheckIfServiceCreateThread")) {
                try {
                    worker.join(10000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Opens a screen of the app: created, started and resumed. */
    public <T extends Activity> ActivityController<T> open(Class<T> screenClass) {
        ActivityController<T> screen = Robolectric.buildActivity(screenClass);
        mScreens.add(screen);
        screen.create().start();
        // the system serves the screen's startService and bindService before it resumes
        deliver();
        screen.postCreate(null).resume().visible();
        idle();
        return screen;
    }

    /** The user leaves: every screen launched is closed, then the service is destroyed. */
    public void close() {
        for (ActivityController<?> screen : mScreens) {
            screen.close();
        }
        idle();
        if (service != null) {
            mController.destroy();
            service = null;
        }
    }

    /** The service's binder, as its clients see it. */
    public IFMRadioService radio() {
        return IFMRadioService.Stub.asInterface(binder());
    }

    /** The radio chip the service drives. */
    public FmRadio chip() {
        return ReflectionHelpers.getField(service, "mFmRadio");
    }

    /** Delivers what the system owes the service, then runs the main looper's due messages. */
    public void idle() {
        deliver();
        shadowOf(Looper.getMainLooper()).idle();
        deliver();
    }

    /** Lets the given time pass on the main looper. */
    public void idleFor(long millis) {
        deliver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        deliver();
    }

    /** Runs the main looper, with time passing, until the condition holds (10 s at most). */
    public void await(Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 500; i++) {
                idleFor(20);
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("timed out waiting for the app");
    }

    /** Sets the music stream's volume, which the platform also keeps in the system settings. */
    public void setMusicVolume(int volume) {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        Settings.System.putInt(app.getContentResolver(), "volume_music", volume);
    }

    /** Plugs the headset in or pulls it out: the jack's state file and the system's broadcast. */
    public void plugHeadset(boolean plugged) throws IOException {
        setHeadset(plugged);
        idle();
    }

    private void setHeadset(boolean plugged) throws IOException {
        try (FileWriter state = new FileWriter(HEADSET_STATE)) {
            state.write(plugged ? "1" : "0");
        }
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", plugged ? 1 : 0));
    }

    private void deliver() {
        ShadowApplication shadowApp = shadowOf(app);
        // Robolectric records each bindService as a started service too: skip one such intent
        // for every connection that is new since the last look.
        int binds = 0;
        for (List<ServiceConnection> connections : Arrays.asList(
                shadowApp.getBoundServiceConnections(), shadowApp.getUnboundServiceConnections())) {
            for (ServiceConnection connection : connections) {
                if (mSeen.add(connection)) {
                    binds++;
                }
            }
        }
        Intent started;
        while ((started = shadowApp.getNextStartedService()) != null) {
            if (started.getAction() == null && binds > 0) {
                binds--;
                continue;
            }
            if (service == null) {
                createService();
            }
            service.onStartCommand(started, 0, ++mStartId);
        }
        if (service == null) {
            return;
        }
        int bound = shadowApp.getBoundServiceConnections().size();
        Intent intent = new Intent(app, FmRadioService.class);
        if (bound > 0 && mBound == 0) {
            if (mRebind) {
                service.onRebind(intent);
            } else {
                service.onBind(intent);
            }
        } else if (bound == 0 && mBound > 0) {
            mRebind = service.onUnbind(intent);
        }
        mBound = bound;
        if (bound == 0 && shadowOf(service).isStoppedBySelf()) {
            mController.destroy();
            service = null;
        }
    }
}
