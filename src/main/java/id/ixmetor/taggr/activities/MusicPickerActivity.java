/*
 * Main screen of the app. It holds either the library picker or the file picker fragment in one
 * content frame, switched from a navigation drawer, and opens the tag editor when a fragment
 * reports selected songs. onCreate builds the layout, then the drawer (which needs the toolbar),
 * then starts billing and shows the preferred picker. When billing setup finishes, the inventory
 * is queried, and owning the premium pass sets mIsPremium. That flag hides the upgrade menu item
 * and stops ads. When the tag editor returns OK, the matching picker is shown again, the library
 * is refreshed after a delay, and an ad may load.
 */
package id.ixmetor.taggr.activities;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import fr.nicolaspomepuy.discreetapprate.AppRate;
import fr.nicolaspomepuy.discreetapprate.AppRateTheme;
import fr.nicolaspomepuy.discreetapprate.RetryPolicy;

import id.ixmetor.taggr.R;
import id.ixmetor.taggr.adapters.NavigationListAdapter;
import id.ixmetor.taggr.fragments.AboutFragment;
import id.ixmetor.taggr.fragments.FilePickerFragment;
import id.ixmetor.taggr.fragments.LibraryPickerFragment;
import id.ixmetor.taggr.fragments.PickerCallback;
import id.ixmetor.taggr.helpers.InAppBillingHelper;
import id.ixmetor.taggr.models.NavigationDrawerItem;
import id.ixmetor.taggr.models.SongFileDescriptor;
import id.ixmetor.taggr.utils.Constants;
import id.ixmetor.taggr.utils.InAppBillingResult;
import id.ixmetor.taggr.utils.Inventory;
import id.ixmetor.taggr.utils.Purchase;
import id.ixmetor.taggr.utils.Security;

import java.util.ArrayList;
import java.util.List;

