// Stand-in for the device's media store (authority "media": content://media/external/audio/media,
// .../albums and .../albumart). An in-memory SQLite database whose rows come from the tags of the
// .mp3 files under external storage, read with jaudiotagger; every query rescans the files, so
// moved, renamed, retagged and deleted files show as they are now. Albums are keyed by name, so an
// album keeps its id.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        TagOptionSingleton.getInstance().setAndroid(true);
        mDb = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, _data TEXT UNIQUE, date_modified INTEGER,"
                        + " title TEXT, album TEXT, artist TEXT, album_id INTEGER)");
                db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album TEXT UNIQUE)");
                db.execSQL("CREATE TABLE albumart (album_id INTEGER, _data TEXT)");
                // Only albums that still have songs; art from the albumart rows.
                db.execSQL("CREATE VIEW album_info AS SELECT a._id AS _id, a.album AS album, MAX(m.artist) AS artist,"
                        + " (SELECT _data FROM albumart t WHERE t.album_id = a._id) AS album_art"
                        + " FROM albums a JOIN media m ON m.album_id = a._id GROUP BY a._id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    /** media, albums or albumart, by the URI's last segment. */
    private static String table(Uri uri) {
        // Only the last segment picks the table in this stub, so the volume is ignored and an item
        // URI such as .../media/5 selects no table, where the platform's provider serves that one
        // row.
        String name = uri.getLastPathSegment();
        return name.equals("albums") ? "album_info" : name;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        scan();
        return mDb.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, mDb.insert(table(uri), null, values));
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Throws for every URI in this stub, where the platform's media provider updates the
        // matching rows.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        // Null for every URI in this stub; the platform's provider gives MIME types such as
        // vnd.android.cursor.dir/audio for the audio media URI.
        return null;
    }

    /** Brings the media rows in line with the .mp3 files under external storage. */
    private void scan() {
        Set<String> found = new HashSet<>();
        scan(Environment.getExternalStorageDirectory(), found);
        Cursor cursor = mDb.rawQuery("SELECT _data FROM media", null);
        while (cursor.moveToNext()) {
            if (!found.contains(cursor.getString(0))) {
                mDb.delete("media", "_data = ?", new String[]{cursor.getString(0)});
            }
        }
        cursor.close();
    }

    private void scan(File dir, Set<String> found) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String path = file.getAbsolutePath();
            if (file.isDirectory()) {
                scan(file, found);
            } else if (path.endsWith(".mp3") && found.add(path) && DatabaseUtils.longForQuery(mDb,
                    "SELECT COUNT(*) FROM media WHERE _data = ? AND date_modified = ?",
                    new String[]{path, String.valueOf(file.lastModified())}) == 0) {
                String title = "", album = "", artist = "";
                try {
                    Tag tag = AudioFileIO.read(file).getTag();
                    if (tag != null) {
                        title = tag.getFirst(FieldKey.TITLE);
                        album = tag.getFirst(FieldKey.ALBUM);
                        artist = tag.getFirst(FieldKey.ARTIST);
                    }
                } catch (Exception e) {
                    // An unreadable file is listed by its name only.
                }
                if (title.isEmpty()) {
                    title = file.getName().substring(0, file.getName().lastIndexOf('.'));
                }
                mDb.execSQL("INSERT OR IGNORE INTO albums (album) VALUES (?)", new Object[]{album});
                ContentValues values = new ContentValues();
                values.put("_data", path);
                values.put("date_modified", file.lastModified());
                values.put("title", title);
                values.put("album", album);
                values.put("artist", artist);
                values.put("album_id", DatabaseUtils.longForQuery(mDb, "SELECT _id FROM albums WHERE album = ?",
                        new String[]{album}));
                mDb.insertWithOnConflict("media", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        }
    }
}
