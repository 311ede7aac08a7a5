/*
 * Shows the device's albums from MediaStore in a grid and, when one is tapped, hands every track
 * of that album to the host activity through PickerCallback. The host must implement
 * PickerCallback or attaching fails, and onCreate builds the MediaStoreHelper from that activity,
 * so it relies on onAttach having run first. Each resume starts an AlbumLoaderTask that queries
 * albums off the main thread. Back on the main thread, the task either creates the grid adapter or
 * swaps its cursor, then switches between the grid and the error view. A click resolves the album
 * through the adapter and then queries its songs on the calling thread.
 */
package id.ixmetor.taggr.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;

import id.ixmetor.taggr.R;
import id.ixmetor.taggr.adapters.AlbumGridAdapter;
import id.ixmetor.taggr.helpers.MediaStoreHelper;
import id.ixmetor.taggr.models.AlbumFileDescriptor;
import id.ixmetor.taggr.models.SongFileDescriptor;
import id.ixmetor.taggr.utils.Constants;

import java.util.ArrayList;
import java.util.List;

public class AlbumPickerFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Set in onAttach and cleared in onDetach, so the casts to PickerCallback below only work
     * while the fragment is attached.
     */
    private Activity mActivity;
    private MediaStoreHelper mMediaStoreHelper;

    private GridView mGvAlbumGrid;
    private LinearLayout mLlErrorView;

    /**
     * Created on the first successful load. The adapter gets this fragment as its click listener,
     * so onClick only runs once the adapter exists.
     */
    private AlbumGridAdapter mAlbumGridAdapter;
    /**
     * Replaced on every load and earlier tasks are not cancelled, so several tasks may be running
     * when resumes or refreshes come quickly.
     */
    private AlbumLoaderTask mAlbumLoaderTask;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Checking here makes attach fail at once, rather than giving a ClassCastException later
        // when onClick casts the activity.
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mActivity is already set, because onAttach runs before onCreate.
        mMediaStoreHelper = new MediaStoreHelper(mActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return setupViews(container);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so albums added while the fragment was away show up on return.
        loadAlbum();
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false leaves the long press unconsumed, since album tiles have no long-press
        // action.
        return false;
    }

    /**
     * When an album is clicked, pass its songs' paths, album id and album art to caller.
     * @param view is the current view being clicked.
     */
    @Override
    public void onClick(View view) {
        List<SongFileDescriptor> songFileDescriptors = new ArrayList<>();
        // The adapter maps the clicked tile back to the album record behind it.
        AlbumFileDescriptor description = mAlbumGridAdapter.getAlbumDescription(view);

        Cursor musicCursor = mMediaStoreHelper.loadMusicByAlbum(description.albumId);
        // An album with no tracks gives an empty list, and that empty list is still passed to the
        // callback.
        while(musicCursor.moveToNext()) {
            SongFileDescriptor songFileDescriptor = new SongFileDescriptor();
            // Every song takes its album's id and art path instead of looking them up per file.
            songFileDescriptor.albumId = description.albumId;
            songFileDescriptor.pathToArt = description.pathToArt;
            // The DATA column holds the file path of each track.
            songFileDescriptor.pathToFile = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
            songFileDescriptors.add(songFileDescriptor);
        }
        // Safe to close here because the descriptors keep only the strings copied out of the
        // cursor.
        musicCursor.close();

        ((PickerCallback) mActivity).onMultipleMusicSelected(songFileDescriptors, Constants.RequestCode.ALBUM_PICKER);
    }

    public void loadAlbum() {
        mAlbumLoaderTask = new AlbumLoaderTask();
        mAlbumLoaderTask.execute();
    }

    /**
     * Asynchronous query to MediaStore and process it's result.
     */
    private class AlbumLoaderTask extends AsyncTask<String, Void, Integer> {
        /**
         * Written in doInBackground and read in onPostExecute. On OK it goes to the adapter; on
         * FAILED it is closed here.
         */
        private Cursor albumCursor;
        @Override
        protected Integer doInBackground(String... params) {
            albumCursor = mMediaStoreHelper.loadAllAlbums();
            // A null cursor and a zero count are both FAILED. For example, a device with no albums
            // shows the error view rather than an empty grid.
            return ((albumCursor == null) || (albumCursor.getCount() <= 0)) ?
                    Constants.ResultCode.FAILED : Constants.ResultCode.OK;
        }

        @Override
        protected void onPostExecute(Integer resultCode) {
            switch(resultCode) {
                case Constants.ResultCode.OK:
                    // The first load creates the adapter, and later loads reuse it by swapping in
                    // the new cursor.
                    if(mGvAlbumGrid.getAdapter() == null) {
                        // The fragment is passed twice, as the click listener and as the
                        // long-click listener for the tiles.
                        mAlbumGridAdapter = new AlbumGridAdapter(mActivity, AlbumPickerFragment.this, AlbumPickerFragment.this, albumCursor);
                        mGvAlbumGrid.setAdapter(mAlbumGridAdapter);
                    } else {
                        ((AlbumGridAdapter) mGvAlbumGrid.getAdapter()).changeCursor(albumCursor);
                    }
                    mGvAlbumGrid.invalidate();
                    showContentView();
                    break;
                case Constants.ResultCode.FAILED:
                    // The query can return a cursor with zero rows, and no adapter takes ownership
                    // of it in that case.
                    if(albumCursor != null)
                        albumCursor.close();
                    showErrorView();
                    break;
            }
        }
    }

    private View setupViews(ViewGroup container) {
        // attachToRoot is false because onCreateView returns the view; the container only supplies
        // the layout params.
        View fragmentAlbumPicker = LayoutInflater.from(mActivity).inflate(R.layout.fragment_album_picker, container, false);
        mGvAlbumGrid = (GridView) fragmentAlbumPicker.findViewById(R.id.gv_albumGrid);
        mLlErrorView = (LinearLayout) fragmentAlbumPicker.findViewById(R.id.ll_errorLayout);

        return fragmentAlbumPicker;
    }

    /**
     * Exactly one of the grid and the error layout is visible at a time.
     */
    private void showContentView() {
        mGvAlbumGrid.setVisibility(View.VISIBLE);
        mLlErrorView.setVisibility(View.GONE);
    }

    private void showErrorView() {
        mGvAlbumGrid.setVisibility(View.GONE);
        mLlErrorView.setVisibility(View.VISIBLE);
    }
}
