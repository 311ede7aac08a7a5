/*
 * Thin layer over the content resolver for the external audio tables. The list and search methods
 * return open cursors sorted by title or album; the caller owns these and must close them.
 * getAlbumId and getAlbumArtPath read a single value through first, which closes its cursor. The
 * write methods delete song rows, ask the media scanner to rescan a file and replace an album's
 * art row.
 */
package id.ixmetor.taggr.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import id.ixmetor.taggr.utils.Musics;

import java.io.File;

/**
 * Queries and updates the device's media store: songs, albums and album art.
 */
public class MediaStoreHelper {
    private static final Uri MEDIA_URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    private static final Uri ALBUMS_URI = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
    /**
     * Table of album art rows keyed by album_id; insertAlbumArt writes here.
     */
    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");
    /**
     * One projection serves every song query, so all song cursors have the same columns.
     */
    private static final String[] SONG_COLUMNS = {"_id", "album_id", "_data", "title", "album", "artist"};
    private static final String[] ALBUM_COLUMNS = {"_id", "album", "artist", "album_art"};

    private Context mContext;

    public MediaStoreHelper(Context context) {
        mContext = context;
    }

    public Cursor loadAllMusic() {
        return query(MEDIA_URI, SONG_COLUMNS, null, null, "title");
    }

    public Cursor searchMusic(String query) {
        // The search text sits inside % wildcards and is bound as an argument, so it is not parsed
        // as SQL. A % or _ in the text still acts as a wildcard.
        return query(MEDIA_URI, SONG_COLUMNS, "title LIKE ?", new String[]{"%" + query + "%"}, "title");
    }

    public Cursor loadMusicByAlbum(String albumId) {
        return query(MEDIA_URI, SONG_COLUMNS, "album_id = ?", new String[]{albumId}, "title");
    }

    public Cursor loadAllAlbums() {
        return query(ALBUMS_URI, ALBUM_COLUMNS, null, null, "album");
    }

    public Cursor searchAlbum(String query) {
        return query(ALBUMS_URI, ALBUM_COLUMNS, "album LIKE ?", new String[]{"%" + query + "%"}, "album");
    }

    /**
     * Returns null for a file the media store does not know.
     */
    public String getAlbumId(String path) {
        // Matches the path exactly against the _data column. If several rows match, the first
        // one's album_id is returned.
        return first(query(MEDIA_URI, new String[]{"album_id"}, "_data = ?", new String[]{path}, null));
    }

    /**
     * Returns null for a null album id (a file outside the media store) or an album without art.
     */
    public String getAlbumArtPath(String albumId) {
        if (albumId == null) {
            return null;
        }
        return first(query(ALBUMS_URI, new String[]{"album_art"}, "_id = ?", new String[]{albumId}, null));
    }

    public File getAlbumArtFile(String albumId) {
        // The path is built from the id alone; the file is neither created nor checked.
        return new File(Musics.getAlbumArtDir(mContext), albumId + ".jpg");
    }

    public void deleteFromMediaStore(String path) {
        // Removes only the media store row; the file on disk is left as it is.
        mContext.getContentResolver().delete(MEDIA_URI, "_data = ?", new String[]{path});
    }

    public void notifyMediaStoreChanges(String path) {
        // Asks the media scanner to read the file again so its stored tags refresh. The method
        // returns before any scan happens.
        mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
    }

    /**
     * Points the album's art at artPath, replacing any earlier entry.
     */
    public void insertAlbumArt(String albumId, String artPath) {
        // Deleting first keeps at most one art row per album.
        mContext.getContentResolver().delete(ALBUM_ART_URI, "album_id = ?", new String[]{albumId});
        ContentValues values = new ContentValues();
        values.put("album_id", albumId);
        values.put("_data", artPath);
        mContext.getContentResolver().insert(ALBUM_ART_URI, values);
    }

    private Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return mContext.getContentResolver().query(uri, projection, selection, args, sortOrder);
    }

    /** The first column of the first row, or null; closes the cursor. */
    private String first(Cursor cursor) {
        String value = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                value = cursor.getString(0);
            }
            cursor.close();
        }
        return value;
    }
}
