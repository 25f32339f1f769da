/*
 * Drives the main screen under Robolectric through a RadioHost that supplies the radio chip, the
 * service binder, the headset state and the idling of the main looper. Each test launches
 * FmPlayerActivity2, acts on it the way its user does (clicks, drags, menu items, dialogs,
 * broadcasts), and checks both the views and the chip. The chip reports frequencies in Hz, so the
 * display "97.1" pairs with 97100000. Seeks and scans finish asynchronously, so results are
 * awaited with host.await or host.idle rather than checked right after a click.
 */
package com.zenrilix.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrilix.radio.host.RadioHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private RadioHost host;
    private ActivityController<FmPlayerActivity2> controller;
    private FmPlayerActivity2 screen;

    @Before
    public void setUp() throws Exception {
        // A system property outlives a single test in the same JVM, so it is reset before every
        // test; seekWrapsAtTheBandEdges empties it before it launches the screen.
        System.setProperty("fmradio.stations", "89.5,97.1,101.7");
        host = new RadioHost();
        // Tests later expect the chip's volume to be 7 and expect it to return to 7 after an
        // unmute or a scan.
        host.setMusicVolume(7);
    }

    @After
    public void tearDown() {
        // Tests that replace the host with a new one close the old one first, so only the current
        // host is left for this call.
        host.close();
    }

    private void launch() {
        // The controller is kept so that a test can pause, stop, restart or resume the same screen
        // later.
        controller = host.launch();
        screen = controller.get();
    }

    private String shown() {
        return ((TextView) screen.findViewById(R.id.freq)).getText().toString();
    }

    private int imageOf(int id) {
        // Compares drawables by the resource they were created from, using Robolectric's shadow,
        // since Drawable objects cannot be compared directly.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // Clicks are handled on the main looper, so the looper is idled before any check.
        host.idle();
    }

    private void seek(int id, String expected) {
        click(id);
        // Waits until the display shows the expected text; if it already shows that text, the wait
        // ends at once.
        host.await(() -> shown().equals(expected));
    }

    private Button preset(int n) {
        // Only the first two preset buttons are reachable: n must be 0 or 1, and any other value
        // throws ArrayIndexOutOfBoundsException.
        return screen.findViewById(new int[] {R.id.presets_button_1, R.id.presets_button_2}[n]);
    }

    /**
     * Reads the names in the cursor's order and closes the cursor, so callers can pass a fresh
     * query straight in.
     */
    private List<String> stored(Cursor cursor) {
        List<String> names = new ArrayList<String>();
        while (cursor.moveToNext()) {
            names.add(cursor.getString(cursor.getColumnIndexOrThrow(FmDbAdapter.CHANNEL_NAME)));
        }
        cursor.close();
        return names;
    }

    private void drag(float x, float y) {
        View pointer = screen.findViewById(R.id.pointer);
        // The press starts at (35, 35) in the pointer's own coordinates, moves in one step to (x,
        // y) and is released there, 10 ms apart.
        pointer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 35, 35, 0));
        pointer.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, y, 0));
        pointer.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, y, 0));
        host.idle();
    }

    @Test
    public void openingTheAppPlaysTheLastFrequency() throws Exception {
        launch();
        // No frequency has been tuned before in a fresh host, so 97.1 is the starting frequency
        // this test expects.
        assertTrue(host.radio().isFmOn());
        assertEquals(97100000, host.chip().getFrequence());
        assertEquals(7, host.chip().getVolume());
        assertEquals("97.1", shown());
        // An empty label together with a null tag marks a preset slot that holds no station.
        assertEquals("", preset(0).getText().toString());
        assertNull(preset(0).getTag());
    }

    @Test
    public void seekShowsTheNextStationAndKeepsItAfterARestart() throws Exception {
        launch();
        click(R.id.seek_right);
        // While the seek runs, a progress dialog shows; it must be hidden once the new station is
        // displayed.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // 101.7 is the next listed station above 97.1.
        host.await(() -> shown().equals("101.7"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(101700000, host.chip().getFrequence());
        seek(R.id.seek_left, "97.1");
        seek(R.id.seek_left, "89.5");

        // A new host after close stands for a restart of the app; the screen must come back at the
        // last frequency it sought, 89.5.
        host.close();
        host = new RadioHost();
        launch();
        assertEquals("89.5", shown());
        assertEquals(89500000, host.chip().getFrequence());
    }

    @Test
    public void seekWrapsAtTheBandEdges() throws Exception {
        System.setProperty("fmradio.stations", "");
        launch();
        // With no stations listed, seeking up from 97.1 stops at the top of the band, 108.0, and
        // the next seek up wraps to 87.0.
        seek(R.id.seek_right, "108.0");
        seek(R.id.seek_right, "87.0");
        assertEquals(87000000, host.chip().getFrequence());
        // 87.0 is already shown, so this wait ends straight after the click is processed; the next
        // seek down must wrap to 108.0.
        seek(R.id.seek_left, "87.0");
        seek(R.id.seek_left, "108.0");
        assertEquals(108000000, host.chip().getFrequence());
    }

    @Test
    public void seekIsIgnoredWhileTheRadioIsOff() throws Exception {
        launch();
        // The radio is turned off through the binder, not from the screen, so the screen's own
        // views still show the old state.
        host.radio().fmOff();
        click(R.id.seek_right);
        // Half a second of looper time lets any delayed seek work run before the test checks that
        // nothing happened.
        host.idleFor(500);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("97.1", shown());
        assertEquals(97100000, host.chip().getFrequence());
    }

    @Test
    public void draggingThePointerAlongTheDialTunes() throws Exception {
        launch();
        drag(500, 550);
        // Releasing the pointer at (500, 550) on the dial must tune to 99.7.
        assertEquals("99.7", shown());
        assertEquals(99700000, host.chip().getFrequence());
    }

    @Test
    public void aDragOffTheRingMovesNothing() throws Exception {
        launch();
        // (360, 742) lies off the dial's ring, so the drag must leave both the display and the
        // chip at 97.1.
        drag(360, 742);
        assertEquals("97.1", shown());
        assertEquals(97100000, host.chip().getFrequence());
    }

    @Test
    public void muteTogglesAndIsReadBackOnConnect() throws Exception {
        launch();
        click(R.id.mute);
        assertTrue(host.radio().isMuted());
        // Muting sets the chip's volume to 0 rather than only changing the icon.
        assertEquals(0, host.chip().getVolume());
        assertEquals(R.drawable.mute_on, imageOf(R.id.mute));

        // Only the activity is stopped, while the host and its service keep running; the new
        // screen has to learn from the service that the radio is muted.
        controller.pause().stop();
        host.idle();
        launch();
        assertEquals(R.drawable.mute_on, imageOf(R.id.mute));
        click(R.id.mute);
        assertFalse(host.radio().isMuted());
        assertEquals(7, host.chip().getVolume());
        assertEquals(R.drawable.mute_off, imageOf(R.id.mute));
    }

    @Test
    public void speakerTogglesAndIsKeptAcrossRestarts() throws Exception {
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        launch();
        // The speaker is on by default when the screen opens.
        assertTrue(audio.isSpeakerphoneOn());
        click(R.id.out_device);
        assertEquals(R.drawable.earphone, imageOf(R.id.out_device));
        assertFalse(audio.isSpeakerphoneOn());
        assertTrue(audio.isWiredHeadsetOn());

        // The earphone choice must survive a new host, just as the last frequency does.
        host.close();
        host = new RadioHost();
        launch();
        assertEquals(R.drawable.earphone, imageOf(R.id.out_device));
        assertFalse(audio.isSpeakerphoneOn());
        assertTrue(audio.isWiredHeadsetOn());
    }

    @Test
    public void powerTurnsTheRadioOffAndClosesTheScreen() throws Exception {
        launch();
        click(R.id.power);
        assertFalse(host.chip().isOn());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void presetsStoreTuneAndRefuseADuplicate() throws Exception {
        launch();
        // Clicking an empty preset stores the current frequency, 97.1, and labels the button with
        // it.
        preset(0).performClick();
        assertEquals("Added to the presets", ShadowToast.getTextOfLatestToast());
        assertEquals("97.1", preset(0).getText().toString());

        // A second empty preset clicked at the same frequency is refused, and the database still
        // holds one favourite.
        preset(1).performClick();
        assertEquals("This station is already a preset", ShadowToast.getTextOfLatestToast());
        assertEquals("", preset(1).getText().toString());
        assertEquals(1, new FmDBService(screen).getALLFavoriteChannel().getCount());

        seek(R.id.seek_right, "101.7");
        // Once preset 0 holds 97.1, clicking it tunes back from 101.7 instead of storing a new
        // station.
        preset(0).performClick();
        host.idle();
        assertEquals("97.1", shown());
        assertEquals(97100000, host.chip().getFrequence());
    }

    @Test
    public void aStoredPresetIsRenamedAndDeletedFromItsLongPress() throws Exception {
        launch();
        preset(0).performClick();
        preset(0).performLongClick();
        // The long-press dialog lists rename at index 0 and delete at index 1; delete then asks
        // for confirmation with the positive button.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.findViewById(R.id.username_edit)).setText("Jazz");
        rename.getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.idle();
        assertEquals("Jazz", preset(0).getText().toString());

        preset(0).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.idle();
        assertEquals("", preset(0).getText().toString());
        assertNull(preset(0).getTag());
        assertEquals(0, new FmDBService(screen).getALLFavoriteChannel().getCount());
    }

    @Test
    public void everyPresetRefreshClosesItsCursor() throws Exception {
        launch();
        List<Cursor> cursors = new ArrayList<Cursor>();
        // This subclass records every cursor the screen asks for, so the test can check that each
        // one was closed.
        FmDBService db = new FmDBService(screen) {
            @Override
            public Cursor getALLFavoriteChannel() {
                Cursor cursor = super.getALLFavoriteChannel();
                cursors.add(cursor);
                return cursor;
            }
        };
        // The screen reads its database object from this field, so replacing it by reflection
        // routes the screen's preset queries through the recording subclass.
        ReflectionHelpers.setField(screen, "mFmDBService", db);
        preset(0).performClick();
        // Adds 88 to 95 MHz, which is eight stations, on top of the one stored by the first click.
        for (float freq = 88f; freq < 96f; freq++) {
            db.addFavoriteData(freq);
        }
        // nine favourites: more than the row holds
        preset(1).performClick();
        // Each preset click refreshes the row once, which gives two queries in all.
        assertEquals(2, cursors.size());
        assertTrue(cursors.get(0).isClosed());
        assertTrue(cursors.get(1).isClosed());
    }

    @Test
    public void cancelledPresetDialogsShowTheNextPresetsName() throws Exception {
        launch();
        // Preset 0 holds 97.1 and preset 1 holds 101.7; preset 0 is then long-pressed twice, and
        // each time the dialog is left with Back, first from the rename dialog and then from the
        // options list.
        preset(0).performClick();
        seek(R.id.seek_right, "101.7");
        preset(1).performClick();
        preset(0).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        preset(0).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        host.idle();

        preset(1).performLongClick();
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        // The dialogs of preset 1 must show its own frequency, 101.7, and not a name left from the
        // cancelled dialogs of preset 0.
        assertEquals("101.7", shadowOf(options).getTitle().toString());
        options.getListView().performItemClick(null, 0, 0);
        EditText name = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.username_edit);
        assertEquals("101.7", name.getText().toString());
    }

    @Test
    public void autoScanStoresEveryStationAndOpensTheList() throws Exception {
        launch();
        // Menu item 14 starts the automatic scan.
        shadowOf(screen).clickMenuItem(14);
        host.await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        assertEquals(CheckActivity.class.getName(),
                shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // A full scan stores the three listed stations plus 108.0, where the seek stops at the top
        // of the band, and then returns the chip to 97.1 at volume 7.
        assertEquals(List.of("89.5", "97.1", "101.7", "108.0"), stored(new FmDBService(screen).getAllFmData()));
        assertEquals(97100000, host.chip().getFrequence());
        assertEquals(7, host.chip().getVolume());
    }

    @Test
    public void autoScanIsRefusedWhileTheRadioIsOff() throws Exception {
        launch();
        host.radio().fmOff();
        shadowOf(screen).clickMenuItem(14);
        assertEquals("The radio is off", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theScanDialogsButtonStopsTheScanEarly() throws Exception {
        launch();
        shadowOf(screen).clickMenuItem(14);
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        TextView found = progress.findViewById(R.id.dilaog_text2);
        // one message at a time: the button is pressed right after the first step is shown
        for (int i = 0; i < 500 && !found.getText().toString().contains(" 1 "); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(found.getText().toString().contains(" 1 "));
        progress.getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.idle();
        assertFalse(progress.isShowing());
        assertTrue(shadowOf(screen).getNextStartedActivityForResult() != null);
        assertEquals(97100000, host.chip().getFrequence());
        // the scan step that was running when the button was pressed goes no further
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            host.idleFor(20);
        }
        // The frequency staying at 97.1 and no second list being opened show the running step was
        // dropped; fewer than four stored stations means the scan did not finish.
        assertEquals(97100000, host.chip().getFrequence());
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        assertTrue(stored(new FmDBService(screen).getAllFmData()).size() < 4);
        // Stopping the screen and idling for a second more must not let the scan resume and store
        // the rest.
        controller.pause().stop();
        host.idleFor(1000);
        assertTrue(stored(new FmDBService(screen).getAllFmData()).size() < 4);
    }

    @Test
    public void aStationPickedFromTheListIsTuned() throws Exception {
        new FmDBService(host.app).addFmData(101.7f);
        launch();
        // Menu item 13 opens the station list as an activity started for a result.
        shadowOf(screen).clickMenuItem(13);
        Intent list = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(CheckActivity.class.getName(), list.getComponent().getClassName());
        controller.pause().stop();
        // The list is opened as its own activity, because Robolectric does not start the requested
        // activity; its result is then handed to the screen by hand.
        CheckActivity check = host.open(CheckActivity.class).get();
        ListView rows = (ListView) ((ViewGroup) check.findViewById(android.R.id.content)).getChildAt(0);
        rows.performItemClick(null, 0, 0);

        // The result is delivered between restart and resume, which is the order in which Android
        // calls onActivityResult when a screen comes back.
        controller.restart();
        shadowOf(screen).receiveResult(list, shadowOf(check).getResultCode(), shadowOf(check).getResultIntent());
        controller.resume();
        // Tuning to the picked station happens asynchronously, so the test waits on the chip
        // before it checks the display.
        host.await(() -> host.chip().getFrequence() == 101700000);
        assertEquals("101.7", shown());
    }

    @Test
    public void noHeadsetAtStartShowsTheDialogWhoseButtonClosesTheRadio() throws Exception {
        // The headset is unplugged before launch, so the screen meets the missing headset as soon
        // as it starts.
        host.plugHeadset(false);
        launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.idle();
        assertFalse(host.chip().isOn());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void pullingTheHeadsetStopsTheRadioAndPluggingItBackRestartsIt() throws Exception {
        launch();
        // Unplugging stops the chip immediately and shows the dialog.
        host.plugHeadset(false);
        assertFalse(host.chip().isOn());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());

        host.plugHeadset(true);
        host.await(() -> host.chip().isOn());
        // the screen removes the dialog (Robolectric's removeDialog forgets it without dismissing)
        assertNull(shadowOf(screen).getDialogById(4));
        assertEquals(97100000, host.chip().getFrequence());
    }

    @Test
    public void openedDuringACallTheScreenCloses() throws Exception {
        TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        // An off-hook call state is set before the screen opens.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        Activity opened = host.open(FmPlayerActivity2.class).get();
        assertEquals("FM radio cannot start during a call", ShadowToast.getTextOfLatestToast());
        assertTrue(opened.isFinishing());
        // The screen may have started background work; that work has to end before the chip is
        // checked.
        host.awaitWorkers();
        assertFalse(host.chip().isOn());
    }

    @Test
    public void aScreenClosedBeforeTheServiceConnectsStopsWaitingForIt() throws Exception {
        // The service cannot be bound, so the screen's waiting thread never sees a connection.
        shadowOf(host.app).declareComponentUnbindable(new ComponentName(host.app, FmRadioService.class));
        controller = host.open(FmPlayerActivity2.class);
        // The waiting thread is read from the screen's private field so the test can join it.
        Thread waiting = ReflectionHelpers.getField(controller.get(), "mCheckIfServiceCreate");
        controller.pause().stop().destroy();
        // The thread must end within two seconds of the screen being destroyed, rather than keep
        // waiting for a service that never connects.
        waiting.join(2000);
        assertFalse(waiting.isAlive());
    }

    @Test
    public void theFinishedBroadcastClosesBothScreens() throws Exception {
        launch();
        CheckActivity list = host.open(CheckActivity.class).get();
        // This one broadcast must close both the main screen and the station list.
        host.app.sendBroadcast(new Intent("com.zenrilix.FM.finished"));
        host.idle();
        assertTrue(screen.isFinishing());
        assertTrue(list.isFinishing());
    }
}
