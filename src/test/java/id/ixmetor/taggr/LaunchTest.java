/*
 * Robolectric tests of MusicPickerActivity's start-up and of the dialog it shows when SDK_INT is
 * 19. setUp installs StandIns in a temporary folder. It also binds a subclass of
 * standin.BillingService to the billing bind intent, and that subclass records each call it
 * receives, in order, in billingCalls. start and content are static helpers that DrawerTest also
 * uses.
 */
package id.ixmetor.taggr;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import id.ixmetor.taggr.activities.MusicPickerActivity;
import id.ixmetor.taggr.fragments.FilePickerFragment;
import id.ixmetor.taggr.fragments.LibraryPickerFragment;
import id.ixmetor.taggr.models.NavigationDrawerItem;
import id.ixmetor.taggr.utils.Constants.SharedPrefsKey;
import standin.BillingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The start and the KitKat warning. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    /**
     * Filled by the bound billing service; the start-up test expects exactly setup then inventory.
     */
    private final List<String> billingCalls = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default preferences, where the tests write the preferred picker and read the warning
     * flag.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() {
        StandIns.install(storage.getRoot());
        // The billing stand-in, bound in its place, noting the calls it gets.
        BillingService billing = new BillingService() {
            @Override
            public int isBillingSupported(int api, String pkg, String type) {
                billingCalls.add("setup");
                return super.isBillingSupported(api, pkg, type);
            }

            @Override
            public Bundle getPurchases(int api, String pkg, String type, String token) {
                billingCalls.add("inventory");
                return super.getPurchases(api, pkg, type, token);
            }
        };
        // Any bindService call with this intent gets the service above, under the given component
        // name.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
    }

    static MusicPickerActivity start() throws InterruptedException {
        MusicPickerActivity activity = Robolectric.buildActivity(MusicPickerActivity.class).setup().get();
        // Twenty rounds of idling the main looper with 10 ms sleeps, about 200 ms in all, let work
        // finished on other threads post back and run before the activity is returned.
        for (int i = 0; i < 20; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        return activity;
    }

    static Object content(MusicPickerActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fl_contentFrame);
    }

    @Test
    public void opensWithToolbarDrawerPreferredPickerBillingAndAppRate() throws Exception {
        MusicPickerActivity activity = start();

        assertEquals(app.getString(R.string.label_pickerLibrary), activity.getToolbar().getTitle().toString());
        ListView drawer = (ListView) activity.findViewById(R.id.lv_navigationDrawer);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < drawer.getCount(); i++) {
            NavigationDrawerItem item = (NavigationDrawerItem) drawer.getItemAtPosition(i);
            // Rows without a title (the profile, spacing and divider rows) are recorded by their
            // item type name.
            items.add(item.getTitle() != null ? item.getTitle() : item.getItemType().name());
        }
        assertEquals(Arrays.asList("PROFILE", "SPACING", app.getString(R.string.label_myLibrary),
                app.getString(R.string.label_myFiles), "DIVIDER", app.getString(R.string.label_settings),
                app.getString(R.string.label_about)), items);
        assertTrue(content(activity) instanceof LibraryPickerFragment);
        // The billing setup call must come before the inventory query, and each must happen once
        // per start.
        assertEquals(Arrays.asList("setup", "inventory"), billingCalls);
        SharedPreferences appRate = app.getSharedPreferences("discreetapprate", 0);
        // The launch counter lives in the separate discreetapprate preferences file and rises by
        // one per start: 1 here, then 2 after the second start below.
        assertEquals(1, appRate.getInt("launches", 0));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Any other default picker than "library" shows the files.
        prefs.edit().putString(SharedPrefsKey.DEFAULT_PICKER, "files").commit();
        assertTrue(content(start()) instanceof FilePickerFragment);
        assertEquals(2, appRate.getInt("launches", 0));
    }

    @Test
    public void kitkatWarningShowsUntilDontShowAgain() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static final field, so it is set by reflection and restored in finally,
        // which keeps other tests in the same JVM unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        try {
            // OK without "don't show again": the warning comes back at the next start.
            start();
            // OK is pressed without ticking the checkbox. reset clears the recorded dialog, so the
            // next getLatestAlertDialog only sees a dialog shown by the second start.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowAlertDialog.reset();
            start();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals(app.getString(R.string.label_kitkatWarning), shadowOf(dialog).getTitle().toString());

            // Ticking the checkbox before OK must write false to SHOW_KITKAT_WARNING, after which
            // a start shows no dialog at all.
            dialog.findViewById(R.id.cb_checkbox).performClick();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(getMainLooper()).idle();
            assertFalse(prefs.getBoolean(SharedPrefsKey.SHOW_KITKAT_WARNING, true));
            ShadowAlertDialog.reset();
            start();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
