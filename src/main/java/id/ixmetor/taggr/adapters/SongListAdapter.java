package id.ixmetor.taggr.adapters;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import id.ixmetor.taggr.R;
import id.ixmetor.taggr.helpers.MediaStoreHelper;
import id.ixmetor.taggr.models.SongFileDescriptor;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * RecyclerView adapter for selecting songs. Supports multiple choices.
 *
 */

public class SongListAdapter
        extends RecyclerView.Adapter<SongListAdapter.MusicListItem> {

    /**
     * This class is not static because setAlbumArtThumb needs the adapter's mContext for Picasso.
     */
    protected class MusicListItem extends RecyclerView.ViewHolder {

        private View vView;

        private ImageView ivAlbumArt;

        private TextView tvTitle;

        private TextView tvSubtitle;

        public MusicListItem(View view) {

            super(view);

            vView = view;

            ivAlbumArt = (ImageView) view.findViewById(R.id.iv_fileIcon);
            tvTitle = (TextView) view.findViewById(R.id.tv_fileName);
            tvSubtitle = (TextView) view.findViewById(R.id.tv_fileDetails);
        }

        /**
         * Setter for item image.
         *
         * @param albumArt Absolute path to the album art as string.
         */
        public void setAlbumArtThumb(String albumArt) {

            // A null or empty path skips Picasso and shows the default art directly. Picasso falls
            // back to the same drawable while loading and on error. fit() waits until the
            // ImageView has been measured.
            if (albumArt != null && !albumArt.equalsIgnoreCase("")) {

                Picasso
                        .with(mContext)
                        .load(new File(albumArt))
                        .placeholder(R.drawable.default_album_art)
                        .error(R.drawable.default_album_art)
                        .fit()
                        .centerCrop()
                        .into(ivAlbumArt);

            } else {

                ivAlbumArt.setImageResource(R.drawable.default_album_art);
            }
        }

        /**
         * Setter for selected state.
         *
         * @param selected True if {@code this} view is selected.
         */
        public void setSelected(boolean selected) {

            // Selection is shown through the activated state, not the selected state.
            vView.setActivated(selected);
        }

        /**
         * Setter for item subtitle.
         *
         * @param artist Name of the artist.
         * @param album  Name of the album.
         */
        public void setSubtitle(String artist, String album) {

            // The album is shown only together with an artist. For example, artist "A" and album
            // "B" give "A - B", and an empty artist gives an empty subtitle.
            String subtitle = "";

            if (artist != null && !artist.equals("")) {

                subtitle = artist + " - " + album;
            }

            tvSubtitle.setText(subtitle);
        }

        /**
         * Set an object as the tag to be associated with {@code this} View.
         * A tag can be used to store data within an View.
         *
         * @param tag Object to be associated as a tag.
         */
        public void setTag(Integer tag) {

            vView.setTag(tag);
        }

        /**
         * Setter for item title.
         *
         * @param title Item title as string to be bound to the title
         *              TextView.
         */
        public void setTitle(String title) {

            // A null or empty title clears the text, so a recycled row shows no earlier title.
            if (title != null && !title.equals("")) {

                tvTitle.setText(title);
            } else {

                tvTitle.setText("");
            }
        }
    }

    private Context mContext;

    private Cursor mCursor;

    private MediaStoreHelper mMediaStoreHelper;

    private View.OnClickListener mClickListener;

    private View.OnLongClickListener mLongClickListener;

    /**
     * Maps album id to art path. The cache only grows. Null paths are stored too, so an album is
     * looked up only once.
     */
    private LinkedHashMap<String, String> mAlbumArtPathCache;

    /**
     * Keyed by adapter position. Each descriptor is captured when the row is selected.
     */
    private SparseArray<SongFileDescriptor> mSelectedFiles;

    public SongListAdapter(Context context,
                           View.OnClickListener clickListener,
                           View.OnLongClickListener longClickListener,
                           Cursor musicCursor) {

        mContext = context;
        mCursor = musicCursor;
        mClickListener = clickListener;
        mLongClickListener = longClickListener;
        mSelectedFiles = new SparseArray<>();
        mAlbumArtPathCache = new LinkedHashMap<>();
        mMediaStoreHelper = new MediaStoreHelper(mContext);
    }

    /**
     * Clear selected items.
     */
    public void clearSelections() {

        mSelectedFiles.clear();

        notifyDataSetChanged();
    }

    private MusicListItem createListItem(ViewGroup parent) {

        View view = LayoutInflater.from(mContext).inflate(R.layout.item_song_list, parent, false);

        view.setOnClickListener(mClickListener);

        view.setOnLongClickListener(mLongClickListener);

        return new MusicListItem(view);
    }

    /**
     * Get file metadata description from a certain position.
     *
     * @param position Position of the item on list.
     *
     * @return Returns file description.
     */
    public SongFileDescriptor getDescriptionFromPosition(Integer position) {

        // The cursor is shared by all readers, so every read moves it first. If ALBUM_ID or DATA
        // is missing, getColumnIndex returns -1.
        mCursor.moveToPosition(position);

        String albumId = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID)),
                pathToMusic = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA)),
                pathToArt = mMediaStoreHelper.getAlbumArtPath(albumId);

        // collect necessary information
        SongFileDescriptor selectedFile = new SongFileDescriptor();

        selectedFile.albumId = albumId;
        selectedFile.pathToFile = pathToMusic;
        selectedFile.pathToArt = pathToArt;

        return selectedFile;
    }

    /**
     * Get file metadata description from a particular view that associated
     * with item with certain position on list.
     *
     * @param view Particular view whose tag holds the item position.
     *
     * @return Returns file description.
     */
    public SongFileDescriptor getDescriptionFromView(View view) {

        // The tag is the position set in onBindViewHolder, so the result matches the row as it was
        // last bound.
        Integer position = (Integer) view.getTag();

        mCursor.moveToPosition(position);

        String albumId = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID)),
                pathToMusic = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA)),
                pathToArt = mMediaStoreHelper.getAlbumArtPath(albumId);

        // collect necessary information
        SongFileDescriptor selectedFile = new SongFileDescriptor();

        selectedFile.albumId = albumId;
        selectedFile.pathToFile = pathToMusic;
        selectedFile.pathToArt = pathToArt;

        return selectedFile;
    }

    @Override
    public int getItemCount() {

        // The cursor must never be null, including after swapCursor.
        return mCursor.getCount();
    }

    /**
     * Get selected items count.
     *
     * @return Returns number of selected items as integer.
     */
    public int getSelectedItemCount() {

        return mSelectedFiles.size();
    }

    /**
     * Get selected items.
     *
     * @return Returns selected items as list of file metadata descriptions.
     */
    public List<SongFileDescriptor> getSelectedItems() {

        List<SongFileDescriptor> selectedItemList = new ArrayList<>();

        // SparseArray iterates in ascending key order, so items come back sorted by position, not
        // in the order they were selected.
        for (int i = 0; i < mSelectedFiles.size(); i++) {

            selectedItemList.add(mSelectedFiles.valueAt(i));
        }

        return selectedItemList;
    }

    @Override
    public void onBindViewHolder(MusicListItem viewHolder, int position) {

        // The tag is refreshed on every bind so click handlers read the row's current position,
        // not the one from before recycling.
        viewHolder.setTag(position);

        if (mSelectedFiles.get(position, null) != null) {

            viewHolder.setSelected(true);

        } else {

            viewHolder.setSelected(false);
        }

        populateListItem(viewHolder, position);
    }

    @Override
    public MusicListItem onCreateViewHolder(ViewGroup parent, int viewType) {

        return createListItem(parent);
    }

    private void populateListItem(MusicListItem viewHolder, Integer position) {

        mCursor.moveToPosition(position);

        String albumId = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_ID)),
                title = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE)),
                album = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM)),
                artist = mCursor.getString(mCursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST)),
                albumArtPath;

        // containsKey, rather than a null check on get, keeps cached null paths from being queried
        // again.
        if (!mAlbumArtPathCache.containsKey(albumId)) {

            albumArtPath = mMediaStoreHelper.getAlbumArtPath(albumId);

            mAlbumArtPathCache.put(albumId, albumArtPath);

        } else {

            albumArtPath = mAlbumArtPathCache.get(albumId);
        }

        viewHolder.setAlbumArtThumb(albumArtPath);
        viewHolder.setTitle(title);
        viewHolder.setSubtitle(artist, album);
    }

    /**
     * Closes the current {@code Cursor} and replaces it with the given one.
     *
     * @param newCursor The new cursor to be used by the adapter.
     */
    public void swapCursor(Cursor newCursor) {

        // The old cursor is closed before the swap, so it must not be used afterwards. Selections
        // are keyed by old positions and are not cleared here.
        mCursor.close();

        mCursor = newCursor;

        notifyDataSetChanged();
    }

    /**
     * Toggle the selection state of an item.
     *
     * @param position The view at the given position will be selected/unselected
     */
    public void toggleSelection(int position) {

        if (mSelectedFiles.get(position, null) != null) {

            mSelectedFiles.delete(position);

        } else {

            // The descriptor is read now, so it keeps the paths of the row at the moment of
            // selection.
            mSelectedFiles.put(position, getDescriptionFromPosition(position));
        }

        // Only this row is rebound, which updates its activated state.
        notifyItemChanged(position);
    }
}
