/*
 * Collects audio files for batch tag editing, keeping each opened file with its tag in an
 * insertion-ordered map that every other method reads or rewrites. Getters merge values across all
 * tags, and setters apply one value to every tag; edits stay in memory until commit() writes each
 * file and notifies MediaStore. arrangeFolders() and renameFile() move files on disk, reread them
 * at their new paths, re-key the map and drop the old paths from MediaStore. The artwork file
 * given to setArtworkField() is held so that commit() can also insert it as album art.
 */
package id.ixmetor.taggr.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.provider.DocumentFile;

import id.ixmetor.taggr.utils.Files;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;

public class MusicTagHelper {
    /**
     * Keys are the opened files and values are the tag objects edited in place. Insertion order
     * decides which entry counts as "first".
     */
    private LinkedHashMap<AudioFile, Tag> mAudioFileMap;
    private String mMusicStorageRootDir;
    private File mSavedArtwork;
    private MediaStoreHelper mMediaStoreHelper;
    private Context mContext;

    public MusicTagHelper(Context context, String fileUri) {
        this(context);
        add(fileUri);
    }

    public MusicTagHelper(Context context, List<String> fileUris) {
        this(context);
        add(fileUris);
    }

    public MusicTagHelper(Context applicationContext){
        mContext = applicationContext;
        mMusicStorageRootDir = Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + "Music";

        mAudioFileMap = new LinkedHashMap<>();
        mMediaStoreHelper = new MediaStoreHelper(mContext);

        // Lets jaudiotagger write files on Android
        TagOptionSingleton.getInstance().setAndroid(true);
    }

    public void add(List<String> fileUris) {
        for (String uri: fileUris)
            add(uri);
    }

