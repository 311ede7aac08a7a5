/*
 * Robolectric tests of the upgrade menu item, the purchase flow, the interstitial ad and the rate
 * bar in MusicPickerActivity. setUp installs StandIns and makes background tasks run inline, so
 * one idle of the main looper lets start and upgradeShown see the result of the billing setup and
 * inventory query. The activity's InAppBillingHelper is reached by reflection to check its state
 * after a purchase result.
 */
package id.ixmetor.taggr;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import id.ixmetor.taggr.activities.MusicPickerActivity;
import id.ixmetor.taggr.helpers.InAppBillingHelper;
import id.ixmetor.taggr.utils.Constants.SharedPrefsKey;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Premium, the interstitial ad and the app-rate prompt. */
@RunWith(RobolectricTestRunner.class)
public class PremiumAdsRateTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        StandIns.install(storage.getRoot());
        // Background tasks (the inventory query) run in place, so idling shows their outcome.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static MusicPickerActivity start() {
        MusicPickerActivity activity = Robolectric.buildActivity(MusicPickerActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /**
     * Idles first so that menu changes posted by billing callbacks are applied before the upgrade
     * item is looked up.
     */
    private static boolean upgradeShown(MusicPickerActivity activity) {
        shadowOf(getMainLooper()).idle();
        return activity.getToolbar().getMenu().findItem(R.id.action_upgrade) != null;
    }

    @Test
    public void purchaseFlowEndsUnpaid() {
        MusicPickerActivity activity = start();
        assertTrue(upgradeShown(activity));

        activity.getToolbar().getMenu().performIdentifierAction(R.id.action_upgrade, 0);
        // The upgrade action launches the purchase through an IntentSender with request code 205,
        // which the test must pass back unchanged.
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(205, request.requestCode);
        // Answer as the stand-in's purchase screen does.
        Intent answer = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        // The result code comes from the saved intent's RESULT_CODE extra, defaulting to
        // RESULT_OK, and the same intent is delivered as the result data.
        shadowOf(activity).callOnActivityResult(205, answer.getIntExtra("RESULT_CODE", Activity.RESULT_OK), answer);
        shadowOf(getMainLooper()).idle();

        // The helper got the result, so its purchase flow has ended: nothing is pending any more.
        InAppBillingHelper helper = ReflectionHelpers.getField(activity, "mIabHelper");
        // A second handleActivityResult with the same request code returning false shows that the
        // helper no longer waits for a purchase result.
        assertFalse(helper.handleActivityResult(205, Activity.RESULT_CANCELED, answer));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(upgradeShown(activity));
    }

    @Test
    public void ownedPurchaseFailsVerificationWithTheEmptyKey() {
        // Even with an owned premium purchase in StandIns.billing, the upgrade item stays shown,
        // so the purchase is not accepted.
        StandIns.billing.addOwnedPurchase("id.ixmetor.taggr.premiumpass");
        assertTrue(upgradeShown(start()));
    }

    @Test
    public void withNoBillingServiceSetupFailsAndNoPurchaseStarts() {
        // Declaring the bind action unbindable makes bindService fail, so setup never completes
        // and tapping upgrade starts no IntentSender request.
        shadowOf(RuntimeEnvironment.getApplication())
                .declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        MusicPickerActivity activity = start();
        assertTrue(upgradeShown(activity));
        activity.getToolbar().getMenu().performIdentifierAction(R.id.action_upgrade, 0);
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        assertTrue(upgradeShown(activity));
    }

    @Test
    public void interstitialAdAfterTheThirdSavedTag() {
        MusicPickerActivity activity = start();
        // Request 202 with result 101 is delivered both times and only the stored count differs: 2
        // gives no dialog, 3 shows the ad.
        prefs.edit().putInt(SharedPrefsKey.SAVED_TAG_COUNT, 2).commit();
        shadowOf(activity).callOnActivityResult(202, 101, new Intent());
        shadowOf(getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());

        prefs.edit().putInt(SharedPrefsKey.SAVED_TAG_COUNT, 3).commit();
        shadowOf(activity).callOnActivityResult(202, 101, new Intent());
        shadowOf(getMainLooper()).idle();
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        // The first child of the ad dialog's content view is a TextView reading Ad, which marks it
        // as the interstitial.
        TextView text = (TextView) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Ad", text.getText().toString());
    }

    @Test
    public void rateBarOnTheThirdLaunchOpensTheStore() {
        // Preferences persist across starts within a test, so launches 1 and 2 leave only the
        // layout in android.R.id.content, and launch 3 adds a second child, the rate bar.
        for (int launch = 1; launch < 3; launch++) {
            assertEquals(1, content(start()).getChildCount());
        }
        MusicPickerActivity activity = start();
        ViewGroup content = content(activity);
        assertEquals(2, content.getChildCount());
        // The bar's first child holds the rate notice text and is itself the click target.
        TextView rate = (TextView) ((ViewGroup) content.getChildAt(1)).getChildAt(0);
        assertEquals(activity.getString(R.string.notice_rateApp), rate.getText().toString());

        // A click must set SHOW_APP_RATE to false, open the store listing with ACTION_VIEW and
        // remove the bar from content.
        rate.performClick();
        assertFalse(prefs.getBoolean(SharedPrefsKey.SHOW_APP_RATE, true));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=id.ixmetor.taggr", store.getDataString());
        assertEquals(1, content.getChildCount());
    }

    /**
     * android.R.id.content is the window's content frame, so views added beside the layout show up
     * as further children.
     */
    private static ViewGroup content(Activity activity) {
        return (ViewGroup) activity.findViewById(android.R.id.content);
    }
}
