/*
 * Browses folders, listing subfolders and .mp3 files of the current one with folders first, and
 * hands chosen music to the host through PickerCallback. mCurrentPath is the folder on screen and
 * mTraversedPaths is a stack of folders left behind. Opening a folder pushes onto the stack, and
 * Back or the up action pops from it. A tap opens a folder or sends a single file. A long press
 * starts a contextual action mode whose edit action expands each selected folder recursively into
 * song descriptors. Each descriptor gets its album id and art path from MediaStoreHelper lookups
 * keyed by file path.
 */
package id.ixmetor.taggr.fragments;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import id.ixmetor.taggr.R;
import id.ixmetor.taggr.adapters.FileListAdapter;
import id.ixmetor.taggr.helpers.MediaStoreHelper;
import id.ixmetor.taggr.models.SongFileDescriptor;
import id.ixmetor.taggr.utils.Constants;
import id.ixmetor.taggr.widgets.DividerItemDecoration;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FilePickerFragment extends BackPressAwareFragment implements View.OnClickListener, View.OnLongClickListener,
        ActionMode.Callback {
    private Activity mActivity;
    private MediaStoreHelper mMediaStoreHelper;

    private RecyclerView mRvFiles;
    private LinearLayout mLlErrorView;

    private File mCurrentPath;

    private FileListAdapter mFileListAdapter;
    /**
     * A stack of earlier folders; the last element is the one navigateUp returns to.
     */
    private ArrayList<File> mTraversedPaths;
    /**
     * Non-null only while the contextual selection mode is open.
     */
    private ActionMode mActionMode;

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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTraversedPaths = new ArrayList<>();
        // Starts two levels above external storage. For example, /storage/emulated/0 goes to
        // /storage/emulated, whose parent is /storage.
        mCurrentPath = new File(Environment.getExternalStorageDirectory().getParentFile().getParent() + "");
        mMediaStoreHelper = new MediaStoreHelper(mActivity);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return setupViews(container);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadFileList();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    /**
     * Traverses a directory recursively and fill SongFileDescriptor list.
     *
     * @param dir is the root directory to be traversed
     * @return a list of SongFileDescriptor that contains music file path, its album id and its album art path.
     */
    public List<SongFileDescriptor> getFilesInDir(File dir) {
        ArrayList<SongFileDescriptor> selected = new ArrayList<>();

        // Keeps directories and names ending in ".mp3". The match is case-sensitive, so "song.MP3"
        // is left out.
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                File file = new File(dir, filename);
                return file.isDirectory() || (file.isFile() && file.getName().endsWith(".mp3"));
            }
        };

        File[] children = dir.listFiles(filter);
        // Unreadable directories yield no listing
        if (children == null) {
            return selected;
        }

        // Depth-first: each subfolder's songs are added at the point where the subfolder appears
        // in the listing.
        for (File file : children) {
            // Skips entries that were removed after the listing was taken.
            if (file.exists()) {
                if (file.isDirectory()) {
                    selected.addAll(getFilesInDir(file));
                } else {
                    SongFileDescriptor description = new SongFileDescriptor();
                    description.pathToFile = file.getAbsolutePath();
                    // Each file needs two helper lookups, album id first and then the art path for
                    // that id.
                    description.albumId = mMediaStoreHelper.getAlbumId(description.pathToFile);
                    description.pathToArt = mMediaStoreHelper.getAlbumArtPath(description.albumId);
                    selected.add(description);
                }
            }
        }

        return selected;
    }

    /**
     * Loads and display files in the current directory.
     */
    private void loadFileList() {
        // Checks if directory is empty or not
        FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                File file = new File(dir, filename);
                return file.isDirectory() || (file.isFile() && file.getName().endsWith(".mp3"));
            }
        };
        // list() returns null when the path is not a readable directory.
        String[] filePathArray = mCurrentPath.list(filter);

        // A null listing and an empty listing both show the error view, for example a folder that
        // holds only .txt files.
        if (filePathArray == null || filePathArray.length < 1) {
            showErrorView();
        } else {
            showContentView();
            // Sorts fileAdapter list, and inserts folder first
            File[] fileArray = new File[filePathArray.length];
            // The names are relative, so they are joined back to the current folder.
            for (int i = 0; i < filePathArray.length; ++i) {
                fileArray[i] = new File(mCurrentPath, filePathArray[i]);
            }

            // A modified comparator to sort object array
            Comparator comp = new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    File f1 = (File) o1;
                    File f2 = (File) o2;
                    // Directories sort before files. Within each group, File.compareTo orders by
                    // path string, which is case-sensitive on Android, so "Zed" sorts before
                    // "abc".
                    return (f1.isDirectory() && !f2.isDirectory()) ? -1 :
                            (!f1.isDirectory() && f2.isDirectory()) ? 1 :
                                    f1.compareTo(f2);
                }
            };

            Arrays.sort(fileArray, comp);
            // Copied into a resizable list for the adapter.
            ArrayList<File> fileList = new ArrayList<>(Arrays.asList(fileArray));

            // The first load creates the adapter, and later loads reuse it through swapItemList.
            if (mRvFiles.getAdapter() == null) {
                mFileListAdapter = new FileListAdapter(mActivity, this, this, fileList);
                mRvFiles.setAdapter(mFileListAdapter);
            } else {
                ((FileListAdapter) mRvFiles.getAdapter()).swapItemList(fileList);
            }
        }
    }

    private boolean navigateUp() {
        // This is -1 when the stack is empty, so the method returns false and the host handles
        // Back itself.
        int previousIndex = mTraversedPaths.size() - 1;
        if (previousIndex >= 0) {
            mCurrentPath = mTraversedPaths.get(previousIndex);
            // The top entry is popped only after it has been read as the new current folder.
            mTraversedPaths.remove(previousIndex);
            loadFileList();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_edit:
                // The selection can mix folders and single files.
                List<File> selectedFile = mFileListAdapter.getSelectedItems();
                List<SongFileDescriptor> selectedMusic = new ArrayList<>();

                for (File file : selectedFile) {
                    if (file.exists()) {
                        if (file.isDirectory()) {
                            selectedMusic.addAll(getFilesInDir(file));
                        } else if (file.isFile() && file.getName().endsWith(".mp3")) {
                            SongFileDescriptor description = new SongFileDescriptor();
                            description.pathToFile = file.getAbsolutePath();
                            description.albumId = mMediaStoreHelper.getAlbumId(description.pathToFile);
                            description.pathToArt = mMediaStoreHelper.getAlbumArtPath(description.albumId);

                            selectedMusic.add(description);
                        }
                    }
                }

                // If nothing is found, for example a selected folder holding no .mp3 files at any
                // depth, a toast is shown instead of calling back.
                if (selectedMusic.size() > 0) {
                    ((PickerCallback) mActivity).onMultipleMusicSelected(selectedMusic, Constants.RequestCode.FILE_PICKER);
                } else {
                    Toast.makeText(getActivity(), R.string.notice_error_noMusicInSelectedDir, Toast.LENGTH_LONG).show();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onBackPressed() {
        // Returns true while there is an earlier folder to go back to.
        return navigateUp();
    }

    /**
     * When viewed in RecyclerView is clicked, this method react accordingly.
     * Directory is navigated into, and music file clicked is passed.
     */
    @Override
    public void onClick(View view) {
        // The adapter stores each row's position as its view tag.
        Integer position = (Integer) view.getTag();
        File selectedFile = mFileListAdapter.getItem(position);

        // A file deleted since the listing matches neither branch, and the tap is ignored.
        if (selectedFile.exists() && selectedFile.isDirectory()) {
            onDirectorySelected(selectedFile.getAbsolutePath());
        } else if (selectedFile.exists() && selectedFile.isFile()) {
            SongFileDescriptor description = new SongFileDescriptor();
            description.pathToFile = selectedFile.getAbsolutePath();
            description.albumId = mMediaStoreHelper.getAlbumId(description.pathToFile);
            // The art path depends on the album id found on the line before.
            description.pathToArt = mMediaStoreHelper.getAlbumArtPath(description.albumId);

            ((PickerCallback) mActivity).onMusicSelected(description, null, Constants.RequestCode.FILE_PICKER);
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Returning true lets the action mode start.
        mActivity.getMenuInflater().inflate(R.menu.action_library_picker_contextual, menu);
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The host gets the inflated menu so it can attach its shared search view.
        mActivity.getMenuInflater().inflate(R.menu.action_file_picker, menu);
        ((PickerCallback) mActivity).onSearchInitiated(menu);
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Runs however the mode ends, clearing every selection and restoring the picker title.
        mFileListAdapter.clearSelections();
        mActivity.setTitle(R.string.label_pickerFiles);
        mActionMode = null;
    }

    /**
     * Navigates into selected directory.
     *
     * @param pathToDir the selected directory
     */
    public void onDirectorySelected(String pathToDir) {
        // Stores current path in to traversed path before navigating into new directory
        mTraversedPaths.add(mCurrentPath);
        // The old folder is pushed before being replaced, so navigateUp can return to it.
        mCurrentPath = new File(pathToDir);
        // On Lollipop and above the listing reloads 300 ms later. mCurrentPath is already updated,
        // so a resume or refresh in that gap also shows the new folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Runnable reloadFileList = new Runnable() {
                @Override
                public void run() {
                    loadFileList();
                }
            };
            // new Handler() binds to the calling thread's looper, here the main thread, so the
            // reload runs there.
            new Handler().postDelayed(reloadFileList, 300);
        } else {
            loadFileList();
        }
    }

    /**
     * When a view in RecyclerView is long clicked, it starts ActionMode
     * and continue to toggle view selection on subsequent click.
     *
     * @param view is the view being clicked
     * @return true to mark the event consumed
     */
    @Override
    public boolean onLongClick(View view) {
        if (view != null) {
            // The first long press opens the mode, and later long presses reuse it.
            if (mActionMode == null) {
                mActionMode = mActivity.startActionMode(this);
            }

            // Turns the row view into its adapter position so the right item is toggled.
            int itemPosition = mRvFiles.getChildPosition(view);
            mFileListAdapter.toggleSelection(itemPosition);

            int selectedItem = mFileListAdapter.getSelectedItemCount();
            // Toggling off the last selected item brings the count to 0 and closes the mode. For
            // example, long-pressing the same single row twice opens the mode and then closes it.
            if (selectedItem > 0) {
                // For example, 3 selected items gives "3 " followed by the selected label.
                String title = mFileListAdapter.getSelectedItemCount() + " " + getString(R.string.label_selected);
                mActionMode.setTitle(title);
            } else {
                mActionMode.finish();
                mActionMode = null;
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_up:
                navigateUp();
                break;
            case R.id.action_refresh:
                loadFileList();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // false means the menu built in onCreateActionMode is left unchanged.
        return false;
    }

    private View setupViews(ViewGroup container) {
        // Without this, onCreateOptionsMenu is never called and neither the up and refresh actions
        // nor the search view appear.
        setHasOptionsMenu(true);

        View view = LayoutInflater.from(mActivity).inflate(R.layout.fragment_file_picker, container, false);
        mRvFiles = (RecyclerView) view.findViewById(R.id.rv_fileList);
        // A fixed size lets RecyclerView skip re-measuring itself when the list contents change.
        mRvFiles.setHasFixedSize(true);
        mRvFiles.setLayoutManager(new LinearLayoutManager(mActivity));
        mRvFiles.setItemAnimator(new DefaultItemAnimator());
        mRvFiles.addItemDecoration(new DividerItemDecoration(mActivity, LinearLayoutManager.VERTICAL));
        mLlErrorView = (LinearLayout) view.findViewById(R.id.ll_errorLayout);

        return view;
    }

    private void showContentView() {
        mRvFiles.setVisibility(View.VISIBLE);
        mLlErrorView.setVisibility(View.GONE);
    }

    private void showErrorView() {
        mRvFiles.setVisibility(View.GONE);
        mLlErrorView.setVisibility(View.VISIBLE);
    }
}
