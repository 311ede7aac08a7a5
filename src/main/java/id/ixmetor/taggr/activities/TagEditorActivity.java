/*
 * Edits the tags of one or more audio files and their album art, then saves them and closes with a
 * reveal animation. handleIntent loads the file paths, album ids and editor mode from the
 * launching Intent into a MusicTagHelper, and fills the form and art from them. Art comes from the
 * embedded tag, an image file, a local image picked by the user or a web download; every new image
 * is copied into the album's art file and cropped in place before it is shown. commitAndFinish
 * checks the fields, writes them and the art back through the tag helper and commits. Palette
 * colors taken from the shown art tint the header, status bar, button and fields, and
 * onScrollChanged moves the header as the form scrolls.
 */
package id.ixmetor.taggr.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v7.graphics.Palette;
import android.text.Editable;
import android.text.TextWatcher;
import android.transition.Slide;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;
import com.melnykov.fab.FloatingActionButton;
import com.rengwuxian.materialedittext.MaterialAutoCompleteTextView;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.soundcloud.android.crop.Crop;

import id.ixmetor.taggr.R;
import id.ixmetor.taggr.fragments.FileDetailsFragment;
import id.ixmetor.taggr.helpers.GoogleImagesApiHelper;
import id.ixmetor.taggr.helpers.LastFmApiHelper;
import id.ixmetor.taggr.helpers.MediaStoreHelper;
import id.ixmetor.taggr.helpers.MusicPlaybackHelper;
import id.ixmetor.taggr.helpers.MusicTagHelper;
import id.ixmetor.taggr.utils.Bitmaps;
import id.ixmetor.taggr.utils.Colors;
import id.ixmetor.taggr.utils.Constants;
import id.ixmetor.taggr.utils.Files;
import id.ixmetor.taggr.utils.Networks;
import id.ixmetor.taggr.widgets.ObservableScrollView;
import id.ixmetor.taggr.widgets.SquaredImageView;

import io.codetail.animation.SupportAnimator;
import io.codetail.animation.ViewAnimationUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.TagException;
import org.json.JSONException;

/**
 * Activity that holds the whole editor; it is the click listener for the save button and album
 * art, and the scroll callback for the root scroll view.
 */
