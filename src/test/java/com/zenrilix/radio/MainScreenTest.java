package com.zenrilix.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import com.zenrilix.radio.host.RadioHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void openingTheAppPlaysTheLastFrequency() throws Exception {
        RadioHost host = new RadioHost();
        FmPlayerActivity2 screen = host.launch().get();

        assertTrue(host.radio().isFmOn());
        assertEquals(97100000, host.chip().getFrequence());
        assertEquals("97.1", ((TextView) screen.findViewById(R.id.freq)).getText().toString());
        Button first = (Button) screen.findViewById(R.id.presets_button_1);
        assertEquals("", first.getText().toString());
        assertNull(first.getTag());
        host.close();
    }
}
