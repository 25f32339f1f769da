/*
 * Tests the home-screen widget as Robolectric's shadow AppWidgetManager renders it. Each click on
 * a widget view is followed by RadioHost.idle(), which runs the main looper and hands any
 * resulting service starts to FmRadioService. The tests then check the chip stub, the audio
 * routing, and the widget's frequency text and button images. The static FMwidgetBroadcast
 * instance is cleared after each test so that one test's instance does not carry into the next.
 */
package com.zenrilix.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrilix.radio.fmwidget.FMWidgetProvider;
import com.zenrilix.radio.fmwidget.FMwidgetBroadcast;
import com.zenrilix.radio.host.RadioHost;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private RadioHost host;
    private AppWidgetManager widgets;
    private int widget;

    @Before
    public void setUp() throws Exception {
        // The FmRadio stub reads this list on every seek, so next and previous land on these
        // frequencies.
        System.setProperty("fmradio.stations", "89.5,97.1,101.7");
        host = new RadioHost();
        widgets = AppWidgetManager.getInstance(host.app);
        widget = shadowOf(widgets).createWidget(FMWidgetProvider.class, R.layout.fmwidget);
    }

    @After
    public void tearDown() {
        host.close();
        // the widget is removed: the system disables the provider; the widget's shared state goes
        FMWidgetProvider.getInstance().onReceive(host.app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        ReflectionHelpers.setStaticField(FMwidgetBroadcast.class, "sInstance", null);
    }

    private void click(int id) {
        shadowOf(widgets).getViewFor(widget).findViewById(id).performClick();
        // Idling delivers the click's broadcast and any service start it causes; without it the
        // assertions would run before the widget or chip changed.
        host.idle();
    }

    private String freq() {
        return ((TextView) shadowOf(widgets).getViewFor(widget).findViewById(R.id.widget_freq)).getText().toString();
    }

    private int image(int id) {
        ImageView view = shadowOf(widgets).getViewFor(widget).findViewById(id);
        // The drawable's resource id, so tests compare it with R.drawable values.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    // The widget's power button turns the radio on and off; the widget shows it.
    @Test
    public void powerButtonTurnsTheRadioOnAndOff() {
        assertTrue(FMwidgetBroadcast.getInstance().isCreateWidget());
        click(R.id.widget_power);
        assertTrue(host.chip().isOn());
        assertEquals("87.5 MHz", freq());
        assertEquals(R.drawable.fmwidget_power_on, image(R.id.widget_power));
        click(R.id.widget_power);
        assertFalse(host.chip().isOn());
        assertEquals(R.drawable.power, image(R.id.widget_power));
    }

    @Test
    public void aRestartWithNoIntentLeavesTheButtonsWorking() {
        // A null intent is what the system passes when it restarts a sticky service; the widget's
        // power click must still reach the service afterwards.
        host.service.onStartCommand(null, 0, 1);
        click(R.id.widget_power);
        assertTrue(host.chip().isOn());
    }

    @Test
    public void aLanguageChangeRefreshesTheWidgetLaterWithoutHoldingTheService() throws Exception {
        click(R.id.widget_power);
        host.radio().setFrequency(101700000);
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.FRANCE);
        try {
            long start = System.nanoTime();
            host.app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
            host.idle();
            // Handling the broadcast must return within 4 s of real time, so the refresh does not
            // wait on the main thread; idleFor then advances looper time by 4.5 s to run the
            // delayed refresh.
            assertTrue(System.nanoTime() - start < 4000000000L);
            host.idleFor(4500);
            assertEquals("101.7 MHz", freq());
            assertEquals(R.drawable.fmwidget_power_on, image(R.id.widget_power));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void nextAndPreviousSeekAndShowTheStation() {
        click(R.id.widget_power);
        // Power-on shows 87.5 MHz, so seeking up reaches 89.5, the lowest listed station above it.
        // From 89.5 no listed station lies lower, so seeking down falls to the band's lower edge,
        // 87.0.
        click(R.id.widget_next);
        assertEquals(89500000, host.chip().getFrequence());
        assertEquals("89.5 MHz", freq());
        click(R.id.widget_previous);
        assertEquals(87000000, host.chip().getFrequence());
        assertEquals("87.0 MHz", freq());
    }

    @Test
    public void soundButtonSwitchesSpeakerAndEarphone() {
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        click(R.id.widget_power);
        click(R.id.widget_sound);
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals(R.drawable.loudhailer, image(R.id.widget_sound));
        click(R.id.widget_sound);
        assertFalse(audio.isSpeakerphoneOn());
        assertTrue(audio.isWiredHeadsetOn());
        assertEquals(R.drawable.earphone, image(R.id.widget_sound));
    }

    @Test
    public void powerRefusedWithoutHeadset() throws Exception {
        // Writes 0 to the jack's state file and sends the unplug broadcast. The power click is
        // then refused with a toast whose custom view holds the message.
        host.plugHeadset(false);
        click(R.id.widget_power);
        TextView message = ShadowToast.getLatestToast().getView().findViewById(R.id.message);
        assertEquals(host.app.getString(R.string.dialog_message_launcher_no_headset), message.getText().toString());
        assertEquals(R.drawable.power, image(R.id.widget_power));
    }

    @Test
    public void screensChannelBroadcastIsShown() {
        // The channel travels as a float in MHz; the widget shows it with one decimal and the MHz
        // suffix.
        host.app.sendBroadcast(new Intent("com.zenrilix.radio.fmwidget.updateChannel").putExtra("channel", 101.7f));
        host.idle();
        assertEquals("101.7 MHz", freq());
    }
}