public class TagEditorActivity extends BaseActivity implements View.OnClickListener,
        ObservableScrollView.Callbacks
{    
    /**
     * Art file chosen in this session by pick or download; null until then, and reset to null when
     * the art is erased. When set, saveArtInformation embeds it ahead of any art that was shown at
     * start.
     */
    private File				mSavedAlbumArtFile;
    private MediaStoreHelper	mMediaStoreHelper;
    private MusicPlaybackHelper	mPlaybackHelper;
    private MusicTagHelper		mTagHelper;
    private FileDetailsFragment	mFileDetailsFragment;
    /**
     * One final handler is kept so that a new preview can cancel the auto-stop still pending from
     * the last one.
     */
    private final Handler		mPreviewStopHandler		= new Handler();
    
    private ObservableScrollView		mSvRoot;
    private View						mVAnchor;
    private View						mVDivider;
    private View						mVHeaderBackground;
    private View						mVTextProtection;
    private RelativeLayout				mRlHeaderLayout;
    private LinearLayout				mLlChangesSavedView;
    private FloatingActionButton		mBtnPromotedAction;
    private MenuItem					mBtnPreview;
    private SquaredImageView			mIvAlbumArt;
    private MaterialEditText			mEtTitle;
    private MaterialEditText			mEtArtist;
    private MaterialEditText			mEtOgArtist;
    private MaterialEditText			mEtTrackNo;
    private MaterialEditText			mEtDiscNo;
    private MaterialAutoCompleteTextView	mEtGenre;
    private MaterialEditText			mEtComposer;
    private MaterialEditText			mEtRemixer;
    private MaterialEditText			mEtMood;
    private MaterialEditText			mEtComment;
    private MaterialEditText			mEtAlbum;
    private MaterialEditText			mEtAlbumArtist;
    private MaterialEditText			mEtTrackTotal;
    private MaterialEditText			mEtDiscTotal;
    private MaterialEditText			mEtYear;
    private MaterialEditText			mEtRecLabel;
    
    /**
     * Both are set by computeHeaderBackground and read by onScrollChanged; they stay 0 until the
     * window first gets focus.
     */
    private int				mHeaderHeightPixels;
    private int				mHeaderTopClearance;
    /**
     * State applied on the last scroll, so the header scale animation runs only when the state
     * flips and not on every scroll event.
     */
    private boolean			mIsAlbumArtDisplayed	= false;
    /**
     * Editor mode from the Intent; it decides whether the title and artist fields hold track or
     * album values.
     */
    private int				mSelectedMode;
    /**
     * Only the first id is used, to name the file that new album art is written to.
     */
    private String[]		mSelectedAlbumId;
    
    /**
     * Both are read from shared preferences in handleIntent; a notice's negative button can clear
     * one for the rest of the session.
     */
    private boolean			mDoArrangeFile			= false;
    private boolean			mDoRenameFile			= false;
    /**
     * Stays true until the user picks the erase option in the can't-save-art notice, which lets
     * the save go on with an empty album.
     */
    private boolean			mDoSaveAlbumArt			= true;
    /**
     * True in album mode or when more than one file is loaded; the file details view is then
     * refused.
     */
    private boolean			mMultipleFiles			= false;

    /**
     * Validates the form, writes tags and art through the tag helper and commits; it returns early
     * after showing a notice when a check fails. The notices' negative buttons clear the failing
     * flag and call this method again, so a retry runs the whole check chain from the top.
     */
    private void commitAndFinish()
    {
        final String trackNo = mEtTrackNo.getText().toString();
        final String title   = mEtTitle.getText().toString();
        final String album   = mEtAlbum.getText().toString();
        final String artist  = mEtArtist.getText().toString();
        
        try
        {
            // An empty album blocks the whole save until the notice's erase option clears the art
            // and retries without this check.
            if(!album.equalsIgnoreCase("") || !mDoSaveAlbumArt)
            {
                // Arranging needs both artist and album; for example artist "A" with an empty
                // album shows the can't-arrange notice and nothing is written.
                if(mDoArrangeFile)
                    if(artist.equalsIgnoreCase("") || album.equalsIgnoreCase(""))
                    {
                        showCantArrangeFileNotice();
                        return;
                    }
                    else
                        mTagHelper.arrangeFolders();
                // Renaming needs track number, artist and title, all three non-empty; a blank
                // track number alone is enough to stop the save.
                if(mDoRenameFile)
                    if(trackNo.equalsIgnoreCase("") ||
                       artist.equalsIgnoreCase("") || title.equalsIgnoreCase(""))
                    {
                        showCantRenameFileNotice();
                        return;
                    }
                    else
                        mTagHelper.renameFile();
                
                // Fields and art are set before commit, so commit is called only once every change
                // has been handed to the helper.
                saveTagInformation();
                saveArtInformation();
                mTagHelper.commit();
                incrementSavedTagCounter();
                
                // Hides the soft keyboard; with no focused view a null token is passed in place of
                // a window token.
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow((null == getCurrentFocus()) ? null :
                        getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                
                Runnable finish = new Runnable() {
                    @Override
                    public void run()
                    {
                        finishSuccessfullyWithAnimation();
                    }
                };
                // Waits 300 ms before the reveal starts; with the 300 ms reveal and the 1 s wait
                // in its end listener, the activity closes about 1.6 s after the save.
                new Handler().postDelayed(finish, 300);
            }
            else
            {
                showCantSaveAlbumArtNotice();
                return;
            }
        }
        catch(ReadOnlyFileException e)
        {
            e.printStackTrace();
            Toast.makeText(this, R.string.notice_error_fileReadOnly, Toast.LENGTH_SHORT).show();
        }
        catch(CannotReadException | CannotWriteException |
              InvalidAudioFrameException | IOException | TagException e)
        {
            e.printStackTrace();
            Toast.makeText(this, R.string.notice_error_savingFile, Toast.LENGTH_SHORT).show();
        }
    }

	/**
	 * Sizes the header background to match the header layout and stores the values the scroll
	 * handler needs. It is called from onWindowFocusChanged because view heights are only known
	 * after layout.
	 */
	private void computeHeaderBackground()
	{
		mHeaderHeightPixels = mRlHeaderLayout.getHeight();
		// Space above the header content, under the action bar: for example a 56 px action bar and
		// 16 px top padding give 40 px.
		mHeaderTopClearance = getSupportActionBar().getHeight() -
                			  mRlHeaderLayout.getPaddingTop();
		ViewGroup.LayoutParams params = mVHeaderBackground.getLayoutParams();
		// Layout params are set again only when the height changed, so repeated focus changes
		// don't trigger extra layouts.
		if(params.height != mHeaderHeightPixels)
		{
			params.height = mHeaderHeightPixels;
			mVHeaderBackground.setLayoutParams(params);
		}
	}
	
	/**
	 * Drops both the newly chosen art and the art file kept in the image tag, removes the artwork
	 * field in the helper, shows the default image and recolors from it.
	 */
	private void eraseSavedAlbumArt()
	{
		mSavedAlbumArtFile = null;
		mIvAlbumArt.setTag(null);
		mTagHelper.removeArtworkField();
		mIvAlbumArt.setImageResource(R.drawable.default_album_art);
		extractColorFromArt();
	}
	
	/**
	 * Takes colors from whatever drawable the art view shows and applies them through
	 * populateColor when generation finishes. If the view has no drawable, the colors stay as they
	 * are.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void extractColorFromArt()
	{
		Drawable drawable = mIvAlbumArt.getDrawable();
        if(drawable != null)
            Palette.generateAsync(Bitmaps.fromDrawable(drawable),
            		Constants.AppConfig.PALETTE_MAX_COLOR_COUNT,
                    new Palette.PaletteAsyncListener() {
                
                        @Override
                        public void onGenerated(Palette palette)
                        {
                            populateColor(palette);
                        }
                    }
            );
	}
	
	/**
	 * Returns Constants.ResultCode.OK to the caller with an empty Intent and closes the activity.
	 */
	private void finishSuccessfully()
	{
		Intent returnIntent = new Intent();
    	setResult(Constants.ResultCode.OK, returnIntent);
		finish();
	}

	/**
	 * Reveals the changes-saved overlay in a circle that grows from the save button, then finishes
	 * the activity.
	 */
	private void finishSuccessfullyWithAnimation()
	{
		int[] onScreenCoordinate = new int[2];
		mBtnPromotedAction.getLocationOnScreen(onScreenCoordinate);

		// cx is the button's horizontal midpoint in its parent; cy is the on-screen y of its top
		// edge. For example left 600 and right 712 give cx 656.
		int cx = (mBtnPromotedAction.getLeft() + mBtnPromotedAction.getRight()) / 2;
		int cy = onScreenCoordinate[1];
		// The radius equals the overlay height; the circle starts at 0 px and grows to that size.
		float finalRadius = mLlChangesSavedView.getHeight();
		
		SupportAnimator anim = ViewAnimationUtils.createCircularReveal(
				mLlChangesSavedView, cx, cy, 0, finalRadius);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.setDuration(300);

        final Runnable finish = new Runnable() {
            @Override
            public void run()
            {
                finishSuccessfully();
            }
        };
        // The native and compat branches behave the same. On start, the overlay is shown and the
        // action bar hidden. On end, the activity finishes 1 s later, without blocking the UI.
        if(anim.isNativeAnimator())
        {
            Animator lollipopAnim = (Animator)anim.get();
            lollipopAnim.addListener(new AnimatorListenerAdapter()
            {
				@Override
                public void onAnimationStart(Animator animation)
                {
                    super.onAnimationStart(animation);
                    mLlChangesSavedView.setVisibility(View.VISIBLE);
                    getSupportActionBar().hide();
                }
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    super.onAnimationEnd(animation);
                    new Handler().postDelayed(finish, 1000);
                }
            });
        }
        else
        {
            com.nineoldandroids.animation.ObjectAnimator compatAnim =
            		(com.nineoldandroids.animation.ObjectAnimator)anim.get();
            compatAnim.addListener(new com.nineoldandroids.animation.Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(com.nineoldandroids.animation.Animator animator)
                {
                    mLlChangesSavedView.setVisibility(View.VISIBLE);
                    getSupportActionBar().hide();
                }
                @Override
                public void onAnimationRepeat(com.nineoldandroids.animation.Animator animator) {}
                @Override
                public void onAnimationEnd(com.nineoldandroids.animation.Animator animator)
                {
                    new Handler().postDelayed(finish, 1000);
                }
                @Override
                public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {}
            });
        }
        anim.start();
	}
	
    /**
     * Called after the cropper writes its output back into mSavedAlbumArtFile; it decodes that
     * file into the view and recolors from it.
     */
    private void handleImageCrop()
    {
    	Bitmap bitmap = BitmapFactory.decodeFile(mSavedAlbumArtFile.getAbsolutePath());
		mIvAlbumArt.setImageBitmap(bitmap);
		extractColorFromArt();
    }
    
    /**
     * Copies the image behind the picker Uri into the album's art file and opens the cropper on
     * it. An IOException from opening, copying or starting the cropper only shows a toast, and the
     * art on screen stays as it was.
     */
    private void handleImagePick(Uri pickerUri)
    {
        try
        {
            mSavedAlbumArtFile = mMediaStoreHelper.getAlbumArtFile(mSelectedAlbumId[0]);
            // try-with-resources closes both streams before the cropper reads the file.
            try(InputStream inputStream = getContentResolver().openInputStream(pickerUri);
                FileOutputStream fileOutputStream = new FileOutputStream(mSavedAlbumArtFile))
            {
                Files.copyStream(inputStream, fileOutputStream);
            }
            launchImageCropper();
        }
        catch(IOException e)
        {
            e.printStackTrace();
            Toast.makeText(this, R.string.notice_error_readingImage, Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * A download task has already written mSavedAlbumArtFile, so only the crop step is left; any
     * IOException it throws becomes a toast.
     */
    private void handleImageSearch()
    {
        try
        {
            launchImageCropper();
        }
        catch(IOException e)
        {
            e.printStackTrace();
            Toast.makeText(this, R.string.notice_error_readingImage, Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Reads everything the editor needs from the Intent and fills the form. The order matters:
     * initAlbumEditor has to attach its text watchers before populateTextFields sets the title and
     * artist. Colors are then taken from whichever art populateArtImageField chose.
     */
    private void handleIntent(Intent intent)
    {
        // A missing mode extra falls back to SONG_PICKER.
        mSelectedMode = intent.getIntExtra(Constants.IntentKey.EDITOR_MODE, Constants.RequestCode.SONG_PICKER);
        if(mSelectedMode == Constants.RequestCode.ALBUM_PICKER)
            initAlbumEditor();
            
        String[] selectedPaths = intent.getStringArrayExtra(Constants.IntentKey.DATA_PATH);
        mTagHelper.add(Arrays.asList(selectedPaths));
        mSelectedAlbumId = intent.getStringArrayExtra(Constants.IntentKey.ALBUM_ID);
        mDoArrangeFile = PreferenceManager.getDefaultSharedPreferences(this)
        	.getBoolean(Constants.SharedPrefsKey.ARRANGE_FILE, false);
        mDoRenameFile  = PreferenceManager.getDefaultSharedPreferences(this)
        	.getBoolean(Constants.SharedPrefsKey.RENAME_FILE, false);
        // One file opened in album mode still counts as multiple files.
        if(mSelectedMode == Constants.RequestCode.ALBUM_PICKER ||
		   mTagHelper.getMusicInEdit() > 1)
        	mMultipleFiles = true;
                
        populateArtImageField();
        extractColorFromArt();
        populateTextFields();
    }
    
    /**
     * Reads the stored count (0 when absent) and writes it back one higher, so the first save
     * stores 1; commit writes it before the method returns.
     */
    private void incrementSavedTagCounter()
    {
        int currentCount = getPreferences().getInt(Constants.SharedPrefsKey.SAVED_TAG_COUNT, 0);
        getPreferenceEditor().putInt(Constants.SharedPrefsKey.SAVED_TAG_COUNT, ++currentCount).commit();
    }

    /**
     * In album mode the title and artist fields hold the album and album artist. The track-only
     * fields are hidden, and the album fields are locked and made to mirror the two edited fields
     * as they change.
     */
    private void initAlbumEditor()
	{
		LinearLayout llTrackFields = (LinearLayout)findViewById(R.id.ll_trackFieldsLayout);
		llTrackFields.setVisibility(View.GONE);
		mVDivider.setVisibility(View.GONE);
		
		mEtAlbum.setEnabled(false);
		mEtAlbumArtist.setEnabled(false);
		
		mEtTitle.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void afterTextChanged(Editable s) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Each keystroke copies the whole title text into the album field;
				// saveTagInformation relies on this so that both ALBUM writes get the same value.
				mEtAlbum.setText(s);
			}
		});
		
		mEtArtist.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void afterTextChanged(Editable s) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				mEtAlbumArtist.setText(s);
			}
		});
	}
    
    /**
     * Crops mSavedAlbumArtFile to a square and writes the result back to the same file; the result
     * arrives in onActivityResult under Crop.REQUEST_CROP.
     */
    private void launchImageCropper() throws IOException
    {
        // The size preference is stored as a string and parsed to an int, and the same number caps
        // both sides; for example "500" limits the crop to 500 by 500 pixels.
        Integer maxSize = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this).
                getString(Constants.SharedPrefsKey.LOCAL_ART_SIZE, String.valueOf(Constants.AppConfig.DEFAULT_SAVED_LOCAL_ART_SIZE)));
        new Crop(Uri.fromFile(mSavedAlbumArtFile)).output(Uri.fromFile(mSavedAlbumArtFile)).
		        asSquare().withMaxSize(maxSize, maxSize).start(this);
    }
    
    /**
     * Opens any app that returns an image; the result comes back in onActivityResult with the
     * IMAGE_PICK request code.
     */
    private void launchImagePicker()
    {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra("return-data", true);
        startActivityForResult(intent, Constants.RequestCode.IMAGE_PICK);
    }
    
    /**
     * Starts the GoogleImagesApiHelper download task for the artist and album text. A search is
     * refused when either field is empty or the album field shows the label_multipleValues text.
     */
    private void launchImageSearch()
    {
    	String artist = mEtArtist.getText().toString();
		String album  = mEtAlbum.getText().toString();
		if(artist.equalsIgnoreCase("") || album.equalsIgnoreCase("") ||
           album.equalsIgnoreCase(getString(R.string.label_multipleValues)))
		{
		    showCantLaunchImageSearchNotice();
		}
		else
			new GisAlbumArtDownloaderTask(this).execute(artist, album);
    }
    
    /**
     * Same checks as launchImageSearch, but it runs the LastFmApiHelper download task.
     */
    private void launchLastfmApi()
    {
        String artist = mEtArtist.getText().toString();
        String album  = mEtAlbum.getText().toString();
        if(artist.equalsIgnoreCase("") || album.equalsIgnoreCase("") ||
           album.equalsIgnoreCase(getString(R.string.label_multipleValues)))
        {
            showCantLaunchImageSearchNotice();
        }
        else
            new LfmAlbumArtDownloaderTask(this).execute(artist, album);
    }
    
    /**
     * Shows art from the first entry of the IMAGE_PATH extra when that names an existing file;
     * otherwise it uses the art embedded in the tags. A file that is used is also stored as the
     * view's tag, so saveArtInformation can embed it again if no new art is chosen.
     */
    private void populateArtImageField()
    {
        String[] albumArtPath = getIntent().getStringArrayExtra(Constants.IntentKey.IMAGE_PATH);
        if(albumArtPath[0] == null ||
          (albumArtPath[0] != null && albumArtPath[0].equalsIgnoreCase("")))
        {
            populateArtImageFromTag();
        }
        else
        {
            File albumArtFile = new File(albumArtPath[0]);
            if(albumArtFile.exists())
            {
                mIvAlbumArt.setImageBitmap(BitmapFactory.decodeFile(albumArtFile.getAbsolutePath()));
                mIvAlbumArt.setTag(albumArtFile);
            }
            else
                populateArtImageFromTag();
        }
    }
    
    /**
     * Shows the first embedded artwork, or the default drawable when the tags have none.
     */
    private void populateArtImageFromTag()
    {
        Bitmap embeddedAlbumArt = mTagHelper.getFirstArtworkField();
        if(embeddedAlbumArt != null)
            mIvAlbumArt.setImageBitmap(embeddedAlbumArt);
        else
            mIvAlbumArt.setImageResource(R.drawable.default_album_art);
    }
    
    /**
     * Uses the vibrant swatch, or R.color.accent when Palette finds none, for the overlay, button
     * and fields. The dark vibrant swatch, or R.color.primary_dark, goes to the header, and a
     * darkened copy of it to the status bar.
     */
    private void populateColor(Palette palette)
    {
        int extractedVibrantColor    = palette.getVibrantColor(
        		getResources().getColor(R.color.accent));
        int extractedDarkVibrantColor= palette.getDarkVibrantColor(
        		getResources().getColor(R.color.primary_dark));
        int lightenedVibrantColor    = Colors.lighten(extractedVibrantColor);
        
        // setStatusBarColor exists only from Lollipop on, so older devices keep their status bar
        // color.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
        	int darkenedDarkVibrantColor = Colors.darken(extractedDarkVibrantColor);
        	getWindow().setStatusBarColor(darkenedDarkVibrantColor);
        }
        
        mLlChangesSavedView.setBackgroundColor(extractedVibrantColor);
		mVHeaderBackground.setBackgroundColor(extractedDarkVibrantColor);
		mBtnPromotedAction.setColorNormal(extractedVibrantColor);
		mEtTitle.setPrimaryColor(extractedVibrantColor);
		mEtArtist.setPrimaryColor(extractedVibrantColor);
        mEtOgArtist.setPrimaryColor(extractedVibrantColor);
        mEtTrackNo.setPrimaryColor(extractedVibrantColor);
        mEtDiscNo.setPrimaryColor(extractedVibrantColor);
        mEtGenre.setPrimaryColor(extractedVibrantColor);
        mEtComposer.setPrimaryColor(extractedVibrantColor);
        mEtRemixer.setPrimaryColor(extractedVibrantColor);
        mEtMood.setPrimaryColor(extractedVibrantColor);
        mEtComment.setPrimaryColor(extractedVibrantColor);
        mEtAlbum.setPrimaryColor(extractedVibrantColor);
        mEtAlbumArtist.setPrimaryColor(extractedVibrantColor);
        mEtTrackTotal.setPrimaryColor(extractedVibrantColor);
        mEtDiscTotal.setPrimaryColor(extractedVibrantColor);
        mEtYear.setPrimaryColor(extractedVibrantColor);
        mEtRecLabel.setPrimaryColor(extractedVibrantColor);
        // The pressed and ripple states use a lightened vibrant color so a press stays visible
        // against the button's normal color.
        mBtnPromotedAction.setColorPressed(lightenedVibrantColor);
        mBtnPromotedAction.setColorRipple(lightenedVibrantColor);
    }
    
    /**
     * Copies each tag value from the helper into its field; only the title and artist fields
     * depend on the mode. A mode that matches no case leaves those two fields unchanged.
     */
    private void populateTextFields()
    {
        switch(mSelectedMode)
        {
            case Constants.RequestCode.SONG_PICKER:
                mEtTitle.setText(mTagHelper.getField(FieldKey.TITLE));
                mEtArtist.setText(mTagHelper.getField(FieldKey.ARTIST));
                break;
            case Constants.RequestCode.ALBUM_PICKER:
                mEtTitle.setText(mTagHelper.getField(FieldKey.ALBUM));
                mEtArtist.setText(mTagHelper.getField(FieldKey.ALBUM_ARTIST));
                break;
            case Constants.RequestCode.FILE_PICKER:
                mEtTitle.setText(mTagHelper.getField(FieldKey.TITLE));
                mEtArtist.setText(mTagHelper.getField(FieldKey.ARTIST));
                break;
        }
        mEtOgArtist.setText(mTagHelper.getField(FieldKey.ORIGINAL_ARTIST));
        mEtTrackNo.setText(mTagHelper.getField(FieldKey.TRACK));
        mEtDiscNo.setText(mTagHelper.getField(FieldKey.DISC_NO));
        mEtGenre.setText(mTagHelper.getField(FieldKey.GENRE));
        mEtComposer.setText(mTagHelper.getField(FieldKey.COMPOSER));
        mEtRemixer.setText(mTagHelper.getField(FieldKey.REMIXER));
        mEtMood.setText(mTagHelper.getField(FieldKey.MOOD));
        mEtComment.setText(mTagHelper.getField(FieldKey.COMMENT));
        mEtAlbum.setText(mTagHelper.getField(FieldKey.ALBUM));
        mEtAlbumArtist.setText(mTagHelper.getField(FieldKey.ALBUM_ARTIST));
        mEtTrackTotal.setText(mTagHelper.getField(FieldKey.TRACK_TOTAL));
        mEtDiscTotal.setText(mTagHelper.getField(FieldKey.DISC_TOTAL));
        mEtYear.setText(mTagHelper.getField(FieldKey.YEAR));
        mEtRecLabel.setText(mTagHelper.getField(FieldKey.RECORD_LABEL));
    }
    
    /**
     * Embeds the art chosen this session if there is one, or else the file stored as the image
     * view's tag at start. When neither is set, no artwork field is written here.
     */
    private void saveArtInformation() throws CannotWriteException
    {
        if(mSavedAlbumArtFile != null)
            mTagHelper.setArtworkField(mSavedAlbumArtFile);
        else
        {
            File previousArtFile = (File)mIvAlbumArt.getTag();
            if(previousArtFile != null)
                mTagHelper.setArtworkField(previousArtFile);
        }
    }

    /**
     * Copies every form field into the helper; the mode decides only which keys the title and
     * artist fields go to.
     */
    private void saveTagInformation() throws FieldDataInvalidException, IOException, CannotWriteException
    {
        switch(mSelectedMode)
        {
            // Mode 202 writes the title and artist as mode 200 does.
            case Constants.RequestCode.SONG_PICKER:
            case Constants.RequestCode.FILE_PICKER:
                mTagHelper.setField(FieldKey.TITLE, mEtTitle.getText().toString());
                mTagHelper.setField(FieldKey.ARTIST, mEtArtist.getText().toString());
                break;
            case Constants.RequestCode.ALBUM_PICKER:
                mTagHelper.setField(FieldKey.ALBUM, mEtTitle.getText().toString());
                mTagHelper.setField(FieldKey.ALBUM_ARTIST, mEtArtist.getText().toString());
                break;
        }
        mTagHelper.setField(FieldKey.ORIGINAL_ARTIST, mEtOgArtist.getText().toString());
        mTagHelper.setField(FieldKey.TRACK, mEtTrackNo.getText().toString());
        mTagHelper.setField(FieldKey.DISC_NO, mEtDiscNo.getText().toString());
        mTagHelper.setField(FieldKey.GENRE, mEtGenre.getText().toString());
        mTagHelper.setField(FieldKey.COMMENT, mEtComment.getText().toString());
        // In album mode ALBUM and ALBUM_ARTIST are written a second time here, from the locked
        // fields that mirror the title and artist, so the final values are the same.
        mTagHelper.setField(FieldKey.ALBUM, mEtAlbum.getText().toString());
        mTagHelper.setField(FieldKey.ALBUM_ARTIST, mEtAlbumArtist.getText().toString());
        mTagHelper.setField(FieldKey.TRACK_TOTAL, mEtTrackTotal.getText().toString());
        mTagHelper.setField(FieldKey.DISC_TOTAL, mEtDiscTotal.getText().toString());
        mTagHelper.setField(FieldKey.YEAR, mEtYear.getText().toString());
        mTagHelper.setField(FieldKey.COMPOSER, mEtComposer.getText().toString());
        mTagHelper.setField(FieldKey.REMIXER, mEtRemixer.getText().toString());
        mTagHelper.setField(FieldKey.RECORD_LABEL, mEtRecLabel.getText().toString());
        mTagHelper.setField(FieldKey.MOOD, mEtMood.getText().toString());
    }

    /**
     * Asks for content transitions and sets slide enter and exit transitions. The window feature
     * has to be requested before any content is set, which is why onCreate calls this before
     * setContentView.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setupActivityTransition()
	{
		getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        getWindow().setEnterTransition(new Slide());
		getWindow().setExitTransition(new Slide());
	}

    /**
     * Shows the up arrow in the action bar; android.R.id.home handles it in onOptionsItemSelected.
     */
    private void setupSystemBars()
	{
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	/**
	 * Inflates the layout, looks up every view field, wires the click and scroll listeners and
	 * sets up genre suggestions. Every other method reads the view fields, so this has to run
	 * before handleIntent.
	 */
	private void setupViews()
	{
        setContentView(R.layout.activity_tag_editor);
        // The title is blanked so the action bar shows no text over the header.
        setTitle(R.string.label_blank);
    	
        mSvRoot = (ObservableScrollView)findViewById(R.id.sv_content);
        mVTextProtection = findViewById(R.id.v_textProtection);
        mLlChangesSavedView = (LinearLayout)findViewById(R.id.ll_changesSavedLayout);
		mVHeaderBackground = findViewById(R.id.v_actionbarDecoy);
		mRlHeaderLayout = (RelativeLayout)findViewById(R.id.rl_headerLayout);
		mBtnPromotedAction = (FloatingActionButton)findViewById(R.id.fab_promotedActionButton);
        mIvAlbumArt = (SquaredImageView)findViewById(R.id.iv_albumArtImage);
		mVAnchor = findViewById(R.id.v_anchor);
		mVDivider = findViewById(R.id.v_divider);
		mEtTitle = (MaterialEditText)findViewById(R.id.et_titleField);
		mEtArtist = (MaterialEditText)findViewById(R.id.et_artistField);
		mEtOgArtist = (MaterialEditText)findViewById(R.id.et_ogArtistField);
		mEtTrackNo = (MaterialEditText)findViewById(R.id.et_trackNoField);
		mEtDiscNo = (MaterialEditText)findViewById(R.id.et_discNo);
		mEtGenre = (MaterialAutoCompleteTextView)findViewById(R.id.et_genreField);
		mEtComposer = (MaterialEditText)findViewById(R.id.et_composerField);
		mEtRemixer	= (MaterialEditText)findViewById(R.id.et_remixerField);
		mEtMood = (MaterialEditText)findViewById(R.id.et_moodField);
		mEtComment = (MaterialEditText)findViewById(R.id.et_commentField);
		mEtAlbum = (MaterialEditText)findViewById(R.id.et_albumField);
		mEtAlbumArtist = (MaterialEditText)findViewById(R.id.et_albumArtistField);
		mEtTrackTotal = (MaterialEditText)findViewById(R.id.et_trackTotalField);
		mEtDiscTotal = (MaterialEditText)findViewById(R.id.et_discTotalField);
		mEtYear = (MaterialEditText)findViewById(R.id.et_yearField);
		mEtRecLabel = (MaterialEditText)findViewById(R.id.et_recLabelField);
		
        mSvRoot.addCallbacks(this);
		mBtnPromotedAction.setOnClickListener(this);
        mIvAlbumArt.setOnClickListener(this);
        
        String[] genres = getResources().getStringArray(R.array.genres);
        ArrayAdapter<String> genreAutoCompleteAdapter = new ArrayAdapter<>(this,
        		android.R.layout.simple_dropdown_item_1line, genres);
		genreAutoCompleteAdapter.setDropDownViewResource(
				android.R.layout.simple_spinner_dropdown_item);
		mEtGenre.setAdapter(genreAutoCompleteAdapter);
		// Suggestions appear after the first typed character.
		mEtGenre.setThreshold(1);
	}
    
    /**
     * OK keeps the form open for correction; the negative button turns arranging off and retries
     * the save.
     */
    private void showCantArrangeFileNotice()
    {
        AlertDialog dialog =
        		new AlertDialog.Builder(this).setMessage(R.string.msg_cantArrange).
		        setPositiveButton(R.string.label_ok, null).
		        setNegativeButton(R.string.label_dontRearrange,
        		        			new DialogInterface.OnClickListener() {
		            
		            @Override
		            public void onClick(DialogInterface dialogInterface, int i)
		            {
		                mDoArrangeFile = false;
		                commitAndFinish();
		            }
		        }).create();
        
        // The title feature is turned off before show so the dialog shows only its message.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
    }
    
    /**
     * Explains why an art search was refused; it has only an OK button.
     */
    private void showCantLaunchImageSearchNotice()
    {
        AlertDialog dialog =
                new AlertDialog.Builder(this).setMessage(R.string.msg_cantSearchArt).
                        setPositiveButton(R.string.label_ok, null).create();
        
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
    }
    
    /**
     * OK keeps the form open for correction; the negative button turns renaming off and retries
     * the save.
     */
    private void showCantRenameFileNotice()
    {
        AlertDialog dialog =
        		new AlertDialog.Builder(this).setMessage(R.string.msg_cantRename).
		        setPositiveButton(R.string.label_ok, null).
		        setNegativeButton(R.string.label_dontRename,
        		        			new DialogInterface.OnClickListener() {
		            
		            @Override
		            public void onClick(DialogInterface dialogInterface, int i)
		            {
		                mDoRenameFile = false;
		                commitAndFinish();
		            }
		        }).create();
        
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
    }
    
    /**
     * Shown when the album is empty while art is still set to be saved; the negative button erases
     * the art and retries the save.
     */
    private void showCantSaveAlbumArtNotice()
    {
        AlertDialog dialog =
        		new AlertDialog.Builder(this).setMessage(R.string.msg_cantSaveAlbumArt).
			    setPositiveButton(R.string.label_ok, null).
			    setNegativeButton(R.string.label_eraseAlbumArt,
        		        			new DialogInterface.OnClickListener() {
			    
			    @Override
			    public void onClick(DialogInterface dialogInterface, int i)
			    {
                    // Clears the chosen and the kept art and resets the image before trying the
                    // save again.
                    mDoSaveAlbumArt = false;
                    mSavedAlbumArtFile = null;
                    mIvAlbumArt.setTag(null);
                    mIvAlbumArt.setImageResource(R.drawable.default_album_art);
			        commitAndFinish();
			    }
			    }).create();
        
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
    }

    /**
     * The details fragment is built once, for the first loaded file, and the same instance is
     * shown again on later requests.
     */
    private void showFileDetailsNotice()
    {
        FragmentManager fragmentManager = getFragmentManager();
    	if(mFileDetailsFragment == null)
    		mFileDetailsFragment = new FileDetailsFragment(mTagHelper.getFirstMusic());
        mFileDetailsFragment.show(fragmentManager, Constants.FragmentTag.FILE_DETAILS);
    }
    
    /**
     * Opens a bottom-sheet grid whose item ids come from R.menu.dialog_album_art_picker. The two
     * online searches first check the network and only show a toast when there is none.
     */
    private void showImagePickOptionsDialog()
    {
		new BottomSheet.Builder(this, R.style.Widget_BottomSheet).grid().title(R.string.label_pickAlbumArtSelection).
				sheet(R.menu.dialog_album_art_picker).listener(new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{	
				switch(which)
				{
					case R.id.dialog_gis:
						if(Networks.isAvailable(TagEditorActivity.this))
						    launchImageSearch();
						else
						    Toast.makeText(TagEditorActivity.this,
						    		R.string.notice_error_artSearchNoConnection, Toast.LENGTH_SHORT).show();
						break;
					case R.id.dialog_lfm:
                        if(Networks.isAvailable(TagEditorActivity.this))
                            launchLastfmApi();
                        else
                            Toast.makeText(TagEditorActivity.this,
                                    R.string.notice_error_artSearchNoConnection, Toast.LENGTH_SHORT).show();
						break;
					case R.id.dialog_localImages:
					    launchImagePicker();
						break;
					case R.id.dialog_erase:
						eraseSavedAlbumArt();
						break;
				}
			}
		}).show();
	}

    /**
     * Loads the file without starting it, then plays with a fade-in from MUSIC_PREVIEW_START_TIME
     * and posts an automatic stop.
     */
    private void startMusicPreview(String pathToMusic)
    {
        final Runnable stopPreviewAndToggleButton = new Runnable()
        {
            @Override
            public void run()
		    {
		        stopMusicPreview();
	            togglePreviewButton(false);
		    }
		};
		mPlaybackHelper.load(pathToMusic, false);
		mPlaybackHelper.play(Constants.AppConfig.MUSIC_PREVIEW_FADE_DURATION,
				Constants.AppConfig.MUSIC_PREVIEW_START_TIME);
        // The preview stops itself after 30 s and resets the menu button. A stop still pending
        // from an earlier preview is dropped, so it can't cut this one short.
        mPreviewStopHandler.removeCallbacksAndMessages(null);
        mPreviewStopHandler.postDelayed(stopPreviewAndToggleButton,
                Constants.AppConfig.MUSIC_PREVIEW_DURATION);
    }

    /**
     * Fades the preview out over the same duration used to fade it in.
     */
    private void stopMusicPreview()
    {
        mPlaybackHelper.stop(Constants.AppConfig.MUSIC_PREVIEW_FADE_DURATION);
    }

    /**
     * Swaps the menu item's title and icon between play and stop. It needs mBtnPreview, which
     * exists only after onCreateOptionsMenu has run.
     */
    private void togglePreviewButton(boolean active)
    {
        if(active)
        {
            mBtnPreview.setTitle(R.string.description_stopPreview);
            mBtnPreview.setIcon(R.drawable.ic_action_stop);
        }
        else
        {
            mBtnPreview.setTitle(R.string.description_preview);
            mBtnPreview.setIcon(R.drawable.ic_action_play);
        }
    }
    
    /**
     * The logic is inverted: true hides the protection view while the art is shown, and false
     * makes it visible again.
     */
    private void toggleTextProtection(boolean status)
    {
    	if(status)
    		mVTextProtection.setVisibility(View.INVISIBLE);
    	else
    		mVTextProtection.setVisibility(View.VISIBLE);
    }
    
    /**
     * Searches web images for the album and downloads one result into the album's art file. Search
     * and download run on the worker thread; the progress dialog and result handling run on the UI
     * thread.
     */
    private class GisAlbumArtDownloaderTask extends AsyncTask<String, Void, Integer>
    {
        private Context context;
        private GoogleImagesApiHelper mGoogleImagesApiHelper;
        private ProgressDialog loadingDialog;
        
        public GisAlbumArtDownloaderTask(Context context)
        {
            this.context = context;
            this.mGoogleImagesApiHelper = new GoogleImagesApiHelper(context,
            		Networks.getIpAddress(context));
        }

        @Override
        protected Integer doInBackground(String... params)
        {
            try
            {
            	String imageSize = getPreferences().
            			getString(Constants.SharedPrefsKey.GIS_ART_SIZE, Constants.AppConfig.DEFAULT_SAVED_GIS_ART_SIZE);
            	// The query is artist, a space, album, then " album art"; for example "A B album
            	// art", asking for at most three URLs.
            	ArrayList<String> urls = mGoogleImagesApiHelper.
            			getUrls(params[0] + " " + params[1] + " album art", imageSize, 3);
            	// Moves the dialog from searching to downloading once the URL list is back.
            	publishProgress();
            	if(urls.size() > 0)
                {
            	    // Try the next result if a download fails, up to two attempts
            	    int i = 0;
            	    while(true)
            	    {
            	        try
                        {                 
                            // The target file is taken from the first album id; each attempt
                            // writes to this same file.
                            mSavedAlbumArtFile =
                                    mMediaStoreHelper.getAlbumArtFile(mSelectedAlbumId[0]);
                            Files.download(urls.get(i), mSavedAlbumArtFile);
                            return Constants.ResultCode.OK;
                        }
                        catch(IOException e)
                        {
                            // After a failure i moves to the next URL. For example, with a limit
                            // of 2 and three URLs, URLs 0 and 1 are tried, and the second
                            // IOException reaches the outer catch and returns FAILED.
                            if(++i >= Constants.AppConfig.ALBUM_ART_DOWNLOAD_MAX_RETRY || i >= urls.size())
                                throw e;
                        }
            	    }
                }
            	else
                	return Constants.ResultCode.FAILED; 
            }
            catch(JSONException | IOException e)
            {
            	e.printStackTrace();
            	return Constants.ResultCode.FAILED; 
            }
        }
    	
        /**
         * The dialog is dismissed on both results; only OK goes on to the cropper with the
         * downloaded file.
         */
        @Override
        protected void onPostExecute(Integer result) 
        {
            switch (result) {
            case Constants.ResultCode.OK:
            	loadingDialog.dismiss();
            	handleImageSearch();
            	break;
            case Constants.ResultCode.FAILED:
            	loadingDialog.dismiss();
            	Toast.makeText(context, R.string.notice_error_artSearch, Toast.LENGTH_SHORT).show();
            	break;
            }
        }
        
        /**
         * Shows an indeterminate dialog before the worker starts, so the progress update and the
         * result can use it.
         */
        @Override
        protected void onPreExecute() 
        {      
        	loadingDialog = new ProgressDialog(context);
        	loadingDialog.setMessage(getResources().getString(R.string.notice_searchingImage));
        	loadingDialog.setIndeterminate(true);
        	loadingDialog.show();
        }
        
        @Override
		protected void onProgressUpdate(Void... values) 
		{
			super.onProgressUpdate(values);
			loadingDialog.setMessage(getResources().getString(R.string.notice_downloadingImage));
		}
    }
    
    /**
     * Gets the album's art URLs from the LastFmApiHelper and downloads the one that matches the
     * size preference. The dialog and result handling are the same as in the image search task.
     */
    private class LfmAlbumArtDownloaderTask extends AsyncTask<String, Void, Integer>
    {
        private Context context;
        private LastFmApiHelper lastFmApiHelper;
        private ProgressDialog loadingDialog;
        
        public LfmAlbumArtDownloaderTask(Context context)
        {
            this.context = context;
            this.lastFmApiHelper = new LastFmApiHelper(context, Constants.LASTFM_APIKEY);
        }

        @Override
        protected Integer doInBackground(String... params)
        {
            try
            {
                // The size preference is stored as a string and parsed here as an index into the
                // returned URL list.
                int imageSizeIndex = Integer.parseInt(getPreferences().getString(Constants.SharedPrefsKey.LFM_ART_SIZE,
                        Constants.AppConfig.DEFAULT_SAVED_LFM_ART_SIZE_INDEX));
                
                ArrayList<String> urls = lastFmApiHelper.getAlbumArtUrls(params[0], params[1], true);
                if(urls.size() > 0)
                {
                    mSavedAlbumArtFile = mMediaStoreHelper.getAlbumArtFile(mSelectedAlbumId[0]);
                    // An index past the end falls back to the last URL; for example index 3 with
                    // two URLs picks urls.get(1).
                    String url = imageSizeIndex <= urls.size() - 1 ? urls.get(imageSizeIndex) :
                                                                     urls.get(urls.size() - 1);
                    publishProgress();
                    Files.download(url, mSavedAlbumArtFile);
                    return Constants.ResultCode.OK;
                }
                else
                    return Constants.ResultCode.FAILED;
            }
            catch(JSONException | IOException e)
            {
                e.printStackTrace();
                return Constants.ResultCode.FAILED;
            }
        }
        
        @Override
        protected void onPostExecute(Integer result)
        {
            switch (result) {
            case Constants.ResultCode.OK:
                loadingDialog.dismiss();
                handleImageSearch();
                break;
            case Constants.ResultCode.FAILED:
                loadingDialog.dismiss();
                Toast.makeText(context, R.string.notice_error_artSearch, Toast.LENGTH_SHORT).show();
                break;
            }
        }
        
        @Override
        protected void onPreExecute()
        {
            loadingDialog = new ProgressDialog(context);
            loadingDialog.setMessage(getResources().getString(R.string.notice_searchingImage));
            loadingDialog.setIndeterminate(true);
            loadingDialog.show();
        }
        
        @Override
        protected void onProgressUpdate(Void... values)
        {
            super.onProgressUpdate(values);
            loadingDialog.setMessage(getResources().getString(R.string.notice_downloadingImage));
        }
    }
    
    /**
     * Only RESULT_OK is handled: a picked image goes to the copy-and-crop step, and a finished
     * crop is shown. A cancelled pick or crop leaves the art as it was.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if(resultCode == RESULT_OK)
		{
            switch (requestCode)
            {
            case Constants.RequestCode.IMAGE_PICK:
                handleImagePick(data.getData());
                break;
            case Crop.REQUEST_CROP:
                handleImageCrop();
                break;
            }
            super.onActivityResult(requestCode, resultCode, data);
		}
	}

    /**
     * The transition setup comes before super.onCreate, because window features have to be
     * requested before content is added. The helpers are built before handleIntent because it uses
     * all three.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            setupActivityTransition();
        super.onCreate(savedInstanceState);
        setupSystemBars();
        setupViews();
        mPlaybackHelper = new MusicPlaybackHelper(this);
        mMediaStoreHelper = new MediaStoreHelper(this);
        mTagHelper = new MusicTagHelper(this);
        handleIntent(getIntent());
    }
    
    /**
     * Leaving the activity stops any playing preview; the null check covers a pause before
     * onCreate has built the helper.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        if (mPlaybackHelper != null)
            stopMusicPreview();
    }
	
	/**
	 * The floating button saves, and a tap on the art opens the art source sheet.
	 */
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.fab_promotedActionButton:
			commitAndFinish();
			break;
		case R.id.iv_albumArtImage:
			showImagePickOptionsDialog();
			break;
		}
	}
	
    /**
     * Keeps the preview item so togglePreviewButton can change its title and icon later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.action_tag_editor, menu);
        mBtnPreview = menu.findItem(R.id.action_preview);
        return true;
    }
    
    /**
     * Up navigation returns true at once; every other item, whether handled here or not, is passed
     * on to the superclass, and its result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	boolean result = true;
    	
        switch (item.getItemId())
        {
            case android.R.id.home:
            	NavUtils.navigateUpFromSameTask(this);
            	return result;
            // The preview always plays the first loaded file, whatever number of files is open.
            case R.id.action_preview:
                if(!mPlaybackHelper.isPlaying())
                {
                    startMusicPreview(mTagHelper.getFirstMusic().getFile().getAbsolutePath());
                    togglePreviewButton(true);
                }
                else
                {
                    stopMusicPreview();
                    togglePreviewButton(false);
                }
                break;
            case R.id.action_viewDetails:
            	if(!mMultipleFiles)
            		showFileDetailsNotice();
            	else
            	    Toast.makeText(this, getString(R.string.notice_error_multiFileDetails),
            	    		Toast.LENGTH_LONG).show();
            	break;
            default:
            	break;
        }
        result = super.onOptionsItemSelected(item);
        return result;
    }
	
	/**
	 * Keeps the header and save button in place as the form scrolls and scales the header
	 * background when the art scrolls out of view. For example, with a 56 px action bar the hide
	 * threshold is 56 - 14 = 42 px. Art is marked shown while the anchor is less than 56 px below
	 * the scroll top, and the header is pinned once that distance drops below 42.
	 */
	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		int actionBarHeight = getSupportActionBar().getHeight();
        int hideThreshold   = actionBarHeight - (actionBarHeight / 4);
		int anchorDistance = mVAnchor.getTop() - mSvRoot.getScrollY();
		// With a 40 px top clearance this gives 60 px, so a 100 px header scales to (100 + 60 + 1)
		// / 100 = 1.61.
		int extraSpacePixels = (int) (mHeaderTopClearance * 1.5f);
		
		boolean displayAlbumArt  = (anchorDistance < getSupportActionBar().getHeight());
		boolean hideAlbumArt     = anchorDistance < hideThreshold;
		float desiredHeaderScale = displayAlbumArt ? 
        		                   (mHeaderHeightPixels + extraSpacePixels + 1) * 1.0f /
        		                   mHeaderHeightPixels : 1.0f;
        int dy;

        // offsetTopAndBottom moves by a delta, so dy is the gap from the header's current top to
        // its target. Once pinned, the target is scrollY + hideThreshold; before that, the
        // header's top follows the anchor's top.
        if (hideAlbumArt)
            dy = mSvRoot.getScrollY() - mRlHeaderLayout.getTop() + hideThreshold;
        else
            dy = mVAnchor.getTop() - mRlHeaderLayout.getTop();

        // The pivot sits at the bottom edge, so scaling grows the background upward.
        mVHeaderBackground.setPivotY(mHeaderHeightPixels);
        if (mIsAlbumArtDisplayed != displayAlbumArt)
        {
			mVHeaderBackground.animate().
                    scaleY(desiredHeaderScale).
                    setInterpolator(new DecelerateInterpolator(2)).
                    setDuration(300).
                    start();
            toggleTextProtection(displayAlbumArt);
        }

        mIsAlbumArtDisplayed = displayAlbumArt;
        mRlHeaderLayout.offsetTopAndBottom(dy);
        mBtnPromotedAction.offsetTopAndBottom(dy);
        // The art moves down by 40% of the scroll, so it scrolls up at 60% of the content's speed;
        // a 100 px scroll shifts it by 40 px.
        mIvAlbumArt.setTranslationY(mSvRoot.getScrollY() * 0.4f);
	}
	
	/**
	 * Sizes are recomputed each time focus changes, since the header has a measured height by
	 * then.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		computeHeaderBackground();
	}
}
