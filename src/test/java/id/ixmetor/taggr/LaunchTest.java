package id.ixmetor.taggr;

import android.app.AlertDialog;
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
import java.util.concurrent.CopyOnWriteArrayList;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 (start) and 19 (KitKat warning). */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private final List<String> billingCalls = new CopyOnWriteArrayList<>();
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        StandIns.install(storage.getRoot());
        // The billing stand-in, bound in its place, noting the calls it gets.
        BillingService billing = new BillingService() {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                billingCalls.add("isBillingSupported");
                return super.isBillingSupported(apiVersion, packageName, type);
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
                billingCalls.add("getPurchases");
                return super.getPurchases(apiVersion, packageName, type, token);
            }
        };
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "InAppBillingService"), billing);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static MusicPickerActivity start() throws InterruptedException {
        MusicPickerActivity activity = Robolectric.buildActivity(MusicPickerActivity.class).setup().get();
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

        assertEquals(activity.getString(R.string.label_pickerLibrary), activity.getToolbar().getTitle().toString());
        ListView drawer = (ListView) activity.findViewById(R.id.lv_navigationDrawer);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            NavigationDrawerItem item = (NavigationDrawerItem) drawer.getAdapter().getItem(i);
            items.add(item.getSelectedType() == NavigationDrawerItem.ItemType.LIST ? item.getTitle() : item.getSelectedType().name());
        }
        assertEquals(Arrays.asList("PROFILE", "SPACING", activity.getString(R.string.label_myLibrary),
                activity.getString(R.string.label_myFiles), "DIVIDER", activity.getString(R.string.label_settings),
                activity.getString(R.string.label_about)), items);
        assertTrue(content(activity) instanceof LibraryPickerFragment);
        assertEquals(Arrays.asList("isBillingSupported", "getPurchases"), billingCalls);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        SharedPreferences appRate = activity.getSharedPreferences("discreetapprate", 0);
        assertEquals(1, appRate.getInt("launches", 0));

        prefs.edit().putString(SharedPrefsKey.DEFAULT_PICKER, "files").commit();
        activity = start();
        assertTrue(content(activity) instanceof FilePickerFragment);
        assertEquals(2, appRate.getInt("launches", 0));
    }

    @Test
    public void kitkatWarningShowsUntilDontShowAgain() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        try {
            // OK without "don't show again": the warning comes back at the next start.
            start();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowAlertDialog.reset();
            start();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.label_kitkatWarning),
                    shadowOf(dialog).getTitle().toString());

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
