/*
 * Hosts the settings screen by placing a SettingsFragment in the content frame after the layout
 * and up-navigation are set up. The home button navigates to the parent activity through NavUtils
 * instead of only finishing.
 */
package id.ixmetor.taggr.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.widget.FrameLayout;

import id.ixmetor.taggr.R;
import id.ixmetor.taggr.fragments.SettingsFragment;

public class SettingsActivity extends BaseActivity
{
    private FrameLayout mFlContent;
    private SettingsFragment mSettingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setupSystemBars();
        setupViews();

        showSettingsFragment();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case android.R.id.home:
                // NavUtils uses the parent activity declared for this one in the manifest.
                NavUtils.navigateUpFromSameTask(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void setupSystemBars()
    {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void setupViews()
    {
        setContentView(R.layout.activity_settings);

        mFlContent = (FrameLayout) findViewById(R.id.fl_content);
    }

    private void showSettingsFragment()
    {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        // The field is null on each fresh onCreate, so a new fragment is made every time the
        // activity object is created.
        if (mSettingsFragment == null) {
            mSettingsFragment = SettingsFragment.newInstance();
        }
        // replace removes whatever fragment already sits in the frame, including one the framework
        // restored.
        fragmentTransaction.replace(mFlContent.getId(), mSettingsFragment);

        fragmentTransaction.commit();
    }
}
