/*
 * Exercises the tag editor end to end under Robolectric. Each test builds tagged .mp3 files under
 * a fresh external storage, then opens the editor either through the album picker (request 201) or
 * directly with the intent the file picker sends (mode 202). It edits fields or art, saves through
 * the floating button, and reads the files back. Simulated time moves forward through idle, while
 * loops that also sleep give real background threads time to finish. Art choices go through the
 * bottom sheet via pickArt, and blocking notices are read from the latest alert dialog; its
 * negative button takes the option that lets saving go on.
 */
package id.ixmetor.taggr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.soundcloud.android.crop.Crop;

import id.ixmetor.taggr.activities.MusicPickerActivity;
import id.ixmetor.taggr.activities.TagEditorActivity;
import id.ixmetor.taggr.helpers.MediaStoreHelper;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tag editor, on .mp3 files under a stand-in external storage. */
@RunWith(RobolectricTestRunner.class)
public class TagEditorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Root of the external storage for the current test, a folder inside tmp.
     */
    private File storage;
    /**
     * The Download folder of that storage, where every test writes its files.
     */
    private File album;

    @Before
    public void setUp() throws Exception {
        storage = tmp.newFolder("sd");
        // Installing for each test gives each test its own storage, media store and billing
        // service.
        StandIns.install(storage);
        album = new File(storage, "Download");
    }

    private static void idle(int ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The editor on the given files as the file picker opens it (mode 202). */
    private ActivityController<TagEditorActivity> editor(File... files) {
        MediaStoreHelper store = new MediaStoreHelper(RuntimeEnvironment.getApplication());
        // Three parallel arrays in which index i of each belongs to files[i]: the album id comes
        // from the media store for the path, and the art path comes from that id.
        String[] paths = new String[files.length], ids = new String[files.length], arts = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            paths[i] = files[i].getAbsolutePath();
            ids[i] = store.getAlbumId(paths[i]);
            arts[i] = store.getAlbumArtPath(ids[i]);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TagEditorActivity.class)
                .putExtra("id.ixmetor.taggr.intent.editormode", 202)
                .putExtra("id.ixmetor.taggr.intent.albumid", ids)
                .putExtra("id.ixmetor.taggr.intent.datapath", paths)
                .putExtra("id.ixmetor.taggr.intent.imagepath", arts);
        // setup runs create, start and resume, so the returned controller holds an editor that
        // already shows the files' tags.
        return Robolectric.buildActivity(TagEditorActivity.class, intent).setup();
    }

    private static TextView view(Activity activity, int id) {
        return (TextView) activity.findViewById(id);
    }

    /** Clicks the FAB and idles until the editor has played its reveal and finished. */
    private static void save(Activity editor) {
        editor.findViewById(R.id.fab_promotedActionButton).performClick();
        // At most 100 steps of 100 ms, ten seconds of looper time, ending early once the editor
        // finishes. It does not fail if the editor never finishes, so callers assert that
        // themselves.
        for (int i = 0; i < 100 && !editor.isFinishing(); i++) {
            idle(100);
        }
    }

    /** Taps the album art, then the item of the bottom sheet that has the given id. */
    private static void pickArt(Activity editor, int itemId) {
        editor.findViewById(R.id.iv_albumArtImage).performClick();
        // Runs the click's posted work so the bottom sheet is showing before it is fetched as the
        // latest dialog.
        idle(0);
        Dialog sheet = ShadowDialog.getLatestDialog();
        GridView grid = (GridView) sheet.findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
        // Every grid item that is a menu item with the wanted id is clicked; items of other types
        // are skipped.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            if (item instanceof MenuItem && ((MenuItem) item).getItemId() == itemId) {
                grid.performItemClick(grid.getChildAt(i), i, grid.getAdapter().getItemId(i));
            }
        }
        // Lets the chosen option's follow-up, such as a started activity or a new image, take
        // effect before the caller checks it.
        idle(0);
    }

    private static String notice() {
        // Reads the newest alert dialog, so it must be called while the notice being checked is
        // the most recent one.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Waits for the picker's album grid, taps its first album and returns the editor's intent (mode 201). */
    private static IntentForResult openFirstAlbum(MusicPickerActivity picker) throws InterruptedException {
        GridView albums = (GridView) picker.findViewById(R.id.gv_albumGrid);
        // Up to 50 rounds: the real 20 ms sleep lets the background album load finish, and the 100
        // ms idle delivers its result to the grid.
        for (int i = 0; i < 50 && albums.getChildCount() == 0; i++) {
            Thread.sleep(20);
            idle(100);
        }
        albums.getChildAt(0).performClick();
        IntentForResult started = shadowOf(picker).getNextStartedActivityForResult();
        // The album picker starts the editor for a result with request code 201.
        assertEquals(201, started.requestCode);
        return started;
    }

    @Test
    public void savesGenreAndYearIntoEverySongOfAnAlbumAndTheLibraryRefreshes() throws Exception {
        // Both songs share the album Old, so the picker shows them as one album.
        File one = Mp3s.make(album, "1.mp3", FieldKey.TITLE, "One", FieldKey.ARTIST, "Ann", FieldKey.ALBUM, "Old");
        File two = Mp3s.make(album, "2.mp3", FieldKey.TITLE, "Two", FieldKey.ARTIST, "Ann", FieldKey.ALBUM, "Old");
        MusicPickerActivity picker = Robolectric.buildActivity(MusicPickerActivity.class).setup().get();
        GridView albums = (GridView) picker.findViewById(R.id.gv_albumGrid);
        IntentForResult started = openFirstAlbum(picker);

        TagEditorActivity editor = Robolectric.buildActivity(TagEditorActivity.class, started.intent).setup().get();
        // Opened for an album, the title field holds the album name, so setting it to New below
        // renames the album in both files.
        assertEquals("Old", view(editor, R.id.et_titleField).getText().toString());
        view(editor, R.id.et_genreField).setText("Jazz");
        view(editor, R.id.et_yearField).setText("1999");
        // The library shows no genre or year: the album's new name shows its refresh.
        view(editor, R.id.et_titleField).setText("New");
        save(editor);
        // 101 is the result code that is handed back to the picker below.
        assertEquals(101, shadowOf(editor).getResultCode());
        for (File file : new File[]{one, two}) {
            assertEquals("Jazz", Mp3s.read(file, FieldKey.GENRE));
            assertEquals("1999", Mp3s.read(file, FieldKey.YEAR));
            assertEquals("New", Mp3s.read(file, FieldKey.ALBUM));
        }
        // The counter rises by one for each save, not for each file: the two files written here
        // count as 1.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(editor)
                .getInt("id.ixmetor.taggr.prefs.savedtagcount", 0));

        // Hands the editor's result back to the picker as if the editor had just closed.
        shadowOf(picker).receiveResult(started.intent, 101, shadowOf(editor).getResultIntent());
        idle(2900);
        TextView shown = (TextView) albums.getChildAt(0).findViewById(R.id.tv_albumName);
        // After 2.9 seconds of looper time the grid still shows the old name, because the refresh
        // has not reached it yet.
        assertEquals("Old", shown.getText().toString());
        for (int i = 0; i < 50 && !shown.getText().toString().equals("New"); i++) {
            Thread.sleep(20); // the reload runs on a real background thread
            idle(100);
            // The cell is fetched again on each round because the grid may rebind or replace its
            // children when the reload lands.
            shown = (TextView) albums.getChildAt(0).findViewById(R.id.tv_albumName);
        }
        assertEquals("New", shown.getText().toString());
    }

    @Test
    public void localImageIsCroppedShownAndEmbeddedInEachFile() throws Exception {
        File one = Mp3s.make(album, "1.mp3", FieldKey.ALBUM, "B");
        File two = Mp3s.make(album, "2.mp3", FieldKey.ALBUM, "B");
        // A solid red image outside the storage, so only the editor's pick can bring it in.
        File png = Mp3s.png(new File(tmp.getRoot(), "art.png"), Color.RED);
        TagEditorActivity editor = editor(one, two).get();

        pickArt(editor, R.id.dialog_localImages);
        IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // 204 is the request code of the local image pick; the next line answers it with the PNG's
        // file URI.
        assertEquals(204, pick.requestCode);
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // Receiving the picked image makes the editor start the crop activity next.
        IntentForResult crop = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Crop.REQUEST_CROP, crop.requestCode);
        // An empty intent as the crop result is enough for the editor to show the image, as the
        // pixel check below shows.
        shadowOf(editor).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) editor.findViewById(R.id.iv_albumArtImage)).getDrawable();
        assertEquals(Color.RED, shown.getBitmap().getPixel(0, 0));

        save(editor);
        for (File file : new File[]{one, two}) {
            // Each file's first artwork must equal the PNG's bytes exactly.
            assertArrayEquals(Files.readAllBytes(png.toPath()),
                    AudioFileIO.read(file).getTag().getFirstArtwork().getBinaryData());
        }
        // After a second of looper time, the media store's art path for the album is the album art
        // file, so saving also updated the library's art.
        idle(1000);
        MediaStoreHelper store = new MediaStoreHelper(editor);
        String albumId = store.getAlbumId(one.getAbsolutePath());
        assertEquals(store.getAlbumArtFile(albumId).getAbsolutePath(), store.getAlbumArtPath(albumId));
    }

    @Test
    public void showsTheFirstFilesArtAndErasesAll() throws Exception {
        File[] files = new File[2];
        int[] colors = {Color.RED, Color.BLUE};
        // Each file gets its own embedded image, red for the first and blue for the second, so the
        // color shown tells which file's art the editor displays.
        for (int i = 0; i < 2; i++) {
            files[i] = Mp3s.make(album, i + ".mp3", FieldKey.ALBUM, "B");
            AudioFile audio = AudioFileIO.read(files[i]);
            audio.getTag().setField(ArtworkFactory.createArtworkFromFile(
                    Mp3s.png(new File(tmp.getRoot(), i + ".png"), colors[i])));
            audio.commit();
        }
        TagEditorActivity editor = editor(files).get();
        ImageView art = (ImageView) editor.findViewById(R.id.iv_albumArtImage);
        assertEquals(Color.RED, ((BitmapDrawable) art.getDrawable()).getBitmap().getPixel(0, 0));

        pickArt(editor, R.id.dialog_erase);
        // Erasing shows the app's default album art drawable rather than leaving the view empty.
        assertEquals(R.drawable.default_album_art, shadowOf(art.getDrawable()).getCreatedFromResId());
        save(editor);
        for (File file : files) {
            // Erasing clears the artwork of every file, not only of the first one shown.
            assertNull(AudioFileIO.read(file).getTag().getFirstArtwork());
        }
    }

    @Test
    public void albumWithArtInTheMediaStoreOpensShowingItAndErasingRemovesIt() throws Exception {
        File[] files = {Mp3s.make(album, "1.mp3", FieldKey.ALBUM, "B"), Mp3s.make(album, "2.mp3", FieldKey.ALBUM, "B")};
        MediaStoreHelper store = new MediaStoreHelper(RuntimeEnvironment.getApplication());
        String albumId = store.getAlbumId(files[0].getAbsolutePath());
        // The blue image is written to the path the media store uses for this album's art and then
        // registered, so only the library holds art; the files carry none.
        File art = Mp3s.png(store.getAlbumArtFile(albumId), Color.BLUE);
        store.insertAlbumArt(albumId, art.getAbsolutePath());
        MusicPickerActivity picker = Robolectric.buildActivity(MusicPickerActivity.class).setup().get();
        IntentForResult started = openFirstAlbum(picker);

        TagEditorActivity editor = Robolectric.buildActivity(TagEditorActivity.class, started.intent).setup().get();
        ImageView shown = (ImageView) editor.findViewById(R.id.iv_albumArtImage);
        // Blue can only come from the media store, since the files have no embedded art.
        assertEquals(Color.BLUE, ((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(0, 0));
        pickArt(editor, R.id.dialog_erase);
        save(editor);
        for (File file : files) {
            assertNull(AudioFileIO.read(file).getTag().getFirstArtwork());
        }
    }

    /** The shadow player of the editor's preview; the media is 2 minutes long. */
    private MediaPlayer[] player(File file) {
        // Registers 120000 ms of media for this path, so the shadow player can prepare the file
        // and seek inside it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(120000, 0));
        final MediaPlayer[] player = new MediaPlayer[1];
        // The lambda cannot assign a local variable, so the player the editor creates is captured
        // in a one-element array that the caller reads once the player exists.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = mediaPlayer);
        return player;
    }

    private static ShadowMediaPlayer.State state(MediaPlayer[] player) {
        return shadowOf(player[0]).getState();
    }

    @Test
    public void previewPlaysFromFiftySecondsWithAFadeAndStopsByTheMenu() throws Exception {
        File one = Mp3s.make(album, "1.mp3", FieldKey.ALBUM, "B");
        MediaPlayer[] player = player(one);
        TagEditorActivity editor = editor(one).get();

        shadowOf(editor).clickMenuItem(R.id.action_preview);
        // Playback starts as soon as the menu item is clicked, at volume 0.
        assertEquals(ShadowMediaPlayer.State.STARTED, state(player));
        assertEquals(0f, shadowOf(player[0]).getLeftVolume(), 0.01f);
        idle(250);
        // Halfway through the 500 ms fade the volume is 0.5, and it reaches 1 at 500 ms.
        assertEquals(0.5f, shadowOf(player[0]).getLeftVolume(), 0.01f);
        idle(250);
        assertEquals(1f, shadowOf(player[0]).getLeftVolume(), 0.01f);
        // 50500 is the 50000 ms start point plus the 500 ms that have played.
        assertEquals(50500, player[0].getCurrentPosition());

        shadowOf(editor).clickMenuItem(R.id.action_preview);
        // A second click on the same item stops playback; 500 ms later the shadow reports the
        // player as END.
        idle(500);
        assertEquals(ShadowMediaPlayer.State.END, state(player));
    }

    @Test
    public void previewStopsAfterThirtySecondsAndOnPause() throws Exception {
        File one = Mp3s.make(album, "1.mp3", FieldKey.ALBUM, "B");
        MediaPlayer[] player = player(one);
        ActivityController<TagEditorActivity> editor = editor(one);

        shadowOf(editor.get()).clickMenuItem(R.id.action_preview);
        // 29 seconds in, the preview is still playing.
        idle(29000);
        assertEquals(ShadowMediaPlayer.State.STARTED, state(player));
        // By 30.5 seconds it has ended, so playback stops on its own around the 30 second mark.
        idle(1500);
        assertEquals(ShadowMediaPlayer.State.END, state(player));

        shadowOf(editor.get()).clickMenuItem(R.id.action_preview);
        // Pausing the activity while a new preview plays also ends it within 500 ms.
        editor.pause();
        idle(500);
        assertEquals(ShadowMediaPlayer.State.END, state(player));
    }

    @Test
    public void detailsDialogForOneFileAndToastForSeveral() throws Exception {
        // The name contains # and %, characters that URIs and format strings treat specially, and
        // the dialog must still show it verbatim.
        File one = Mp3s.make(album, "1 #2 50%.mp3", FieldKey.ALBUM, "B");
        ActivityController<TagEditorActivity> controller = editor(one);
        shadowOf(controller.get()).clickMenuItem(R.id.action_viewDetails);
        // Lets the dialog fragment be added before the activity is recreated.
        idle(0);
        // A rotation re-creates the dialog, with the same file.
        TagEditorActivity editor = controller.recreate().get();
        idle(0);
        // The recreated activity restores the fragment under its tag, so finding its dialog there
        // shows that the details survive the rotation.
        Dialog details = ((DialogFragment) editor.getFragmentManager()
                .findFragmentByTag("id.ixmetor.taggr.fragments.filedetails")).getDialog();
        assertEquals("1 #2 50%.mp3", ((TextView) details.findViewById(R.id.tv_fileName)).getText().toString());
        assertEquals("MPEG-1 Layer 3", ((TextView) details.findViewById(R.id.tv_fileFormat)).getText().toString());
        // Duration is shown as minutes and seconds: 10 seconds of audio prints as 0:10.
        assertEquals("0:10", ((TextView) details.findViewById(R.id.tv_fileDuration)).getText().toString());
        assertEquals("128 kb/s", ((TextView) details.findViewById(R.id.tv_fileBitrate)).getText().toString());
        assertEquals("44100 Hz", ((TextView) details.findViewById(R.id.tv_fileSamplerate)).getText().toString());

        // With two files there is no single file to describe, so a toast replaces the dialog.
        editor = editor(one, Mp3s.make(album, "2.mp3", FieldKey.ALBUM, "B")).get();
        shadowOf(editor).clickMenuItem(R.id.action_viewDetails);
        assertEquals(editor.getString(R.string.notice_error_multiFileDetails), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void multipleValuesAreLeftAsEachFileHadThem() throws Exception {
        File one = Mp3s.make(album, "1.mp3", FieldKey.TITLE, "One", FieldKey.ARTIST, "Ann", FieldKey.ALBUM, "B");
        File two = Mp3s.make(album, "2.mp3", FieldKey.TITLE, "Two", FieldKey.ARTIST, "Ann", FieldKey.ALBUM, "B");
        TagEditorActivity editor = editor(one, two).get();
        // The titles differ, so the field shows a placeholder instead of either title.
        assertEquals("(Multiple values)", view(editor, R.id.et_titleField).getText().toString());
        view(editor, R.id.et_artistField).setText("Bob");
        save(editor);
        // The untouched placeholder is not written, so each file keeps its own title, while the
        // edited artist goes to both files.
        assertEquals("One", Mp3s.read(one, FieldKey.TITLE));
        assertEquals("Two", Mp3s.read(two, FieldKey.TITLE));
        assertEquals("Bob", Mp3s.read(one, FieldKey.ARTIST));
        assertEquals("Bob", Mp3s.read(two, FieldKey.ARTIST));
    }

    @Test
    public void emptyAlbumGivesItsNoticeAndWritesNothingUntilItsEraseOption() throws Exception {
        // The file has a genre but no album tag.
        File one = Mp3s.make(album, "1.mp3", FieldKey.GENRE, "Pop");
        MediaStoreHelper store = new MediaStoreHelper(RuntimeEnvironment.getApplication());
        String albumId = store.getAlbumId(one.getAbsolutePath());
        // Art is registered for the file's album in the media store, so the editor opens with art
        // while the album field is empty.
        store.insertAlbumArt(albumId, Mp3s.png(store.getAlbumArtFile(albumId), Color.BLUE).getAbsolutePath());
        TagEditorActivity editor = editor(one).get();
        view(editor, R.id.et_genreField).setText("Jazz");
        editor.findViewById(R.id.fab_promotedActionButton).performClick();
        // Two seconds of looper time let the save attempt reach its notice.
        idle(2000);
        assertEquals(editor.getString(R.string.msg_cantSaveAlbumArt), notice());
        assertFalse(editor.isFinishing());
        // The genre edit is not written while the notice is open.
        assertEquals("Pop", Mp3s.read(one, FieldKey.GENRE));

        // Erasing the art saves the tags, without the album's art.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // After the negative button, the save goes ahead without the art.
        save(editor);
        assertTrue(editor.isFinishing());
        assertEquals("Jazz", Mp3s.read(one, FieldKey.GENRE));
        assertNull(AudioFileIO.read(one).getTag().getFirstArtwork());
    }

    @Test
    public void arrangesIntoAlbumArtistAndAlbumAndRenames() throws Exception {
        // commit writes both switches synchronously, before the editor reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("id.ixmetor.taggr.prefs.arrangefile", true)
                .putBoolean("id.ixmetor.taggr.prefs.renamefile", true).commit();
        File one = Mp3s.make(album, "x.mp3", FieldKey.TITLE, "Song", FieldKey.ARTIST, "Ann",
                FieldKey.ALBUM, "B", FieldKey.ALBUM_ARTIST, "Band", FieldKey.TRACK, "3");
        save(editor(one).get());
        // The file is arranged under Music, then album artist, then album, and renamed to track
        // number, artist and title, with track 3 written as 03.
        File moved = new File(storage, "Music/Band/B/03. Ann - Song.mp3");
        assertTrue(moved.exists());
        // The file is moved, not copied.
        assertFalse(one.exists());
        assertEquals("Song", Mp3s.read(moved, FieldKey.TITLE));
    }

    @Test
    public void arrangeAndRenameGiveTheirNoticesOnAnEmptyFieldAndCanBeSkipped() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("id.ixmetor.taggr.prefs.arrangefile", true)
                .putBoolean("id.ixmetor.taggr.prefs.renamefile", true).commit();
        // The file has a title and an album but no artist and no album artist.
        File one = Mp3s.make(album, "x.mp3", FieldKey.TITLE, "Song", FieldKey.ALBUM, "B");
        TagEditorActivity editor = editor(one).get();
        view(editor, R.id.et_genreField).setText("Jazz");
        editor.findViewById(R.id.fab_promotedActionButton).performClick();
        // The arrange notice comes first, straight from the click, before any looper idling.
        assertEquals(editor.getString(R.string.msg_cantArrange), notice());
        // The negative button skips arranging, and the rename notice follows once the looper runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals(editor.getString(R.string.msg_cantRename), notice());
        // Nothing has been saved while a notice is open: the genre is still empty and the counter
        // is 0.
        assertEquals("", Mp3s.read(one, FieldKey.GENRE));
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(editor)
                .getInt("id.ixmetor.taggr.prefs.savedtagcount", 0));

        // Skipping the rename as well lets the save finish with the file left where it was.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        save(editor);
        assertTrue(one.exists());
        assertEquals("Jazz", Mp3s.read(one, FieldKey.GENRE));
        // A save that skipped both steps still counts once.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(editor)
                .getInt("id.ixmetor.taggr.prefs.savedtagcount", 0));
    }
}
