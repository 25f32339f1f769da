package com.zenrilix.radio;

import com.zenrilix.radio.IFMRadioServiceCallback;

interface IFMRadioService {
    void scan(int minFrequency);
    boolean fmOff();
    void setAudioOut();
    boolean fmOn(int f, int v);
    void registerCallbacks(IFMRadioServiceCallback cb);
    void unregisterCallbacks();
    boolean cancelSearch();
    int[] getSearchList();
    boolean isFmOn();
    boolean isMuted();
    boolean muteExt();
    boolean mute();
    boolean seekDown();
    boolean seekUp();
    boolean setFrequency(int frequency);
    void setVolume(int volume);
    boolean startRecording();
    void stopRecording();
    boolean unMute();
    boolean unMuteExt();
    boolean speakerOn(boolean on);
    int getFrequency();
}
