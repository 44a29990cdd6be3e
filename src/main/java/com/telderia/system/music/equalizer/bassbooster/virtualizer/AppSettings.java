/*
 * Keeps app-wide mutable state in public fields with defaults: power off, zero bass, virtualizer
 * and five band levels, and a starting preset.
 */
package com.telderia.system.music.equalizer.bassbooster.virtualizer;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.app.Application;

public class AppSettings extends Application {
    public boolean power = false;

    public short bass = 0;
    public short virtual = 0;

    public short band0_value = 0;
    public short band1_value = 0;
    public short band2_value = 0;
    public short band3_value = 0;
    public short band4_value = 0;

    public short preset = 3 ;
    public String preset_name = "Normal";

    @Override
    public void onCreate() {
        super.onCreate();
        // Prepares the ActiveAndroid database when the app starts, so models such as Item can be
        // queried or saved afterwards.
        ActiveAndroid.initialize(this);
    }
}
