/*
 * Robolectric tests for the drawer of MusicPickerActivity and for AboutFragment, each run after
 * StandIns.install on a fresh temporary folder. The first test drives the real activity through
 * LaunchTest.start and clicks drawer rows by position, checking the fragment, title or started
 * activity after each click. The second test hosts the About dialog in a bare Host activity so it
 * can count its callback.
 */
package id.ixmetor.taggr;

import android.app.Dialog;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import id.ixmetor.taggr.activities.MusicPickerActivity;
import id.ixmetor.taggr.activities.SettingsActivity;
import id.ixmetor.taggr.fragments.AboutFragment;
import id.ixmetor.taggr.fragments.FilePickerFragment;
import id.ixmetor.taggr.fragments.LibraryPickerFragment;
import id.ixmetor.taggr.utils.Constants;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static id.ixmetor.taggr.LaunchTest.content;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Drawer navigation and the About dialog. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Before
    public void setUp() {
        StandIns.install(storage.getRoot());
    }

    /**
     * Builds a fresh row view for the position and clicks it, then advances the main looper by 300
     * ms so work the click posts with a delay runs before the caller asserts.
     */
    private static void tap(MusicPickerActivity activity, int position) {
        ListView drawer = (ListView) activity.findViewById(R.id.lv_navigationDrawer);
        drawer.getAdapter().getView(position, null, drawer).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void eachItemOpensItsScreen() throws Exception {
        MusicPickerActivity activity = LaunchTest.start();

        // A profile row, recycled from the "My files" row, opens nothing.
        ListView drawer = (ListView) activity.findViewById(R.id.lv_navigationDrawer);
        // Passing row 3's view as convertView checks that the adapter rebinds a recycled view, so
        // clicking it does not act as My files.
        drawer.getAdapter().getView(0, drawer.getAdapter().getView(3, null, drawer), drawer).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(content(activity) instanceof LibraryPickerFragment);
        tap(activity, 3);
        assertTrue(content(activity) instanceof FilePickerFragment);
        assertEquals(activity.getString(R.string.label_pickerFiles), activity.getTitle().toString());
        tap(activity, 2);
        assertTrue(content(activity) instanceof LibraryPickerFragment);
        assertEquals(activity.getString(R.string.label_pickerLibrary), activity.getTitle().toString());
        // Positions follow the order LaunchTest expects: 2 is library, 3 is files, 5 is settings
        // and 6 is about, while 1 and 4 are the spacing and divider rows.
        tap(activity, 5);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        tap(activity, 6);
        AboutFragment about = (AboutFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(Constants.FragmentTag.ABOUT);
        // The About fragment is found by its tag, so the code that opens it must use
        // Constants.FragmentTag.ABOUT.
        assertTrue(about.getDialog().isShowing());
    }

    /** A host that counts its onEasterEgg calls. */
    public static class Host extends FragmentActivity implements AboutFragment.Callbacks {
        int easterEggs;

        @Override
        public void onEasterEgg() {
            easterEggs++;
        }
    }

    @Test
    public void fiveTapsOnTheAppNameCallTheHost() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        new AboutFragment().show(host.getSupportFragmentManager(), Constants.FragmentTag.ABOUT);
        // Idling runs the pending fragment transaction, so the dialog exists before
        // getLatestDialog is read.
        shadowOf(getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView name = (TextView) dialog.findViewById(R.id.tv_aboutAppName);
        assertEquals("Taggr", name.getText().toString());

        // Four clicks must leave the count at 0 and the fifth must raise it to 1, which pins the
        // threshold at exactly five.
        for (int i = 0; i < 4; i++) {
            name.performClick();
        }
        assertEquals(0, host.easterEggs);
        name.performClick();
        assertEquals(1, host.easterEggs);
    }
}
