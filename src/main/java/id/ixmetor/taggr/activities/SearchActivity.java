/*
 * Shows search results for the query carried by an ACTION_SEARCH intent, both when the activity is
 * created and when a new intent reaches the running activity. Matching songs appear in a
 * RecyclerView whose height is capped at two rows, and matching albums appear in a GridView.
 * setupViews must run before handleIntent, because handleIntent hands MediaStoreHelper cursors
 * straight to adapters bound to those views. Tapping an album gathers the file paths of all its
 * tracks and opens TagEditorActivity in album mode, while tapping a song opens it for that one
 * file; both launches pass parallel string arrays of album ids, file paths and art paths.
 */
package id.ixmetor.taggr.activities;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import id.ixmetor.taggr.R;
import id.ixmetor.taggr.adapters.AlbumGridAdapter;
import id.ixmetor.taggr.adapters.SongListAdapter;
import id.ixmetor.taggr.helpers.MediaStoreHelper;
import id.ixmetor.taggr.models.AlbumFileDescriptor;
import id.ixmetor.taggr.models.SongFileDescriptor;
import id.ixmetor.taggr.utils.Constants;
import id.ixmetor.taggr.widgets.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity serves as both click listeners for both adapters, so onClick has to work out which
 * container the tapped view belongs to.
 */
public class SearchActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Both adapters are rebuilt on every handled search intent, so these fields always point at
     * the latest query's results.
     */
    private AlbumGridAdapter mGridAdapter;
    private RecyclerView mRvSongResult;
    private SongListAdapter mListAdapter;
    private MediaStoreHelper mMediaStoreHelper;
    private GridView mGvAlbumResult;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setupSystemBars();
        // This assigns mRvSongResult and mGvAlbumResult, which handleIntent dereferences straight
        // away.
        setupViews();

        // Initializing MediaStoreHelper object
        mMediaStoreHelper = new MediaStoreHelper(this);

        // Get the intent, verify the action and get the query
        handleIntent(getIntent());
    }

    private void handleIntent(Intent intent)
    {
        // Any other action is ignored, and the lists and title keep whatever they showed before.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);

            initSongResultList(query);
            initAlbumResultGrid(query);

            // The action bar title shows the raw query text.
            setTitle(query);
        }
    }

    private void initAlbumResultGrid(String query)
    {
        // The cursor is not closed here, because the CursorAdapter reads from it for as long as
        // the grid shows it.
        Cursor albumResult = mMediaStoreHelper.searchAlbum(query);

        mGridAdapter = new AlbumGridAdapter(this, this, this, albumResult);
        mGvAlbumResult.setAdapter(mGridAdapter);
    }

    private void initSongResultList(String query)
    {
        Cursor result = mMediaStoreHelper.searchMusic(query);

        mListAdapter = new SongListAdapter(this, this, this, result);

        /*
         * This block set the result list view height dynamically.
         * maximum size of the list is two items.
         * songCount is the count number of song items inside the list.
         * rowHeight is the dimension value of a single list item.
         */
        int songCount = mListAdapter.getItemCount();
        // getDimension returns a float in pixels, and it is multiplied before the int cast
        // truncates it.
        float rowHeight = getResources().getDimension(R.dimen.songsLibrary_itemHeight);
        // The cast requires the RecyclerView's parent to be a LinearLayout; the params object is
        // changed in place rather than reassigned.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mRvSongResult.getLayoutParams();

        // For example, with rowHeight 72.5: 0 songs gives height 0, 1 song gives 72, and 5 songs
        // gives (int) 145.0 = 145.
        if (songCount < 2)
            params.height = (int) (songCount * rowHeight);
        else
            params.height = (int) (2 * rowHeight);

        mRvSongResult.setAdapter(mListAdapter);
    }

    /**
     * Each field is wrapped in a one-element array, so TagEditorActivity receives the same extras
     * shape as in the multi-file overload.
     */
    private void launchTagEditorActivity(SongFileDescriptor file, int requestCode)
    {
        String[] albumIds = {file.albumId};
        String[] pathsToFile = {file.pathToFile};
        String[] pathsToArt = {file.pathToArt};

        Intent toDetails = new Intent(this, TagEditorActivity.class);
        // The request code doubles as the editor mode, so the editor and onActivityResult see the
        // same value.
        toDetails.putExtra(Constants.IntentKey.EDITOR_MODE, requestCode);
        toDetails.putExtra(Constants.IntentKey.ALBUM_ID, albumIds);
        toDetails.putExtra(Constants.IntentKey.DATA_PATH, pathsToFile);
        toDetails.putExtra(Constants.IntentKey.IMAGE_PATH, pathsToArt);
        startActivityForResult(toDetails, requestCode);
    }

    private void launchTagEditorActivity(List<SongFileDescriptor> selectedFiles, int requestCode)
    {
        // One shared index keeps the three arrays parallel: entry i in each array describes the
        // same file.
        int iteration = 0;
        String[] albumIds = new String[selectedFiles.size()];
        String[] pathsToFile = new String[selectedFiles.size()];
        String[] pathsToArt = new String[selectedFiles.size()];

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

    @Override
    public void onClick(View view)
    {
        // getPositionForView returns -1 for a view that is not in the grid, so this test decides
        // which result list was tapped; the album grid is checked first.
        if (mGvAlbumResult.getPositionForView(view) != -1) {
            List<SongFileDescriptor> songFileDescriptors = new ArrayList<>();
            // The album id and art path come from the cell's tag holder, not from the cursor.
            AlbumFileDescriptor description = mGridAdapter.getAlbumDescription(view);
            Cursor musicCursor = mMediaStoreHelper.loadMusicByAlbum(description.albumId);

            while (musicCursor.moveToNext()) {
                SongFileDescriptor songFileDescriptor = new SongFileDescriptor();
                // Every track inherits the album's id and art path; only the file path is read per
                // row, from the "_data" column.
                songFileDescriptor.albumId = description.albumId;
                songFileDescriptor.pathToArt = description.pathToArt;
                songFileDescriptor.pathToFile = musicCursor.getString(musicCursor.getColumnIndex("_data"));
                songFileDescriptors.add(songFileDescriptor);
            }
            // This cursor is local to the click, so it is closed as soon as the paths have been
            // copied out.
            musicCursor.close();

            launchTagEditorActivity(songFileDescriptors, Constants.RequestCode.ALBUM_PICKER);
        } else if (mRvSongResult.getChildPosition(view) != -1) {
            launchTagEditorActivity(mListAdapter.getDescriptionFromView(view), Constants.RequestCode.SONG_PICKER);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Returning false leaves long presses unconsumed.
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // The same activity instance reruns the search with the new query and replaces both
        // adapters.
        handleIntent(intent);
    }

    private void setupSystemBars()
    {
        // getSupportActionBar is dereferenced without a check, so the theme must provide an action
        // bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void setupViews()
    {
        setContentView(R.layout.activity_search);

        mRvSongResult = (RecyclerView) findViewById(R.id.rv_resultList);
        // The list's height is set explicitly in initSongResultList, so its size does not depend
        // on its contents.
        mRvSongResult.setHasFixedSize(true);
        mRvSongResult.setLayoutManager(new LinearLayoutManager(this));
        mRvSongResult.setItemAnimator(new DefaultItemAnimator());
        mRvSongResult.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

        mGvAlbumResult = (GridView) findViewById(R.id.gv_albumGrid);
    }
}
