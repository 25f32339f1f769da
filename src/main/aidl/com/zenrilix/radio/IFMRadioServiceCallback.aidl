package com.zenrilix.radio;

interface IFMRadioServiceCallback {
    void onAlternateFrequencyChanged();
    void onDisabled(int flag);
    void onEnabled();
    void onMute(boolean bMuted);
    void onProgramServiceChanged();
    void onRadioTextChanged();
    void onAudioUpdate(boolean bStereo);
    void onTuneStatusChanged();
    void onSeekNext();
    void onReOpen();
    void onSearchComplete();
    void onSearchListComplete();
    void onSignalStrengthChanged();
    void onStationRDSSupported(boolean bRDSSupported);
    void onVolumeChange(int volume);
}
