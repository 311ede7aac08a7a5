/*
 * Drives the settings activity under Robolectric on a temporary storage folder and checks the
 * preference screen against the constants the rest of the app reads. It first asserts the six
 * preferences and the defaults the screen writes into the default shared preferences. It then
 * toggles one switch and picks a list entry through the real dialog. Finally it starts the app
 * again, to show that the stored picker choice decides the first screen.
 */
package id.ixmetor.taggr;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import id.ixmetor.taggr.activities.SettingsActivity;
import id.ixmetor.taggr.fragments.FilePickerFragment;
import id.ixmetor.taggr.fragments.SettingsFragment;
import id.ixmetor.taggr.utils.Constants.AppConfig;
import id.ixmetor.taggr.utils.Constants.SharedPrefsKey;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * A fresh folder for each test, deleted afterwards, so storage contents never carry over
     * between runs.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Test
    public void showsSixPreferencesStoredUnderTheKeysTheCodeReads() throws Exception {
        StandIns.install(storage.getRoot());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The fragment is looked up in the container the activity fills; the cast fails if another
        // fragment type sits there.
        SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.fl_content);
        assertEquals(6, fragment.getPreferenceScreen().getPreferenceCount());

        // The screen stores its defaults: the ones the code falls back to.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        assertEquals(AppConfig.DEFAULT_PICKER, prefs.getString(SharedPrefsKey.DEFAULT_PICKER, null));
        assertEquals(AppConfig.DEFAULT_SAVED_LFM_ART_SIZE_INDEX, prefs.getString(SharedPrefsKey.LFM_ART_SIZE, null));
        assertEquals(AppConfig.DEFAULT_SAVED_GIS_ART_SIZE, prefs.getString(SharedPrefsKey.GIS_ART_SIZE, null));
        // The local art size default is a number in the constants, but the list preference stores
        // strings, hence the conversion before comparing.
        assertEquals(String.valueOf(AppConfig.DEFAULT_SAVED_LOCAL_ART_SIZE), prefs.getString(SharedPrefsKey.LOCAL_ART_SIZE, null));
        // The fallback of true means an absent key fails this check, so it proves false was
        // actually stored.
        assertFalse(prefs.getBoolean(SharedPrefsKey.RENAME_FILE, true));
        assertFalse(prefs.getBoolean(SharedPrefsKey.ARRANGE_FILE, true));

        fragment.findPreference(SharedPrefsKey.RENAME_FILE).performClick();
        assertTrue(prefs.getBoolean(SharedPrefsKey.RENAME_FILE, false));

        // Picking "My files" as the default picker: the next start shows the file picker.
        fragment.findPreference(SharedPrefsKey.DEFAULT_PICKER).performClick();
        // Idling the main looper lets the click's posted work run, so the list dialog exists
        // before it is fetched.
        shadowOf(getMainLooper()).idle();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 1 is the second entry of the list; its stored value is what the next assertion
        // compares.
        choices.performItemClick(null, 1, 1);
        shadowOf(getMainLooper()).idle();
        assertEquals("files", prefs.getString(SharedPrefsKey.DEFAULT_PICKER, null));
        assertTrue(LaunchTest.content(LaunchTest.start()) instanceof FilePickerFragment);
    }
}