public class MusicPickerActivity extends BaseActivity implements PickerCallback, AboutFragment.Callbacks,
        NavigationListAdapter.Callbacks {

    // Vars
    private boolean mIsPremium = false;

    // Controls
    private AboutFragment mAboutFragment;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDlDrawer;
    private FilePickerFragment mFilePickerFragment;
    private FrameLayout mFlContent;
    private InterstitialAd mInterstitialAd;
    private LibraryPickerFragment mLibraryPickerFragment;
    private ListView mLvDrawer;
    private Toolbar mToolbar;

    // InAppBilling
    private InAppBillingHelper mIabHelper;

    /* ------------------
     * |     Methods    |
     ------------------ */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
        setupNavigationDrawer();
        // Billing starts after the views exist, because a successful setup can lead to
        // invalidateOptionsMenu through initPremiumConfig.
        setupInAppBilling();

        showPreferredPicker();
        showAppRate();

        // The warning applies to exactly API 19, not to later versions; a missing preference
        // counts as true, so it shows until the user opts out.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            boolean shouldShowKitkatWarning = getPreferences()
                    .getBoolean(Constants.SharedPrefsKey.SHOW_KITKAT_WARNING, true);
            if (shouldShowKitkatWarning) {
                showKitkatWarningDialog();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mIabHelper != null) {
            // Nulling the helper after dispose makes the billing listeners' null checks ignore any
            // callback that arrives after the activity is gone.
            mIabHelper.dispose();
            mIabHelper = null;
        }
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    private void initInAppSearch(Menu menu) {
        // Links the toolbar's search view to this activity's searchable configuration; fragments
        // trigger it through onSearchInitiated once their menu holding action_search exists.
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
    }

    private void initPremiumConfig() {
        mIsPremium = true;
        // Rebuilding the menu reruns onCreateOptionsMenu, which now skips inflating the upgrade
        // item.
        invalidateOptionsMenu();
    }

    private void launchPlayStore() {
        String appPackageName = getPackageName();
        try {
            // Tries the store app's market scheme first; if no app can handle it, the same details
            // page opens in a browser instead.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException error) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    private void launchSettingsActivity() {
        Intent toSettings = new Intent(this, SettingsActivity.class);
        startActivity(toSettings);
    }

    private void launchTagEditorActivity(SongFileDescriptor file, int requestCode) {
        // Wraps the single song in one-element arrays so the tag editor always receives the same
        // array extras as in the multi-select case.
        String[] albumIds = new String[] { file.albumId };
        String[] pathsToFile = new String[] { file.pathToFile };
        String[] pathsToArt = new String[] { file.pathToArt };

        Intent toDetails = new Intent(this, TagEditorActivity.class);
        // The request code is also sent as the editor mode, so the picker type that started the
        // edit decides how the editor behaves and which branch onActivityResult takes.
        toDetails.putExtra(Constants.IntentKey.EDITOR_MODE, requestCode);
        toDetails.putExtra(Constants.IntentKey.ALBUM_ID, albumIds);
        toDetails.putExtra(Constants.IntentKey.DATA_PATH, pathsToFile);
        toDetails.putExtra(Constants.IntentKey.IMAGE_PATH, pathsToArt);
        startActivityForResult(toDetails, requestCode);
    }

    private void launchTagEditorActivity(List<SongFileDescriptor> selectedFiles, int requestCode) {
        String[] albumIds = new String[selectedFiles.size()];
        String[] pathsToFile = new String[selectedFiles.size()];
        String[] pathsToArt = new String[selectedFiles.size()];

        // The three arrays are parallel: index i of each holds the album id, file path and art
        // path of the same song, in the list's order.
        int iteration = 0;
        for (SongFileDescriptor file : selectedFiles) {
            albumIds[iteration] = file.albumId;
            pathsToFile[iteration] = file.pathToFile;
            pathsToArt[iteration] = file.pathToArt;
            iteration++;
        }

        Intent toDetails = new Intent(this, TagEditorActivity.class);
        toDetails.putExtra(Constants.IntentKey.EDITOR_MODE, requestCode);
        toDetails.putExtra(Constants.IntentKey.ALBUM_ID, albumIds);
        toDetails.putExtra(Constants.IntentKey.DATA_PATH, pathsToFile);
        toDetails.putExtra(Constants.IntentKey.IMAGE_PATH, pathsToArt);
        startActivityForResult(toDetails, requestCode);
    }

    private void loadAd() {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("");

        // Enable test mode
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .addTestDevice("")
                .build();
        mInterstitialAd.loadAd(adRequest);

        // The listener shows the ad as soon as it finishes loading, so an ad appears right after
        // returning from the editor instead of on a later action.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                showInterstitialAd();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing helper gets the result first; picker handling, the ad check and the super
        // call only run if the helper did not claim it and the result is OK.
        if ((mIabHelper == null || !mIabHelper.handleActivityResult(requestCode, resultCode, data))
                && resultCode == Constants.ResultCode.OK) {
            switch (requestCode) {
                case Constants.RequestCode.SONG_PICKER:
                    // The library picker is shown before the refresh is scheduled so that
                    // mLibraryPickerFragment is set when the delayed runnable dereferences it.
                    showLibraryPicker();
                    waitAndRefreshLibrary();
                    break;
                case Constants.RequestCode.ALBUM_PICKER:
                    showLibraryPicker();
                    waitAndRefreshLibrary();
                    break;
                case Constants.RequestCode.FILE_PICKER:
                    // File edits only switch back to the file picker; no library refresh is
                    // scheduled for them.
                    showFilePicker();
                    break;
            }

            if (shouldShowAd()) {
                loadAd();
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Consume system's back event if the FilePickerFragment is visible and handled it.
        // Otherwise, let the system handle the event.
        if (!(mFilePickerFragment != null && mFilePickerFragment.isVisible() && mFilePickerFragment.onBackPressed())) {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the drawer toggle's indicator in step with the new configuration.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Check if the current user is a premium user. If the user isn't, inflate
        // the upgrade menu.
        if (!mIsPremium) {
            // Because of this check, the upgrade item disappears only when the menu is rebuilt
            // after mIsPremium changes.
            getMenuInflater().inflate(R.menu.action_upgrade, menu);
        }
        return true;
    }

    @Override
    public void onEasterEgg() {
    }

    @Override
    public void onMultipleMusicSelected(List<SongFileDescriptor> selectedFiles, int pickerCode) {
        launchTagEditorActivity(selectedFiles, pickerCode);
    }

    @Override
    public void onMusicSelected(SongFileDescriptor songFileDescriptor, ImageView albumArtThumb, int pickerCode) {
        launchTagEditorActivity(songFileDescriptor, pickerCode);
    }

    @Override
    public void onNavigationSelected(final int navigationKey) {
        Runnable handleNavigation = new Runnable() {
            @Override
            public void run() {
                switch (navigationKey) {
                    case Constants.APP_MENU_LIBRARY_PICKER:
                        showLibraryPicker();
                        break;
                    case Constants.APP_MENU_FILE_PICKER:
                        showFilePicker();
                        break;
                    case Constants.APP_MENU_SETTINGS:
                        launchSettingsActivity();
                        break;
                    case Constants.APP_MENU_ABOUT:
                        showAboutFragment();
                        break;
                }
            }
        };

        // The drawer starts closing first and the chosen action runs 300 ms later, so the fragment
        // swap or new screen comes after the drawer slides away rather than during it.
        mDlDrawer.closeDrawers();
        new Handler().postDelayed(handleNavigation, 300);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_upgrade:
                // Does not return here, so the item still passes through the drawer toggle and
                // super below.
                showPremiumUpgradeDialog();
                break;
        }

        // The drawer toggle claims the home button to open or close the drawer; anything it does
        // not handle goes to the default implementation.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle's icon with the drawer's restored open or closed state, which is only
        // known after onCreate has finished.
        mDrawerToggle.syncState();
    }

    @Override
    public void onSearchInitiated(Menu menu) {
        initInAppSearch(menu);
    }

    private void queryInAppBillingInventory() {
        List<String> skuList = new ArrayList<>();
        skuList.add("id.ixmetor.taggr.premiumpass");
        // Results go to mIabInventoryFinishedListener, which grants premium only if this SKU is
        // present and in one of the accepted purchase states.
        mIabHelper.queryInventoryAsync(true, skuList, mIabInventoryFinishedListener);
    }

    private void setupInAppBilling() {
        mIabHelper = new InAppBillingHelper(this,
                Security.encodeString("", 3));
        mIabHelper.startSetup(mIabSetupFinishedListener);
    }

    private void setupNavigationDrawer() {
        ArrayList<NavigationDrawerItem> navItems = new ArrayList<>();
        // Profile and spacing rows use -1 as their key because they are not navigation targets.
        NavigationDrawerItem profile = new NavigationDrawerItem(-1, NavigationDrawerItem.ItemType.PROFILE);
        navItems.add(profile);

        NavigationDrawerItem spacing = new NavigationDrawerItem(-1, NavigationDrawerItem.ItemType.SPACING);
        navItems.add(spacing);

        final int[] navigationIds = {
                Constants.APP_MENU_LIBRARY_PICKER,
                Constants.APP_MENU_FILE_PICKER,
                Constants.APP_MENU_SETTINGS,
                Constants.APP_MENU_ABOUT
        };
        final int[] navigationItems = {
                R.string.label_myLibrary,
                R.string.label_myFiles,
                R.string.label_settings,
                R.string.label_about
        };
        final int[] iconRes = {
                R.drawable.ic_album,
                R.drawable.ic_directory,
                R.drawable.ic_settings,
                R.drawable.ic_info
        };
        // The three arrays line up by index: id i, label i and icon i describe the same drawer
        // entry.
        for (int i = 0; i < navigationItems.length; i++) {
            NavigationDrawerItem listItem = new NavigationDrawerItem(navigationIds[i], NavigationDrawerItem.ItemType.LIST);
            listItem.setIconRes(iconRes[i]);
            listItem.setTitle(getString(navigationItems[i]));
            navItems.add(listItem);
        }

        NavigationDrawerItem divider = new NavigationDrawerItem(-1, NavigationDrawerItem.ItemType.DIVIDER);
        // After the loop the list holds 6 items (profile, spacing, four entries), so inserting at
        // index 4 places the divider between the Files and Settings entries.
        navItems.add(navItems.size() - 2, divider);

        mDlDrawer = (DrawerLayout) findViewById(R.id.dl_rootLayout);
        mDlDrawer.setStatusBarBackground(R.color.primary_dark);
        mLvDrawer = (ListView) findViewById(R.id.lv_navigationDrawer);
        mLvDrawer.setAdapter(new NavigationListAdapter(this, this, navItems));

        // Overriding the open and close callbacks rebuilds the options menu each time the drawer
        // moves.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDlDrawer,
                mToolbar, R.string.description_openDrawer, R.string.description_closeDrawer) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
            }
        };
        mDlDrawer.setDrawerListener(mDrawerToggle);
    }

    private void setupViews() {
        setContentView(R.layout.activity_music_picker);
        mToolbar = (Toolbar) findViewById(R.id.tb_toolbar);
        mFlContent = (FrameLayout) findViewById(R.id.fl_contentFrame);

        setSupportActionBar(mToolbar);
    }

    /* ------------------
     * |     Booleans   |
     ------------------ */
    private boolean shouldShowAd() {
        if (!mIsPremium) { // if the user isn't premium yet
            int savedTagCount = getPreferences().getInt(Constants.SharedPrefsKey.SAVED_TAG_COUNT, 0);
            // The count is checked with a modulo, so an ad is due whenever it is an exact multiple
            // of the threshold, including 0; with a threshold of 3, counts 0, 3 and 6 show one and
            // 1, 2, 4 and 5 do not.
            return savedTagCount % Constants.AppConfig.SHOW_AD_THRESHOLD == 0; // one ad for every third saved tag count
        } else {
            return false;
        }
    }

    /* ------------------
     * |    Fragments   |
     ------------------ */
    private void showAboutFragment() {
        FragmentManager manager = getSupportFragmentManager();
        // The About fragment is created once and shown again as a dialog on later selections.
        if (mAboutFragment == null) {
            mAboutFragment = new AboutFragment();
        }
        mAboutFragment.show(manager, Constants.FragmentTag.ABOUT);
    }

    /* ------------------
     * |     Listeners  |
     ------------------ */
    private InAppBillingHelper.OnIabSetupFinishedListener mIabSetupFinishedListener =
            new InAppBillingHelper.OnIabSetupFinishedListener() {

                @Override
                public void onIabSetupFinished(InAppBillingResult result) {
                    // Only a successful setup leads to the inventory query; on failure mIsPremium
                    // stays false.
                    if (mIabHelper != null && result.isSuccess()) {
                        queryInAppBillingInventory();
                    }
                }

            };

    private InAppBillingHelper.OnIabPurchaseFinishedListener mIabPurchaseFinishedListener =
            new InAppBillingHelper.OnIabPurchaseFinishedListener() {

                @Override
                public void onIabPurchaseFinished(InAppBillingResult result, Purchase info) {
                    // Just in case IabHelper is unbound from this Activity
                    if (mIabHelper != null && !result.isFailure() && info.getSku().equals("id.ixmetor.taggr.premiumpass")) {
                        initPremiumConfig();
                        showPremiumUpgradeAffirmationDialog();
                    }
                }

            };

    private InAppBillingHelper.QueryInventoryFinishedListener mIabInventoryFinishedListener =
            new InAppBillingHelper.QueryInventoryFinishedListener() {

                @Override
                public void onQueryInventoryFinished(InAppBillingResult result, Inventory inventory) {
                    // Just in case IabHelper is unbound from this Activity
                    if (mIabHelper != null && !result.isFailure()) {
                        Purchase purchase = inventory.getPurchase("id.ixmetor.taggr.premiumpass");
                        if (purchase != null) {
                            // States 0 and 2 both grant premium; any other state, or no purchase
                            // record, leaves the user non-premium.
                            switch (purchase.getPurchaseState()) {
                                case 0:
                                case 2:
                                    initPremiumConfig();
                            }
                        }
                    }
                }

            };

    /* ------------------
     * |     Persistent |
     ------------------ */
    private void showAppRate() {
        AppRate.OnShowListener appRateListener = new AppRate.OnShowListener() {
            @Override
            public void onRateAppClicked() {
                // Saves the opt-out before leaving for the store, so the prompt is not offered
                // again on later launches.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MusicPickerActivity.this).edit();
                editor.putBoolean(Constants.SharedPrefsKey.SHOW_APP_RATE, false);
                editor.apply();
                launchPlayStore();
            }

            @Override
            public void onRateAppDismissed() {
                // Unused
            }

            @Override
            public void onRateAppShowing(AppRate appRate, View view) {
                // Unused
            }
        };

        // The library counts launches and shows the prompt only after the configured number,
        // retrying with an exponential policy when the prompt is dismissed.
        AppRate.with(this)
                .text(R.string.notice_rateApp)
                .theme(AppRateTheme.DARK)
                .listener(appRateListener)
                .initialLaunchCount(Constants.AppConfig.APPRATE_LAUNCHES_UNTIL_PROMPT)
                .retryPolicy(RetryPolicy.EXPONENTIAL)
                .checkAndShow();
    }

    private void showFilePicker() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // The fragment instance is cached, so switching back to this picker reuses the same
        // fragment object.
        if (mFilePickerFragment == null) {
            mFilePickerFragment = new FilePickerFragment();
        }
        fragmentTransaction.replace(mFlContent.getId(), mFilePickerFragment);
        // The commit allows state loss because this also runs from onActivityResult and from the
        // delayed drawer runnable, where a plain commit could throw if the state was already
        // saved.
        fragmentTransaction.commitAllowingStateLoss();
        setTitle(getResources().getString(R.string.label_pickerFiles));
    }

    private void showIabQueryErrorNotice() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.label_iabError)
                .setMessage(R.string.msg_iabError)
                .setPositiveButton(R.string.label_ok, null)
                .create();
        dialog.show();
    }

    private void showInterstitialAd() {
        // Guards against showing before the ad has finished loading.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }
    }

    private void showKitkatWarningDialog() {
        View vCheckboxLayout = LayoutInflater.from(this)
                .inflate(R.layout.component_dont_show_again_checkbox, null);
        final CheckBox cbDontShowAgain = (CheckBox) vCheckboxLayout.findViewById(R.id.cb_checkbox);

        DialogInterface.OnClickListener dontShowAgain = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The opt-out is saved only when the box is checked and OK is pressed; the neutral
                // button never saves it, so the warning returns on the next launch.
                if (cbDontShowAgain.isChecked()) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MusicPickerActivity.this).edit();
                    editor.putBoolean(Constants.SharedPrefsKey.SHOW_KITKAT_WARNING, false);
                    editor.apply();
                }
            }
        };

        DialogInterface.OnClickListener learnMore = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens an external web page about the SD card limitation in whatever app handles
                // the link.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://www.xda-developers.com/fix-your-sdcard-issue-on-kitkat/"));
                startActivity(intent);
            }
        };

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(vCheckboxLayout)
                .setTitle(R.string.label_kitkatWarning)
                .setMessage(R.string.msg_filesOnSd)
                .setPositiveButton(R.string.label_ok, dontShowAgain)
                .setNeutralButton(R.string.label_learnMore, learnMore)
                .create();
        dialog.show();
    }

    private void showLibraryPicker() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (mLibraryPickerFragment == null) {
            mLibraryPickerFragment = new LibraryPickerFragment();
        }
        fragmentTransaction.replace(mFlContent.getId(), mLibraryPickerFragment);
        // Allows state loss for the same reason as the file picker, as it also runs from
        // onActivityResult and the delayed drawer action.
        fragmentTransaction.commitAllowingStateLoss();
        setTitle(getResources().getString(R.string.label_pickerLibrary));
    }

    private void showPreferredPicker() {
        String defaultPicker = PreferenceManager.getDefaultSharedPreferences(this)
                .getString(Constants.SharedPrefsKey.DEFAULT_PICKER, Constants.AppConfig.DEFAULT_PICKER);

        // A missing preference falls back to the default value and so picks the library; any other
        // stored value, compared without case, picks the file picker.
        if (defaultPicker.equalsIgnoreCase(Constants.AppConfig.DEFAULT_PICKER)) {
            showLibraryPicker();
        } else {
            showFilePicker();
        }
    }

    private void showPremiumUpgradeAffirmationDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.label_thankYou)
                .setMessage(R.string.msg_premiumPassPurchased)
                .setPositiveButton(R.string.label_awesome, null)
                .create();
        dialog.show();
    }

    private void showPremiumUpgradeDialog() {
        if (mIabHelper != null) {
            mIabHelper.flagEndAsync();
        }

        // The purchase result is delivered to mIabPurchaseFinishedListener, which upgrades the
        // user and shows the thank-you dialog.
        mIabHelper.launchPurchaseFlow(this, "id.ixmetor.taggr.premiumpass", 205,
                mIabPurchaseFinishedListener, "");
    }

    private void waitAndRefreshLibrary() {
        Runnable refreshLibrary = new Runnable() {
            @Override
            public void run() {
                // Runs after the configured wait, and relies on showLibraryPicker having already
                // created the fragment.
                mLibraryPickerFragment.refreshLibrary();
            }
        };
        // The long toast tells the user the library is about to reload, since the refresh itself
        // only starts after the delay.
        Toast.makeText(this, R.string.notice_refreshingLibrary, Toast.LENGTH_LONG).show();
        new Handler().postDelayed(refreshLibrary, Constants.AppConfig.LIBRARY_REFRESH_WAIT_DURATION);
    }
}
