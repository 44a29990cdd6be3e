/*
 * Drives MainActivity under Robolectric and checks that its controls change the audio effects, the
 * music stream volume, the power notification and what a later screen shows. Each test instance
 * builds and sets up its own activity in its field initializers. The helpers read view text, bar
 * progress and the drawable resource id behind a button, and they reach the private effect fields
 * eq, bb and vi by reflection. The pause test builds further instances of this class to get a
 * second and a third activity, so those screens show only what carried over from the first.
 */
package com.telderia.system.music.equalizer.bassbooster.virtualizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * setup() takes the activity through create, start, resume and visible, so views and effects
     * exist before any test body runs.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private SeekBar bar(int id) {
        return activity.findViewById(id);
    }

    private int icon(int id) {
        // Robolectric's shadow records which resource the button's drawable was inflated from, and
        // the tests compare that id to tell icon states apart, such as power on from power off.
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Reads a private activity field by name; the type comes from the call site, so a wrong type
     * only fails as a ClassCastException where the value is used.
     */
    private <T> T effect(String name) {
        return ReflectionHelpers.getField(activity, name);
    }

    private NotificationManager notifications() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void startShowsBandCaptionsPresetLabelAndEmptyChooser() {
        assertTrue(activity.getApplication() instanceof AppSettings);
        // Bands 0 to 4 each get a caption, and values of a thousand or more use a K suffix, as in
        // 3.6K and 14K.
        assertEquals("60", text(R.id.tv_band_0_foot));
        assertEquals("230", text(R.id.tv_band_1_foot));
        assertEquals("910", text(R.id.tv_band_2_foot));
        assertEquals("3.6K", text(R.id.tv_band_3_foot));
        assertEquals("14K", text(R.id.tv_band_4_foot));
        assertEquals("FLAT", text(R.id.tv_preset));
        assertEquals("No saved presets", text(R.id.chooser));
    }

    @Test
    public void powerTurnsEffectsAndNotificationOnAndOff() {
        activity.findViewById(R.id.btn_power).performClick();
        assertEquals(R.drawable.ic_power_on, icon(R.id.btn_power));
        // 1345 is the notification id that power on must post and power off must cancel.
        assertNotNull(shadowOf(notifications()).getNotification(1345));
        assertTrue(this.<Equalizer>effect("eq").getEnabled());
        // After power on, bass boost stays disabled while the bass level is still at its start
        // value.
        assertFalse(this.<BassBoost>effect("bb").getEnabled());

        activity.findViewById(R.id.btn_power).performClick();
        assertEquals(R.drawable.ic_power_off, icon(R.id.btn_power));
        assertNull(shadowOf(notifications()).getNotification(1345));
        assertFalse(this.<Equalizer>effect("eq").getEnabled());
    }

    @Test
    public void masterVolumeBarAndVolumeKeysFollowTheMusicStream() {
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Moving the bar must write the volume to STREAM_MUSIC at once.
        bar(R.id.sb_master_volume).setProgress(9);
        assertEquals(9, am.getStreamVolume(AudioManager.STREAM_MUSIC));

        // The stream volume is changed outside the activity; after the volume key the bar must
        // show the stream's 4, so the key makes the bar read the stream again.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(4, bar(R.id.sb_master_volume).getProgress());
    }

    @Test
    public void bassStepsThroughItsLevelsAndStaysOffWithPowerOff() {
        BassBoost bb = effect("bb");
        // Tap i gives bb strength strengths[i]: levels 1, 2 and 3 give 500, 750 and 1000, and the
        // wrap back to level 0 gives 0.
        int[] strengths = {500, 750, 1000, 0};
        int[] icons = {R.drawable.shape_circle_1, R.drawable.shape_circle_2, R.drawable.shape_circle_3, R.drawable.shape_circle_0};
        for (int i = 0; i < 4; i++) {
            activity.findViewById(R.id.btn_bass).performClick();
            // (i + 1) % 4 is the level after tap i; on the fourth tap (i = 3) the level wraps to
            // 0.
            assertEquals((i + 1) % 4, ((AppSettings) activity.getApplication()).bass);
            assertEquals(strengths[i], bb.getRoundedStrength());
            assertEquals(icons[i], icon(R.id.btn_bass));
            // Power is never turned on in this test, so the effect must stay disabled at every
            // level.
            assertFalse(bb.getEnabled());
        }
    }

    @Test
    public void virtualizerTapSetsLevelOne() {
        activity.findViewById(R.id.btn_virtualizer).performClick();
        assertEquals(1, ((AppSettings) activity.getApplication()).virtual);
        assertEquals(500, this.<Virtualizer>effect("vi").getRoundedStrength());
        assertEquals(R.drawable.shape_circle_1, icon(R.id.btn_virtualizer));
    }

    @Test
    public void presetTapUsesTheNextPresetAndShowsItsLevelsAndName() {
        Equalizer eq = effect("eq");
        eq.setBandLevel((short) 1, (short) 600);
        activity.findViewById(R.id.btn_preset).performClick();
        assertEquals(4, eq.getCurrentPreset());
        assertEquals(R.drawable.shape_preset_4, icon(R.id.btn_preset));
        // A bar shows its band level plus 1500, so 2100 stands for a band 1 level of 600.
        assertEquals(2100, bar(R.id.sb_band_1).getProgress());
        assertEquals(eq.getPresetName((short) 4), text(R.id.tv_preset));
    }

    @Test
    public void bandBarSetsItsLevel() {
        // Progress 1200 maps to level 1200 - 1500 = -300, which the head label must show, and a
        // hand-set band makes the preset label read CUSTOM.
        bar(R.id.sb_band_2).setProgress(1200);
        assertEquals(-300, this.<Equalizer>effect("eq").getBandLevel((short) 2));
        assertEquals("-300", text(R.id.tv_band_2_head));
        assertEquals("CUSTOM", text(R.id.tv_preset));
    }

    @Test
    public void shareSendsTheStoreLinkThroughAChooser() {
        activity.findViewById(R.id.btn_navigation).performClick();
        // The navigation button opens a popup window, and button1 in its content view is the share
        // entry.
        shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.button1).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // Only the ending of the text is checked: it must end with ?id= followed by this package
        // name.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=" + activity.getPackageName()));
    }

    @Test
    public void pauseAndResumeKeepTheStateAndResetOutOfRangeLevels() {
        // Bar 2000 is inside the bar's range, so it must carry over to the next screen.
        bar(R.id.sb_band_0).setProgress(2000);
        activity.findViewById(R.id.btn_bass).performClick();
        activity.findViewById(R.id.btn_virtualizer).performClick();
        activity.findViewById(R.id.btn_preset).performClick();
        controller.pause();

        // A second instance builds a new activity in the same application after the first activity
        // has been paused.
        MainActivityTest again = new MainActivityTest();
        assertEquals(2000, again.bar(R.id.sb_band_0).getProgress());
        assertEquals(R.drawable.shape_circle_1, again.icon(R.id.btn_bass));
        assertEquals(R.drawable.shape_circle_1, again.icon(R.id.btn_virtualizer));
        assertEquals(R.drawable.shape_preset_4, again.icon(R.id.btn_preset));
        assertEquals(text(R.id.tv_preset), again.text(R.id.tv_preset));

        again.controller.pause();
        // Stores bass level 7 under BASS, outside levels 0 to 3; the third screen must fall back
        // to level 0 and its start icon.
        again.activity.getPreferences(Context.MODE_PRIVATE).edit().putInt("BASS", 7).commit();
        MainActivityTest third = new MainActivityTest();
        assertEquals(0, ((AppSettings) third.activity.getApplication()).bass);
        assertEquals(R.drawable.shape_circle_0, third.icon(R.id.btn_bass));
        assertFalse(third.<BassBoost>effect("bb").getEnabled());
    }

    @Test
    public void backKeepsTheAppAndDestroyClearsTheNotification() {
        activity.findViewById(R.id.btn_power).performClick();
        // Back is expected to leave the activity running instead of finishing it.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // After pause, stop and destroy run in that order, the notification that power posted must
        // be gone.
        controller.pause().stop().destroy();
        assertNull(shadowOf(notifications()).getNotification(1345));
    }
}