    /**
     * An empty string throws IllegalArgumentException. A file that cannot be read only prints its
     * stack trace and is skipped, so the map can end up with fewer entries than the URIs given.
     * getTagOrCreateAndSetDefault gives every entry a tag object even when the file had none.
     */
    public void add(String fileUri) {
        if (fileUri == null || fileUri.equalsIgnoreCase(""))
            throw new IllegalArgumentException("Uri can't be null");

        try {
            AudioFile file = read(fileUri);
            mAudioFileMap.put(file, file.getTagOrCreateAndSetDefault());

        } catch (CannotReadException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Moved files are collected in changedValues and put back only after the loop, because the
     * keySet cannot take new keys while it is being iterated. iterator.remove() drops each old key
     * during the loop.
     */
    public void arrangeFolders() throws IOException, TagException, ReadOnlyFileException, CannotReadException, InvalidAudioFrameException {
        List<AudioFile> changedValues = new ArrayList<>();
        for (Iterator<AudioFile> iterator = mAudioFileMap.keySet().iterator(); iterator.hasNext();) {
            AudioFile audioFile = iterator.next();

            File targetFile = audioFile.getFile();
            Tag tag = mAudioFileMap.get(audioFile);

            String artist = tag.getFirst(FieldKey.ALBUM_ARTIST);
            String album = tag.getFirst(FieldKey.ALBUM);

            String newDirPath = mMusicStorageRootDir
                    + File.separator + artist
                    + File.separator + album;
            String newFilePath = newDirPath + File.separator + targetFile.getName();

            // This skips a file whose tag values would lead outside the Music root once
            // canonicalised, for example an album of "../..".
            if (!isInsideDirectory(new File(mMusicStorageRootDir), new File(newFilePath)))
                continue;

            // Files already in the right folder are left alone. The comparison ignores case.
            if(!newFilePath.equalsIgnoreCase(targetFile.getAbsolutePath())) {
                if (Files.move(targetFile, newDirPath)) {
                    // The file is reread so that the map key refers to the new path. The tag read
                    // here comes from disk, so uncommitted edits on the old tag are not carried
                    // over.
                    AudioFile newAudioFile = read(newDirPath + File.separator + targetFile.getName());
                    changedValues.add(newAudioFile);
                    iterator.remove();

                    mMediaStoreHelper.deleteFromMediaStore(targetFile.getAbsolutePath());
                }
            }
        }

        // Re-inserted files go to the end of the map, so moved files now come after the unmoved
        // ones.
        for (AudioFile file: changedValues)
            mAudioFileMap.put(file, file.getTag());
    }

    /**
     * This returns the earliest added file. On an empty map the iterator throws
     * NoSuchElementException.
     */
    public AudioFile getFirstMusic() {
        return mAudioFileMap.keySet().iterator().next();
    }

    /**
     * Each file is written and MediaStore is told about its path. When artwork was set, a task
     * posted 1000 ms later looks up the album id and inserts the art. new Handler() needs a Looper
     * on the calling thread.
     */
    public void commit() throws CannotWriteException {
        for (final AudioFile audioFile: mAudioFileMap.keySet()) {
            audioFile.commit();
            mMediaStoreHelper.getAlbumId(audioFile.getFile().getAbsolutePath());
            mMediaStoreHelper.notifyMediaStoreChanges(audioFile.getFile().getAbsolutePath());
            if (mSavedArtwork != null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String albumId = mMediaStoreHelper.getAlbumId(audioFile.getFile().getAbsolutePath());
                        mMediaStoreHelper.insertAlbumArt(albumId, mSavedArtwork.getAbsolutePath());
                    }
                }, 1000);
            }
        }
    }

    /**
     * Returns the artwork of the first file that has one, decoded, or null when no file has
     * artwork.
     */
    public Bitmap getFirstArtworkField() {
        Bitmap image = null;
        for (Tag tag: mAudioFileMap.values()) {
            Artwork artwork = tag.getFirstArtwork();
            if(artwork != null) {
                byte[] imageData = artwork.getBinaryData();
                image = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                break;
            }
        }
        return image;
    }

    /**
     * Only the first artwork of each tag is decoded. The result is null rather than an empty
     * collection when no tag has artwork.
     */
    public Collection<Bitmap> getArtworkField() {
        Collection<Bitmap> images = new ArrayList<>();

        for (Tag tag: mAudioFileMap.values()) {
            Artwork artwork = tag.getFirstArtwork();
            if(artwork != null) {
                byte[] imageData = artwork.getBinaryData();
                Bitmap image = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);

                images.add(image);
            }
        }

        if(images.size() < 1)
            images = null;

        return images;
    }

    public void removeArtworkField() {
        for (Tag tag: mAudioFileMap.values()) {
            tag.deleteArtworkField();
        }
    }

    /**
     * Blank values are ignored. The result is null when every value is blank, the first value when
     * all values match ignoring case, and "(Multiple values)" otherwise. For example, "Rock",
     * "rock" and "" give "Rock", while "Rock" and "Jazz" give the marker.
     */
    public String getField(FieldKey fieldKey) {
        String returnVal = null;

        for (Tag tag: mAudioFileMap.values()) {
            String value = tag.getFirst(fieldKey).trim();
            if (value.equalsIgnoreCase("")) continue;

            if (returnVal == null) {
                returnVal = value;
                continue;
            }

            if (!value.equalsIgnoreCase(returnVal)) {
                returnVal = "(Multiple values)";
                break;
            }

        }

        return returnVal;
    }

    public int getMusicInEdit() {
        return mAudioFileMap.size();
    }

    /**
     * On API 21 and later the path goes through a file Uri, which keeps characters such as '#' and
     * '%' as they are. Every read failure is rethrown as CannotReadException.
     */
    private AudioFile read(String file) throws CannotReadException {
        try {
            // On API 21+ resolve the Uri to a file path through DocumentFile
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                DocumentFile documentFile = DocumentFile.fromSingleUri(mContext, Uri.fromFile(new File(file)));
                file = documentFile.getUri().getPath();
            }
            return AudioFileIO.read(new File(file));
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException ex) {
            throw new CannotReadException(ex);
        }
    }

    /**
     * Each file is renamed to "<track>. <artist> - <title>.<extension>" in its own folder. A
     * one-character track number gets a leading zero, so track "3" gives "03. A - T.mp3". As in
     * arrangeFolders(), the new files are re-keyed after the loop.
     */
    public void renameFile() throws TagException, ReadOnlyFileException, CannotReadException, InvalidAudioFrameException, IOException {
        List<AudioFile> changedValues = new ArrayList<>();
        for (Iterator<AudioFile> iterator = mAudioFileMap.keySet().iterator(); iterator.hasNext();) {
            AudioFile audioFile = iterator.next();

            File savedFile = audioFile.getFile();
            String parentPath = savedFile.getParent();

            Tag tag = mAudioFileMap.get(audioFile);

            String trackNo = tag.getFirst(FieldKey.TRACK);
            String artist = tag.getFirst(FieldKey.ARTIST);
            String title = tag.getFirst(FieldKey.TITLE);

            if (trackNo.length() < 2) {
                trackNo = "0" + trackNo;
            }

            String newName = trackNo + ". " + artist + " - " + title + "." + Files.getExtension(savedFile);

            File parentDir = savedFile.getAbsoluteFile().getParentFile();
            // This skips a name that would resolve outside the file's folder, such as a title
            // containing path separators.
            if (parentDir == null || !isInsideDirectory(parentDir, new File(parentDir, newName)))
                continue;

            if (!newName.equalsIgnoreCase(savedFile.getName())) {
                if (Files.rename(savedFile, newName)) {
                    AudioFile newAudioFile = read(parentPath + File.separator + newName);
                    changedValues.add(newAudioFile);
                    iterator.remove();

                    mMediaStoreHelper.deleteFromMediaStore(savedFile.getAbsolutePath());
                }
            }
        }

        for (AudioFile file: changedValues)
            mAudioFileMap.put(file, file.getTag());
    }

    /**
     * Canonical paths resolve ".." and symbolic links. The trailing separator stops "/Music2/x"
     * from matching the base "/Music". A target equal to the base itself returns false.
     */
    private static boolean isInsideDirectory(File baseDir, File target) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        if (!basePath.endsWith(File.separator))
            basePath = basePath + File.separator;
        return target.getCanonicalPath().startsWith(basePath);
    }

    /**
     * One Artwork object replaces the art in every tag. If the file cannot be read, the tags and
     * mSavedArtwork stay unchanged.
     */
    public void setArtworkField(File artworkFile) {
        try {
            Artwork compressedArt = ArtworkFactory.createArtworkFromFile(artworkFile);
            for (Tag tag: mAudioFileMap.values()) {
                tag.deleteArtworkField();
                tag.setField(compressedArt);
            }
            // The file is kept so commit() can also push it to MediaStore, once it is in the tags.
            mSavedArtwork = artworkFile;

        } catch (IOException | FieldDataInvalidException e) {
            e.printStackTrace();
        }
    }

    /**
     * A value the tag format rejects throws FieldDataInvalidException, so the caller can report it.
     */
    public void setField(FieldKey fieldKey, String value) throws FieldDataInvalidException {
        // An empty value or the "(Multiple values)" marker returned by getField() writes nothing.
        if(value.equalsIgnoreCase("") || value.equalsIgnoreCase("(Multiple values)"))
            return;

        // For track and disc number and total fields, the literal text "null" is stored as "0".
        if (fieldKey == FieldKey.TRACK ||
                fieldKey == FieldKey.TRACK_TOTAL ||
                fieldKey == FieldKey.DISC_NO ||
                fieldKey == FieldKey.DISC_TOTAL) {
            if (value.equalsIgnoreCase("") || value.equalsIgnoreCase("null")) {
                value = "0";
            }
        }
        
        // The same value goes to every tag. If one tag rejects it, the loop stops and the earlier
        // tags keep the new value.
        for (Tag tag: mAudioFileMap.values()) {
            tag.setField(fieldKey, value);
        }
    }
}
