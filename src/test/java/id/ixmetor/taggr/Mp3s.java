/*
 * Test fixtures. make writes a file of identical MPEG frames and then lets jaudiotagger add tags
 * in place, read reads one tag field back, and png writes a 64 x 64 image. Tests use them to build
 * the music library on disk and to check what was saved.
 */
package id.ixmetor.taggr;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Makes small, valid .mp3 files for tests: silent MPEG-1 Layer III frames (128 kb/s, 44.1 kHz),
 * tagged with jaudiotagger.
 */
public final class Mp3s {

    private Mp3s() {
    }

    /** Writes dir/name with 10 s of silence and the given tags (pairs of FieldKey, value). */
    public static File make(File dir, String name, Object... fieldsAndValues) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        // Only the four header bytes are set; the rest of the 417-byte frame stays zero.
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0x64;
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 383 copies give a file of 159,711 bytes before tagging.
            for (int i = 0; i < 383; i++) {
                out.write(frame);
            }
        }
        AudioFile audioFile = AudioFileIO.read(file);
        Tag tag = audioFile.getTagOrCreateAndSetDefault();
        // A wrong argument fails: an odd count throws ArrayIndexOutOfBoundsException, and a key or
        // value of the wrong type throws ClassCastException.
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            tag.setField((FieldKey) fieldsAndValues[i], (String) fieldsAndValues[i + 1]);
        }
        // commit rewrites the file with the tag, and read later reopens it from disk.
        audioFile.commit();
        return file;
    }

    /** The first value of a field as jaudiotagger reads it back from the file. */
    public static String read(File file, FieldKey key) throws Exception {
        return AudioFileIO.read(file).getTag().getFirst(key);
    }

    /** Writes a small solid-colour PNG, for tests that need an image file. */
    public static File png(File file, int color) throws IOException {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(64, 64,
                android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
