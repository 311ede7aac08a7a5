/*
 * Hosts the library picker: a ViewPager with an Albums page and a Songs page, each a child picker
 * fragment, labelled by a sliding tab strip. The host must implement PickerCallback, because the
 * options menu hands it the menu for search. The refresh action asks both child pickers to reload.
 * The two children are created in setupPickerPager and kept as fields, so refreshLibrary needs
 * onCreateView to have run first.
 */
package id.ixmetor.taggr.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;

import id.ixmetor.taggr.R;
import id.ixmetor.taggr.adapters.LibraryPickerPagerAdapter;

public class LibraryPickerFragment extends Fragment {
    /**
     * Set only between onAttach and onDetach.
     */
    private Activity mActivity;

    private ViewPager mVpLibraryPager;
    private PagerSlidingTabStrip mPstsLibraryTabStrip;

    private LibraryPickerPagerAdapter mLibraryPagerAdapter;

    /**
     * Created again on every onCreateView, and refreshLibrary calls these instances directly.
     */
    private SongPickerFragment mSongPickerFragment;
    private AlbumPickerFragment mAlbumPickerFragment;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof PickerCallback) {
            mActivity = activity;
        } else {
            throw new IllegalArgumentException("Caller Activity has to implement PickerCallback");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View fragmentLibraryPickerLayout = LayoutInflater.from(mActivity).inflate(R.layout.fragment_library_picker, container, false);

        setupViews(fragmentLibraryPickerLayout);
        // Runs after setupViews because it needs the pager and the tab strip already bound.
        setupPickerPager();

        return fragmentLibraryPickerLayout;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The host gets the menu so it can attach the shared search view.
        mActivity.getMenuInflater().inflate(R.menu.action_library_picker, menu);
        ((PickerCallback) mActivity).onSearchInitiated(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_refresh:
                refreshLibrary();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    public void refreshLibrary() {
        mSongPickerFragment.loadMusic();
        mAlbumPickerFragment.loadAlbum();
    }

    /**
     * Setup swipe layout manager for ViewPager, with two tabs: Albums and Songs
     */
    private void setupPickerPager() {
        // The child fragment manager nests the pages in this fragment's lifecycle.
        mLibraryPagerAdapter = new LibraryPickerPagerAdapter(mActivity, getChildFragmentManager());
        mAlbumPickerFragment = new AlbumPickerFragment();
        mSongPickerFragment = new SongPickerFragment();

        // Tabs follow the addPage order: Albums first, then Songs.
        mLibraryPagerAdapter.addPage(getString(R.string.label_pickerLibraryAlbums), mAlbumPickerFragment);
        mLibraryPagerAdapter.addPage(getString(R.string.label_pickerLibrarySongs), mSongPickerFragment);
        mVpLibraryPager.setAdapter(mLibraryPagerAdapter);
        // Must come after setAdapter, because the tab strip reads its titles from the pager's
        // adapter.
        mPstsLibraryTabStrip.setViewPager(mVpLibraryPager);
    }

    private View setupViews(View libraryPickerPagerLayout) {
        // Enables onCreateOptionsMenu and onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true);
        // Sets the activity title each time the view is created.
        mActivity.setTitle(this.getResources().getString(R.string.label_pickerLibrary));

        mVpLibraryPager = (ViewPager) libraryPickerPagerLayout.findViewById(R.id.vp_libraryPickerPager);
        mPstsLibraryTabStrip = (PagerSlidingTabStrip) libraryPickerPagerLayout.findViewById(R.id.psts_libraryPickerTab);

        return libraryPickerPagerLayout;
    }
}
