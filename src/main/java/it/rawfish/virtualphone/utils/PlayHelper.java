/*
 * Plays one audio source at a time with MediaPlayer and mirrors its state on a play/pause button,
 * an optional save button and a progress bar. startPlaying hides the buttons and shows the spinner
 * while the player prepares asynchronously; onPrepared starts playback and restores the buttons.
 * Completion, errors and stopPlaying release the player and return the UI to idle.
 */
package it.rawfish.virtualphone.utils;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import it.rawfish.virtualphone.R;
import it.rawfish.virtualphone.logging.Log;

import java.io.IOException;

public class PlayHelper implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    private final static String TAG = PlayHelper.class.getSimpleName();

    private MediaPlayer mPlayer = null;

    private ImageView mButtonPlay;
    private ImageView mButtonSave;

    private ProgressBar mProgressBar;

    /**
     * True only from onPrepared until the next stop; update() picks the pause or play icon from
     * it.
     */
    private boolean mIsPlaying;

    public PlayHelper(ImageView buttonPlay, ImageView saveButton, ProgressBar progressBar){
        this.mButtonPlay = buttonPlay;
        this.mButtonSave = saveButton;
        this.mProgressBar = progressBar;
    }

    public boolean isPlaying(){
        return mIsPlaying;
    }

    public void startPlaying(String fileName) {
        Log.d(TAG, "startPlaying "+fileName);
        // Overwrites mPlayer, so a player from an earlier call must be stopped first while it can
        // still be released.
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(fileName);
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnErrorListener(this);
            mButtonPlay.setVisibility(View.INVISIBLE);
            if(mButtonSave!=null) mButtonSave.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
            // Returns at once; onPrepared or onError runs later, and the spinner stays visible
            // until then.
            mPlayer.prepareAsync();
        } catch (IOException e) {
            stopPlaying();
        }
    }

    /**
     * Also works with no active player: release is skipped, and the UI still returns to idle with
     * the play icon.
     */
    public void stopPlaying() {
        if(mPlayer!=null) mPlayer.release();
        mPlayer = null;
        mIsPlaying = false;
        update();
        mButtonPlay.setVisibility(View.VISIBLE);
        if(mButtonSave!=null) mButtonSave.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        mIsPlaying = false;
        stopPlaying();
        update();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mPlayer.start();
        mIsPlaying = true;
        mButtonPlay.setVisibility(View.VISIBLE);
        if(mButtonSave!=null) mButtonSave.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.INVISIBLE);
        update();
    }

    public void update(){
        mButtonPlay.setImageResource(mIsPlaying ? R.drawable.button_pause : R.drawable.button_play);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Resets before stopPlaying releases it; returning true marks the error handled, so
        // MediaPlayer does not also call onCompletion.
        mediaPlayer.reset();
        stopPlaying();
        return true;
    }


}
