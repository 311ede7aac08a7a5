/*
 * Binds album rows from a MediaStore cursor to grid cells that show album art, title and artist.
 * newView inflates a cell, attaches the caller's click listeners and stores a MusicGridItem holder
 * in the view's tag. bindView copies the current row's id, art path, name and artist into that
 * holder. When art loads, Picasso's callback builds a palette from the bitmap and animates the
 * cell's overview background from dark grey to the palette's dark-vibrant color. Clicks map back
 * to an album through the holder kept in the view's tag.
 */
package id.ixmetor.taggr.adapters;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.graphics.Palette;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import id.ixmetor.taggr.R;
import id.ixmetor.taggr.helpers.PaletteHelper;
import id.ixmetor.taggr.models.AlbumFileDescriptor;

import java.io.File;

public class AlbumGridAdapter extends CursorAdapter {
    private Context mContext;
    /**
     * This reference is used only by getAlbumDescription(int).
     */
    private Cursor mCursor;
    private View.OnClickListener mClickListener;
    private View.OnLongClickListener mLongClickListener;
    private SparseArray<Object> mSelectedFiles;
    /**
     * Palettes are requested with the cell's adapter position as the key.
     */
    private PaletteHelper mPaletteHelper;

    public AlbumGridAdapter(Context context, View.OnClickListener clickListener, View.OnLongClickListener longClickListener, Cursor musicCursor) {
        super(context, musicCursor);
        mContext = context;
        mCursor = musicCursor;
        mClickListener = clickListener;
        mLongClickListener = longClickListener;
        mSelectedFiles = new SparseArray<>();
        mPaletteHelper = new PaletteHelper();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        // The holder exists only on views created by createGridItem, so bindView relies on newView
        // having produced the view.
        MusicGridItem itemHolder = (MusicGridItem) view.getTag();

        // The album id stored in the holder comes from the "_id" column.
        String albumId = cursor.getString(cursor.getColumnIndex("_id"));
        String albumArt = cursor.getString(cursor.getColumnIndex("album_art"));
        String albumName = cursor.getString(cursor.getColumnIndex("album"));
        String albumArtist = cursor.getString(cursor.getColumnIndex("artist"));

        // The bound position later serves as the palette key in the art-load callback.
        itemHolder.setPosition(cursor.getPosition());
        itemHolder.setAlbumId(albumId);
        itemHolder.setAlbumArtThumb(albumArt);
        itemHolder.setAlbumTitle(albumName);
        itemHolder.setAlbumArtist(albumArtist);
    }

    private View createGridItem(ViewGroup parent)
    {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_album_grid, parent, false);

        view.setOnClickListener(mClickListener);
        view.setOnLongClickListener(mLongClickListener);

        MusicGridItem itemHolder = new MusicGridItem(view);

        view.setTag(itemHolder);

