/*
 * Checks FmRadioService from the outside: through its binder, through the broadcasts it receives
 * (media button, volume changes, locale, stop commands), through the audio-focus listener it
 * registered and through headset plugging. Each test starts either the service alone or the main
 * screen, which binds the service, and then reads the result from the chip, the AudioManager, the
 * foreground notification, the saved preferences or the screen. Several tests leave the screen
 * stopped, so the service acts with no screen bound.
 */
package com.zenrilix.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.hardware.FmRadio;
import android.media.AudioManager;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrilix.radio.host.RadioHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RadioServiceTest {
    private static final int MUSIC = AudioManager.STREAM_MUSIC;
    private RadioHost host;
    private AudioManager audio;

    @Before
    public void setUp() throws Exception {
        System.setProperty("fmradio.stations", "89.5,97.1,101.7");
        host = new RadioHost();
        // The tests expect volume 7 whenever the radio is unmuted or restarted.
        host.setMusicVolume(7);
        audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** The main screen opened, then left with Home: the radio plays with no screen bound. */
    private ActivityController<FmPlayerActivity2> leftPlaying() {
        ActivityController<FmPlayerActivity2> screen = host.launch();
        screen.pause().stop();
        host.idle();
        return screen;
    }

    private IFMRadioService startedRadio() throws Exception {
        // Starts the service with no screen; idling first lets the service be created before the
        // binder is used.
        host.app.startService(new Intent(host.app, FmRadioService.class));
        host.idle();
        // Turns the radio on at 97.1 MHz, given in Hz, at volume 7.
        host.radio().fmOn(97100000, 7);
        return host.radio();
    }

    private void send(Intent intent) {
        host.app.sendBroadcast(intent);
        host.idle();
    }

    private void key(int action, long time) {
        // Down time and event time are the same, and the key is the headset hook.
        send(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(time, time, action, KeyEvent.KEYCODE_HEADSETHOOK, 0)));
    }

    private void click() {
        // A 100 ms press, followed by 1.1 s of looper time so that any click handling the service
        // has delayed can run.
        key(KeyEvent.ACTION_DOWN, 1000);
        key(KeyEvent.ACTION_UP, 1100);
        host.idleFor(1100);
    }

    private void volume(int stream, int value) {
        send(new Intent(AudioManager.VOLUME_CHANGED_ACTION)
                .putExtra(AudioManager.EXTRA_VOLUME_STREAM_TYPE, stream)
                .putExtra(AudioManager.EXTRA_VOLUME_STREAM_VALUE, value));
    }

    private void focus(int change) {
        // Calls the listener the service registered in its last audio-focus request, as the system
        // would on a focus change.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(change);
        host.idle();
    }

    private String notificationText() {
        Notification n = shadowOf(host.service).getLastForegroundNotification();
        // Inflates the notification's remote views to read the frequency text that the
        // notification shows.
        return ((TextView) n.contentView.apply(host.app, null).findViewById(R.id.freq)).getText().toString();
    }

    private boolean sent(String action) {
        // True when the app has sent any broadcast with this action during the test.
        return shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    // A client turns the radio on and off through the binder, at its volume, on the speaker.
    @Test
    public void clientTurnsTheRadioOnAndOff() throws Exception {
        IFMRadioService radio = startedRadio();
        assertTrue(radio.isFmOn());
        assertEquals(97100000, host.chip().getFrequence());
        assertEquals(7, host.chip().getVolume());
        assertTrue(audio.isSpeakerphoneOn());
        radio.fmOff();
        assertFalse(host.chip().isOn());
    }

    @Test
    public void binderTunesAndSeeks() throws Exception {
        IFMRadioService radio = startedRadio();
        radio.setFrequency(89500000);
        assertEquals(89500000, host.chip().getFrequence());
        radio.seekUp();
        // From 89.5, seekUp lands on the next listed station, 97.1, and seekDown returns to 89.5.
        assertEquals(97100000, radio.getFrequency());
        radio.seekDown();
        assertEquals(89500000, radio.getFrequency());
    }

    @Test
    public void binderMutesAndUnmutes() throws Exception {
        IFMRadioService radio = startedRadio();
        radio.mute();
        assertTrue(radio.isMuted());
        assertEquals(0, host.chip().getVolume());
        radio.unMute();
        assertFalse(radio.isMuted());
        assertEquals(7, host.chip().getVolume());
        // The Ext mute variants also take the chip's volume to 0 and back to 7.
        radio.muteExt();
        assertEquals(0, host.chip().getVolume());
        radio.unMuteExt();
        assertEquals(7, host.chip().getVolume());
    }

    @Test
    public void binderSwitchesSpeakerAndHeadsetOutput() throws Exception {
        IFMRadioService radio = startedRadio();
        radio.speakerOn(false);
        assertFalse(audio.isSpeakerphoneOn());
        assertTrue(audio.isWiredHeadsetOn());
        radio.speakerOn(true);
        assertTrue(audio.isSpeakerphoneOn());
        assertFalse(audio.isWiredHeadsetOn());
        // After speakerOn(true), setAudioOut turns the speakerphone off.
        radio.setAudioOut();
        assertFalse(audio.isSpeakerphoneOn());
    }

    // Left playing, a notification shows the frequency; tapping it opens the main screen.
    @Test
    public void notificationShowsTheFrequencyAndOpensTheScreen() throws Exception {
        leftPlaying();
        // The text includes its two leading spaces and the frequency in MHz.
        assertEquals("  FM radio:97.1 MHz", notificationText());
        shadowOf(host.service).getLastForegroundNotification().contentIntent.send();
        assertEquals(FmPlayerActivity2.class.getName(),
                shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noNotificationAndServiceStopsWhenLeftWithRadioOff() throws Exception {
        ActivityController<FmPlayerActivity2> screen = host.launch();
        // The service is kept before the screen stops, because host.service must be null
        // afterwards.
        FmRadioService service = host.service;
        host.radio().fmOff();
        screen.pause().stop();
        host.idle();
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertNull(host.service);
    }

    @Test
    public void localeChangeRewritesTheNotification() throws Exception {
        leftPlaying();
        host.radio().setFrequency(101700000);
        // The frequency changes first, so the rebuilt notification must show 101.7 rather than the
        // 97.1 it showed at first.
        send(new Intent(Intent.ACTION_LOCALE_CHANGED));
        assertEquals("  FM radio:101.7 MHz", notificationText());
    }

    // A click of the headset button seeks to the next station through the screen.
    @Test
    public void headsetClickSeeksThroughTheScreen() throws Exception {
        FmPlayerActivity2 screen = host.launch().get();
        click();
        TextView freq = screen.findViewById(R.id.freq);
        // With a screen open, the click's seek finishes asynchronously, so the display is awaited.
        host.await(() -> "101.7".equals(freq.getText().toString()));
        assertEquals(101700000, host.chip().getFrequence());
    }

    @Test
    public void headsetClickSeeksByItselfAndWrapsWithNoScreen() throws Exception {
        leftPlaying();
        // 101.7 is the last listed station, so the click has to wrap round to the bottom of the
        // band, 87.0, and save it as the last frequency.
        host.radio().setFrequency(101700000);
        click();
        assertEquals(87000000, host.chip().getFrequence());
        assertEquals(87.0f, SharedPreferencesHelper.getSharedPreferences(host.app)
                .getFloat("last_play_freq", 0f), 0f);
    }

    @Test
    public void headsetPressHeldWithScreenOffTurnsTheRadioOff() throws Exception {
        host.launch();
        // The screen is marked as off, and the test sends only a down event, followed by one
        // second of looper time.
        shadowOf((PowerManager) host.app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        key(KeyEvent.ACTION_DOWN, 1000);
        host.idleFor(1000);
        assertFalse(host.chip().isOn());
    }

    @Test
    public void headsetLongPressTurnsOffAndClosesTheApp() throws Exception {
        FmPlayerActivity2 screen = host.launch().get();
        key(KeyEvent.ACTION_DOWN, 1000);
        // A second down event 1050 ms after the first reads as the key being held down.
        key(KeyEvent.ACTION_DOWN, 2050);
        assertFalse(host.chip().isOn());
        assertTrue(screen.isFinishing());
    }

    // A call takes the audio focus for a while: the radio is muted, then plays again.
    @Test
    public void transientFocusLossMutesUntilRegained() throws Exception {
        host.launch();
        // The volume before the loss is kept so the test can check that the same volume comes
        // back.
        int volume = host.chip().getVolume();
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(0, host.chip().getVolume());
        focus(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(volume, host.chip().getVolume());
    }

    @Test
    public void focusLostTurnsOffAndRegainedRestartsAtLastFrequency() throws Exception {
        host.launch();
        focus(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(host.chip().isOn());
        // The saved frequency is changed while the radio is off, so turning back on must read it:
        // 101.7 MHz is 101700000 Hz.
        SharedPreferencesHelper.getSharedPreferences(host.app).edit().putFloat("last_play_freq", 101.7f).commit();
        focus(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(host.chip().isOn());
        assertEquals(101700000, host.chip().getFrequence());
    }

    // The music volume keys set the radio's volume.
    @Test
    public void musicVolumeSetsTheRadioVolume() throws Exception {
        host.launch();
        volume(MUSIC, 5);
        assertEquals(5, host.chip().getVolume());
    }

    @Test
    public void volumeChangeClearsTheScreensMute() throws Exception {
        FmPlayerActivity2 screen = host.launch().get();
        ImageView mute = screen.findViewById(R.id.mute);
        mute.performClick();
        assertEquals(R.drawable.mute_on, shadowOf(mute.getDrawable()).getCreatedFromResId());
        volume(MUSIC, 5);
        assertEquals(R.drawable.mute_off, shadowOf(mute.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void musicVolumeZeroIsRaisedToOne() {
        // No radio is started here; only the music stream's volume in AudioManager is checked.
        audio.setStreamVolume(MUSIC, 0, 0);
        volume(MUSIC, 0);
        assertEquals(1, audio.getStreamVolume(MUSIC));
    }

    @Test
    public void otherStreamsLeaveTheRadioVolume() throws Exception {
        startedRadio();
        // A ring-volume change must leave the volume of 7 that startedRadio set.
        volume(AudioManager.STREAM_RING, 2);
        assertEquals(7, host.chip().getVolume());
    }

    // Another app's stop command with no screen: radio off, app closed, service stopped.
    @Test
    public void stopCommandWithNoScreenStopsEverything() throws Exception {
        FmPlayerActivity2 screen = leftPlaying().get();
        // The chip is taken before the command, because afterwards the service is expected to be
        // gone.
        FmRadio chip = host.chip();
        send(new Intent("com.zenrilix.radio.fmstopservicecommand"));
        assertFalse(chip.isOn());
        assertTrue(sent("com.zenrilix.FM.finished"));
        assertTrue(screen.isFinishing());
        assertNull(host.service);
    }

    @Test
    public void stopCommandWithScreenMutesAndPauses() throws Exception {
        host.launch();
        // This second stop command comes under another action and carries "stop" as its command
        // extra; with a screen bound, the radio is muted and turned off, but the service is left
        // running.
        send(new Intent("com.android.radio.radioservicecommand").putExtra("command", "stop"));
        assertTrue(host.radio().isMuted());
        assertFalse(host.chip().isOn());
        assertNotNull(host.service);
    }

    // The headset pulled out with no screen: the radio and the service stop.
    @Test
    public void headsetUnplugWithNoScreenStopsRadioAndService() throws Exception {
        leftPlaying();
        FmRadio chip = host.chip();
        // With no screen bound, unplugging must stop both the chip and the service.
        host.plugHeadset(false);
        assertFalse(chip.isOn());
        assertNull(host.service);
    }
}
