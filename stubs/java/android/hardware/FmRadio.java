/*
 * Stand-in for the radio chip (the vendor's android.hardware.FmRadio), which no host here has.
 * It tunes in the 87.0 to 108.0 MHz band and takes its stations from the system property
 * fmradio.stations, a comma-separated list in MHz: seeking goes to the next station above (or
 * below) the current frequency, or to the band's edge when there is none.
 */
package android.hardware;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FmRadio {
    public static final int BAND_MIN = 87000000;
    public static final int BAND_MAX = 108000000;

    private boolean mOn = false;
    private int mFrequency = BAND_MIN;
    private int mVolume = 0;

    public static FmRadio open() {
        return new FmRadio();
    }

    public void close() {
        mOn = false;
    }

    public boolean fmOn() {
        mOn = true;
        return true;
    }

    public boolean fmOff() {
        mOn = false;
        return true;
    }

    /** Tunes to the frequency in Hz, kept within the band. */
    public boolean setFrequence(int frequency) {
        mFrequency = Math.max(BAND_MIN, Math.min(BAND_MAX, frequency));
        return true;
    }

    /** The tuned frequency in Hz. */
    public int getFrequence() {
        return mFrequency;
    }

    public boolean seekUp() {
        if (!mOn) {
            return false;
        }
        int next = BAND_MAX;
        for (int station : stations()) {
            if (station > mFrequency && station < next) {
                next = station;
            }
        }
        mFrequency = next;
        return true;
    }

    public boolean seekDown() {
        if (!mOn) {
            return false;
        }
        int next = BAND_MIN;
        for (int station : stations()) {
            if (station < mFrequency && station > next) {
                next = station;
            }
        }
        mFrequency = next;
        return true;
    }

    public void setVolume(int volume) {
        mVolume = volume;
    }

    /** The chip has no mute of its own here: the service mutes it with a volume of 0. */
    public void unMute() {
    }

    /** The volume the chip plays at: what a listener hears. */
    public int getVolume() {
        return mVolume;
    }

    public boolean isOn() {
        return mOn;
    }

    private static List<Integer> stations() {
        List<Integer> stations = new ArrayList<Integer>();
        for (String mhz : System.getProperty("fmradio.stations", "").split(",")) {
            if (!mhz.trim().isEmpty()) {
                stations.add(Math.round(Float.parseFloat(mhz.trim()) * 1000) * 1000);
            }
        }
        Collections.sort(stations);
        return stations;
    }
}
