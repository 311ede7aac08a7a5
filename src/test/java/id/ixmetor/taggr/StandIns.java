/*
 * Prepares the Robolectric device for the app and its tests. It points external storage at a given
 * folder and marks it mounted, registers a media store content provider, and answers the billing
 * bind intent with a local service. It can also start a local web server and write its base
 * address into the preferences the API helpers read. The billing and server objects are kept in
 * static fields so tests can reach them, and stopWebApis shuts down whatever startWebApis started.
 */
package id.ixmetor.taggr;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import id.ixmetor.taggr.utils.Constants;
import standin.BillingService;
import standin.MediaStoreProvider;
import standin.WebApis;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the device's part for the start and the tests: a folder as external storage, the media
 * store over its .mp3 files, the billing service and the web APIs, all from stubs/.
 */
public final class StandIns {

    /**
     * Replaced on every install, so it refers to the instance bound for the current run.
     */
    public static BillingService billing;
    public static WebApis webApis;

    private StandIns() {
    }

    /** Uses storageDir as external storage and registers the media store and billing stand-ins. */
    public static void install(File storageDir) {
        storageDir.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storageDir.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storageDir.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered under the authority media, so the app's media store queries reach this
        // provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");

        billing = new BillingService();
        // The shadow application returns this service for any bindService whose intent matches
        // this action and package, so the app's billing setup connects without a real store.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        bind.setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "InAppBillingService"), billing);
    }

    /** Serves imageDir as both web APIs on 127.0.0.1 and points the helpers' settings at it. */
    public static WebApis startWebApis(File imageDir) throws Exception {
        webApis = new WebApis(imageDir);
        String base = webApis.start();
        // commit rather than apply writes synchronously, so the URLs are in place before the
        // caller starts code that reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(Constants.SharedPrefsKey.GIS_API_URL, base + "/ajax/services/search/images")
                .putString(Constants.SharedPrefsKey.LFM_API_URL, base + "/2.0/")
                .commit();
        return webApis;
    }

    public static void stopWebApis() {
        // Does nothing when no server is running, and clearing the field makes a repeated call do
        // nothing as well.
        if (webApis != null) {
            webApis.stop();
            webApis = null;
        }
    }
}
