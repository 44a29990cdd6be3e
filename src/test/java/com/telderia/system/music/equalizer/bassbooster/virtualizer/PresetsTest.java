/*
 * Checks saving, naming, stepping through, loading, editing and deleting presets, which are stored
 * as Item rows and read back with the ActiveAndroid Select query. The save helper sets the band 0
 * bar, taps the save button, types a name into the dialog and taps Save. The edit and delete
 * entries are reached from a popup opened by a long press on the chooser. A second instance of
 * this class builds another activity to show that a saved preset is listed when the screen starts
 * again.
 */
package com.telderia.system.music.equalizer.bassbooster.virtualizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.activeandroid.query.Select;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PresetsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own activity.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    private String chooser() {
        return ((TextView) activity.findViewById(R.id.chooser)).getText().toString();
    }

    private SeekBar band0() {
        return activity.findViewById(R.id.sb_band_0);
    }

    private Item item(String name) {
        // Gives the first row whose name matches exactly, or null when there is none; names are
        // stored trimmed, so look them up without spaces.
        return new Select().from(Item.class).where("name=?", name).executeSingle();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    /** Types the name into the save dialog, taps Save and gives the dialog. */
    private static Dialog submit(Dialog dialog, String name) {
        ((EditText) dialog.findViewById(R.id.txtPresetName)).setText(name);
        click(dialog, R.id.btn_save);
        return dialog;
    }

    private static String error(Dialog dialog) {
        TextView error = dialog.findViewById(R.id.txtError);
        // A hidden error label counts as no error, so null means nothing is shown, whatever text
        // the label still holds.
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }

    /**
     * band0 is a bar position, not a level: a bar shows level + 1500, so 1800 stores 300 and 1900
     * stores 400.
     */
    private Dialog save(int band0, String name) {
        band0().setProgress(band0);
        activity.findViewById(R.id.btn_save).performClick();
        // The save button opens a dialog, which is taken as the latest dialog Robolectric saw.
        return submit(ShadowDialog.getLatestDialog(), name);
    }

    private void answerDelete(int button) {
        presetAction(R.id.btnDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // AlertDialog passes button clicks on through its handler, so the main looper is idled
        // before any check on the delete.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View presetAction(int id) {
        // A long press on the chooser opens the popup that holds the edit and delete buttons.
        activity.findViewById(R.id.chooser).performLongClick();
        return shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    @Test
    public void saveStoresThePresetAndANewScreenListsIt() {
        activity.findViewById(R.id.btn_bass).performClick();
        Dialog dialog = save(1800, " Rock ");
        Item rock = item("Rock");
        // Bass and virtualizer levels are stored as text: here bass is 1 after one tap, and the
        // virtualizer is still 0.
        assertEquals(300, (int) rock.band0);
        assertEquals("1", rock.bb);
        assertEquals("0", rock.vi);
        assertEquals(((SeekBar) activity.findViewById(R.id.sb_master_volume)).getProgress(), (int) rock.volume);
        assertEquals("Rock", chooser());
        // A successful save closes the dialog and shows the new name in the chooser.
        assertFalse(dialog.isShowing());

        PresetsTest again = new PresetsTest();
        assertEquals("Rock", again.chooser());
    }

    @Test
    public void saveRefusesDuplicatesAndBlankNames() {
        save(1800, "Rock");
        // Pop uses the same bar and other settings as Rock, so it is refused as the same preset
        // under another name.
        Dialog dialog = save(1800, "Pop");
        assertEquals("This preset already exists", error(dialog));
        ((EditText) dialog.findViewById(R.id.txtPresetName)).setText("P");
        // Changing the name text must hide the error at once.
        assertNull(error(dialog));
        click(dialog, R.id.btn_cancel);
        assertFalse(dialog.isShowing());

        // Different levels under a name that is taken give the name error instead.
        assertEquals("This name already exists", error(save(1900, "Rock")));
        // A name of only spaces trims to empty: the dialog stays open with no error, and nothing
        // is stored, leaving Rock as the only row.
        dialog = save(1900, "  ");
        assertTrue(dialog.isShowing());
        assertNull(error(dialog));
        assertEquals(1, new Select().from(Item.class).execute().size());
    }

    @Test
    public void leftAndRightStepThroughPresetsAndWrap() {
        // A right tap with no saved presets must not fail.
        activity.findViewById(R.id.btnRight).performClick();
        save(1600, "A");
        activity.findViewById(R.id.btnRight).performClick();
        assertEquals("A", chooser());
        save(1700, "B");
        save(1800, "C");
        // Presets step in save order, A, B, C; right from C wraps to A.
        activity.findViewById(R.id.btnRight).performClick();
        assertEquals("A", chooser());
        // Left from A wraps to C, and a second left gives B.
        activity.findViewById(R.id.btnLeft).performClick();
        activity.findViewById(R.id.btnLeft).performClick();
        assertEquals("B", chooser());
        activity.findViewById(R.id.btnRight).performClick();
        assertEquals("C", chooser());
    }

    @Test
    public void loadAppliesTheChosenPreset() {
        // With nothing saved, load leaves band 0 at 1500, which is level 0.
        activity.findViewById(R.id.btn_load).performClick();
        assertEquals(1500, band0().getProgress());

        activity.findViewById(R.id.btn_virtualizer).performClick();
        save(1800, "Rock");
        band0().setProgress(1000);
        activity.findViewById(R.id.btn_bass).performClick();
        activity.findViewById(R.id.btn_virtualizer).performClick();
        // Rock was saved with bar 1800, bass 0 and virtualizer 1; the bar move and taps after it
        // changed all three, so the checks below show that load restores them.
        activity.findViewById(R.id.btn_load).performClick();

        AppSettings as = (AppSettings) activity.getApplication();
        assertEquals(1800, band0().getProgress());
        assertEquals("300", ((TextView) activity.findViewById(R.id.tv_band_0_head)).getText().toString());
        // The effect itself must carry the loaded level, not just the bar and the label.
        assertEquals(300, ReflectionHelpers.<Equalizer>getField(activity, "eq").getBandLevel((short) 0));
        assertEquals(0, as.bass);
        assertEquals(1, as.virtual);
    }

    @Test
    public void editRenamesAndUpdatesThePreset() {
        save(1600, "Other");
        save(1800, "Rock");
        // Edit opens the save dialog with the chosen preset's name filled in.
        presetAction(R.id.btnEdit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Rock", ((EditText) dialog.findViewById(R.id.txtPresetName)).getText().toString());

        band0().setProgress(1900);
        // Renaming a preset to another preset's name is refused, and the same dialog stays open
        // for a second try.
        assertEquals("This name already exists", error(submit(dialog, "Other")));
        submit(dialog, "Jazz");
        assertFalse(dialog.isShowing());
        assertNull(item("Rock"));
        // Edit also stores the current bars, so 1900 gives 400; the row named Rock is gone, and
        // Jazz holds the new level.
        assertEquals(400, (int) item("Jazz").band0);
        assertEquals("Jazz", chooser());
        activity.findViewById(R.id.btnRight).performClick();
        // Other is still stored, one step to the right of Jazz.
        assertEquals("Other", chooser());
    }

    @Test
    public void deleteRemovesThePresetOnlyWhenConfirmed() {
        save(1800, "Rock");
        // A negative answer must leave the row in place.
        answerDelete(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Rock", item("Rock").name);

        answerDelete(DialogInterface.BUTTON_POSITIVE);
        assertNull(item("Rock"));
        // With no preset left, the chooser shows its empty text again.
        assertEquals("No saved presets", chooser());
    }
}
