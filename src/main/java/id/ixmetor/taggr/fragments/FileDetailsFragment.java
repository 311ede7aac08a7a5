/*
 * Shows a dialog with an audio file's name, format, duration, bitrate and sample rate, read from
 * its jaudiotagger header. The file is given directly, and its absolute path is also stored in the
 * arguments. When the system re-creates the dialog through the empty constructor, onCreateView
 * reloads the file from that path with MusicTagHelper. setupViews must bind the TextViews before
 * populateTextFields writes to them.
 */
package id.ixmetor.taggr.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import id.ixmetor.taggr.R;
import id.ixmetor.taggr.helpers.MusicTagHelper;
import id.ixmetor.taggr.utils.Musics;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioHeader;

@SuppressLint("ValidFragment")
public class FileDetailsFragment extends DialogFragment {
    /**
     * Key for the path argument. It lasts across re-creation because the arguments are saved with
     * the fragment.
     */
    private static final String ARG_PATH = "id.ixmetor.taggr.args.path";

    /**
     * Null after the system re-creates the dialog, until onCreateView reloads it from the stored
     * path.
     */
    private AudioFile mSelectedAudioFile;
    private TextView mTvFilename;
    private TextView mTvFileFormat;
    private TextView mTvTrackLength;
    private TextView mTvBitrate;
    private TextView mTvSamplingRate;

    /**
     * The system re-creates the fragment through this one, after a rotation or a restore. The file
     * is then read again from the path in the arguments.
     */
    public FileDetailsFragment() {
    }

    @SuppressLint("ValidFragment")
    public FileDetailsFragment(AudioFile selectedAudioFile) {
        mSelectedAudioFile = selectedAudioFile;
        Bundle arguments = new Bundle();
        // Storing the path rather than the object lets a re-created instance rebuild the file.
        arguments.putString(ARG_PATH, selectedAudioFile.getFile().getAbsolutePath());
        setArguments(arguments);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentFileDetails = inflater.inflate(R.layout.fragment_file_details, container, false);
        // Only the re-created case reaches this branch. It uses the first music file
        // MusicTagHelper reads from the saved path.
        if (mSelectedAudioFile == null)
            mSelectedAudioFile = new MusicTagHelper(getActivity(), getArguments().getString(ARG_PATH)).getFirstMusic();

        setupViews(fragmentFileDetails);
        // Must run after setupViews, because it writes to the TextViews bound there.
        populateTextFields();

        return fragmentFileDetails;
    }

    public void populateTextFields() {
        AudioHeader audioHeader = mSelectedAudioFile.getAudioHeader();
        mTvFilename.setText(mSelectedAudioFile.getFile().getName());
        mTvFileFormat.setText(audioHeader.getFormat());
        // The header gives the length as a number, which Musics turns into display text.
        mTvTrackLength.setText(Musics.parseTrackMinuteLength(audioHeader.getTrackLength()));
        // The units are added as literal text after the header's numbers.
        mTvBitrate.setText(audioHeader.getBitRate() + " kb/s");
        mTvSamplingRate.setText(audioHeader.getSampleRate() + " Hz");
    }

    private void setupViews(View fragmentFileDetails) {
        // The title is set on getDialog(), so this fragment expects to be shown as a dialog and
        // not embedded.
        getDialog().setTitle(R.string.label_fileDetails);
        mTvFilename = (TextView) fragmentFileDetails.findViewById(R.id.tv_fileName);
        mTvFileFormat = (TextView) fragmentFileDetails.findViewById(R.id.tv_fileFormat);
        mTvTrackLength = (TextView) fragmentFileDetails.findViewById(R.id.tv_fileDuration);
        mTvBitrate = (TextView) fragmentFileDetails.findViewById(R.id.tv_fileBitrate);
        mTvSamplingRate = (TextView) fragmentFileDetails.findViewById(R.id.tv_fileSamplerate);
    }
}