        return view;
    }

    /**
     * This moves the cursor to location and reads that row, leaving the cursor positioned there.
     */
    public AlbumFileDescriptor getAlbumDescription(int location)
    {
        mCursor.moveToPosition(location);

        AlbumFileDescriptor description = new AlbumFileDescriptor();

        description.albumId = mCursor.getString(mCursor.getColumnIndex("album_id"));
        description.pathToArt = mCursor.getString(mCursor.getColumnIndex("album_art"));

        return description;
    }

    /**
     * This reads only from the holder, so it describes whatever the tapped cell was last bound to;
     * SearchActivity's onClick relies on it.
     */
    public AlbumFileDescriptor getAlbumDescription(View view)
    {
        MusicGridItem itemHolder = (MusicGridItem) view.getTag();
        AlbumFileDescriptor description = new AlbumFileDescriptor();

        description.albumId = itemHolder.getAlbumId();
        description.pathToArt = itemHolder.getAlbumArtPath();

        return description;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        return createGridItem(parent);
    }

    private class MusicGridItem {
        private String albumArtPath;
        private String albumId;
        /**
         * This is the adapter row most recently bound into this cell.
         */
        private int position;
        private View vView;
        private RelativeLayout rlAlbumOverviewLayout;
        private ImageView ivAlbumArt;
        private TextView tvAlbumName;
        private TextView tvAlbumArtist;

        public MusicGridItem(View view) {
            vView = view;

            rlAlbumOverviewLayout = (RelativeLayout) vView.findViewById(R.id.rl_albumOverviewLayout);
            ivAlbumArt = (ImageView) vView.findViewById(R.id.iv_albumArtImage);
            tvAlbumName = (TextView) vView.findViewById(R.id.tv_albumName);
            tvAlbumArtist = (TextView) vView.findViewById(R.id.tv_albumArtist);
        }

        public String getAlbumArtPath() {
            return albumArtPath;
        }

        public void setAlbumArtPath(String albumArtPath) {
            this.albumArtPath = albumArtPath;
        }

        public String getAlbumId() {
            return albumId;
        }

        public void setAlbumId(String albumId) {
            this.albumId = albumId;
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        public void setAlbumArtThumb(String albumArt)
        {
            // The path is stored before any load, so getAlbumDescription(View) returns it even
            // when loading fails or the path is empty.
            setAlbumArtPath(albumArt);

            // A null or empty path skips Picasso and shows the default art on a grey background at
            // once.
            if (albumArt != null && !albumArt.equalsIgnoreCase("")) {
                // The default art is both the placeholder and the error image; fit() scales the
                // image to the ImageView's measured size, with a center crop.
                Picasso.with(mContext)
                        .load(new File(albumArt))
                            .placeholder(R.drawable.default_album_art)
                            .error(R.drawable.default_album_art)
                            .fit().centerCrop()
                                .into(ivAlbumArt, new Callback() {
                                    @Override
                                    public void onSuccess() {
                                        // The drawable Picasso sets here is cast to BitmapDrawable
                                        // to get the bitmap for the palette.
                                        Palette palette = mPaletteHelper.getPalette(String.valueOf(position), ((BitmapDrawable) ivAlbumArt.getDrawable()).getBitmap());
                                        int defColor = mContext.getResources().getColor(R.color.darker_grey);
                                        // If the palette has no dark vibrant swatch,
                                        // getDarkVibrantColor returns defColor, so the animation
                                        // then runs from grey to grey.
                                        int color = palette.getDarkVibrantColor(defColor);
                                        // ObjectAnimator calls setBackgroundColor by reflection,
                                        // and ArgbEvaluator blends each color channel over 1000
                                        // ms.
                                        ObjectAnimator colorAnimator = ObjectAnimator.ofObject(rlAlbumOverviewLayout, "backgroundColor", new ArgbEvaluator(), defColor, color);
                                        colorAnimator.setDuration(1000);
                                        colorAnimator.start();
                                    }

                                    // When loading fails, Picasso shows the error drawable and the
                                    // background color is not changed.
                                    @Override
                                    public void onError() {
                                    }
                                });
            } else {
                // Both the image and the background are set here, so a recycled cell drops art and
                // color from its previous album.
                ivAlbumArt.setImageResource(R.drawable.default_album_art);
                int color = mContext.getResources().getColor(R.color.darker_grey);
                rlAlbumOverviewLayout.setBackgroundColor(color);
            }
        }

        public void setAlbumArtist(String title)
        {
            // A null or empty value clears the text, so a recycled cell shows no earlier one.
            if (title != null && !title.equals(""))
                tvAlbumArtist.setText(title);
            else
                tvAlbumArtist.setText("");
        }

        public void setAlbumTitle(String title)
        {
            if (title != null && !title.equals(""))
                tvAlbumName.setText(title);
            else
                tvAlbumName.setText("");
        }

        public void setSelected(boolean selected)
        {
            vView.setActivated(selected);
        }
    }
}
