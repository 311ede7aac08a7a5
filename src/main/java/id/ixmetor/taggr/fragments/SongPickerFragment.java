/*
 * Shows the media store's songs in a RecyclerView and forwards what the user picks to the host
 * activity. Each resume starts a background MusicLoaderTask. Its cursor either creates the
 * SongListAdapter or is swapped into it, and the fragment switches between the list and the error
 * layout. The fragment implements both click listeners and is handed to the adapter. Taps reach
 * onClick, and long presses reach onLongClick, which drives a contextual ActionMode whose edit
 * item hands the whole selection over. mActivity is set in onAttach and nulled in onDetach.
 */
package id.ixmetor.taggr.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import id.ixmetor.taggr.R;
import id.ixmetor.taggr.adapters.SongListAdapter;
import id.ixmetor.taggr.helpers.MediaStoreHelper;
import id.ixmetor.taggr.utils.Constants;
import id.ixmetor.taggr.widgets.DividerItemDecoration;

/**
 * Lists every song of the media store. Tapping a song picks it, and a long press starts
 * multi-selection. The host activity must implement PickerCallback.
 */
public class SongPickerFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener,
        ActionMode.Callback {
    /**
     * Host activity, checked in onAttach to implement PickerCallback so that the later casts to
     * PickerCallback hold. It is null after onDetach.
     */
    private Activity mActivity;
    private MediaStoreHelper mMediaStoreHelper;

    private RecyclerView mRvSongs;
    private LinearLayout mLlErrorView;

    private SongListAdapter mSongListAdapter;
    /**
     * Non-null only while the contextual action mode is showing. onLongClick uses it to decide
     * between starting a mode and toggling inside one.
     */
    private ActionMode mActionMode;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof PickerCallback) {
            mActivity = activity;
        } else {
            // Throwing during attach makes a wrong host fail at once instead of on the first tap.
            throw new IllegalArgumentException("Caller Activity has to implement PickerCallback");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on mActivity, which onAttach sets before onCreate runs.
        mMediaStoreHelper = new MediaStoreHelper(mActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return setupViews(container);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up media store changes made while the fragment was
        // paused.
        loadMusic();
    }

    @Override
    public void onClick(View view) {
        // The view is the clicked row. Its album art ImageView goes to the host together with the
        // description the adapter reads from the same row, tagged with the SONG_PICKER request
        // code.
        ImageView albumArt = (ImageView) view.findViewById(R.id.iv_fileIcon);
        ((PickerCallback) mActivity).onMusicSelected(mSongListAdapter.getDescriptionFromView(view), albumArt,
                Constants.RequestCode.SONG_PICKER);
    }

    /**
     * The first long click starts the action mode; later ones toggle the selection inside it.
     */
    @Override
    public boolean onLongClick(View view) {
        if (mActionMode == null) {
            mActionMode = mActivity.startActionMode(this);
        }

        // The pressed row's position in the RecyclerView serves as the adapter's selection index.
        mSongListAdapter.toggleSelection(mRvSongs.getChildPosition(view));

        int selectedItem = mSongListAdapter.getSelectedItemCount();
        // Deselecting the last item ends the action mode.
        if (selectedItem > 0) {
            // For example, three selected rows give a title of "3 " followed by the label_selected
            // string.
            mActionMode.setTitle(selectedItem + " " + getString(R.string.label_selected));
        } else {
            mActionMode.finish();
            // onDestroyActionMode also clears this field. Either way, the next long press starts a
            // new mode.
            mActionMode = null;
        }

        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mActivity.getMenuInflater().inflate(R.menu.action_library_picker_contextual, menu);
        // Returning true lets the mode start; false would cancel it.
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // The menu is never changed after creation, so nothing is updated here.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            // Only the edit item is handled. This code does not finish the mode after handing over
            // the selection.
            case R.id.action_edit:
                ((PickerCallback) mActivity).onMultipleMusicSelected(mSongListAdapter.getSelectedItems(),
                        Constants.RequestCode.SONG_PICKER);
                break;
        }

        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Runs however the mode ends. It clears the selection, restores the picker title and
        // forgets the mode.
        mSongListAdapter.clearSelections();
        mActivity.setTitle(R.string.label_pickerLibrary);
        mActionMode = null;
    }

    /**
     * Starts a new background load each time.
     */
    public void loadMusic() {
        // A new task is needed on each call because an AsyncTask instance can execute only once.
        new MusicLoaderTask().execute();
    }

    /**
     * Queries all songs off the UI thread, then shows them or the error view.
     */
    private class MusicLoaderTask extends AsyncTask<Void, Void, Cursor> {
        @Override
        protected Cursor doInBackground(Void... params) {
            // Runs on a worker thread. The query's cursor goes to onPostExecute on the main
            // thread.
            return mMediaStoreHelper.loadAllMusic();
        }

        @Override
        protected void onPostExecute(Cursor musicCursor) {
            // No adapter takes an empty cursor, so it is closed here. A null result and an empty
            // result both show the error view.
            if (musicCursor == null || musicCursor.getCount() <= 0) {
                if (musicCursor != null) {
                    musicCursor.close();
                }
                showErrorView();
                return;
            }
            // The adapter is created on the first load only; later loads swap in the new cursor.
            if (mRvSongs.getAdapter() == null) {
                mSongListAdapter = new SongListAdapter(mActivity, SongPickerFragment.this, SongPickerFragment.this,
                        musicCursor);
                mRvSongs.setAdapter(mSongListAdapter);
            } else {
                mSongListAdapter.swapCursor(musicCursor);
            }
            showContentView();
        }
    }

    private View setupViews(ViewGroup container) {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        View view = LayoutInflater.from(mActivity).inflate(R.layout.fragment_file_picker, container, false);
        mRvSongs = (RecyclerView) view.findViewById(R.id.rv_fileList);
        mRvSongs.setLayoutManager(new LinearLayoutManager(mActivity));
        mRvSongs.setItemAnimator(new DefaultItemAnimator());
        // Dividers run between rows to match the vertical LinearLayoutManager.
        mRvSongs.addItemDecoration(new DividerItemDecoration(mActivity, LinearLayoutManager.VERTICAL));
        mLlErrorView = (LinearLayout) view.findViewById(R.id.ll_errorLayout);

        return view;
    }

    private void showContentView() {
        mRvSongs.setVisibility(View.VISIBLE);
        mLlErrorView.setVisibility(View.GONE);
    }

    private void showErrorView() {
        mRvSongs.setVisibility(View.GONE);
        mLlErrorView.setVisibility(View.VISIBLE);
    }
}
