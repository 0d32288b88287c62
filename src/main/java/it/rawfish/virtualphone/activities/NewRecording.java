/*
 * Records up to 30 seconds of microphone audio into a cache temp file, lets the user play it back,
 * and returns the file's Uri to the caller on confirm. The record and play buttons toggle a
 * MediaRecorder or MediaPlayer held in fields, and each button is ignored while the other one is
 * active. update() redraws both icons from the mIsRecording and mIsPlaying flags. While recording,
 * a Handler runnable ticks every 200 ms to refresh the elapsed time and stops the recording at the
 * limit. The start and stop uptime stamps decide the result: confirm returns RESULT_OK only when
 * the stop stamp is later than the start stamp.
 */
package it.rawfish.virtualphone.activities;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import it.rawfish.virtualphone.R;
import it.rawfish.virtualphone.logging.Log;

import java.io.File;
import java.io.IOException;

public class NewRecording extends AppCompatActivity implements View.OnClickListener, MediaPlayer.OnCompletionListener {

    public static final String TAG = NewRecording.class.getSimpleName();

    /**
     * Limit in whole seconds, compared against the elapsed seconds computed in
     * updateRecordingTime.
     */
    public static final int MAX_RECORDING_TIME = 30;

    private String mFileName = null;

    private MediaPlayer mPlayer = null;
    private MediaRecorder mRecorder = null;

    private Handler mHandler = new Handler();

    /**
     * Both stamps start at 0, so before any recording the confirm check sees equal values and
     * cancels.
     */
    private long mStopRecordingTime;
    private long mStartRecordingTime;
    private boolean mIsPlaying;
    private boolean mIsRecording;
    private TextView mTextRecordingTime;

    /**
     * Each tick moves the stop stamp to now, so the displayed time and the confirm check follow
     * the running recording. The runnable re-posts itself until the limit is reached, and
     * stopRecording removes any pending post. update() runs last so the record icon switches back
     * after an automatic stop.
     */
    private Runnable mUpdateUiOnRecording = new Runnable() {
        @Override
        public void run() {
            mStopRecordingTime = SystemClock.uptimeMillis();
            if (updateRecordingTime()) {
                // time limit, stop recording
                stopRecording();
            } else {
                mHandler.postDelayed(mUpdateUiOnRecording, 200);
            }
            update();
        }
    };

    private ImageView mImagePlay;
    private ImageView mImageDelete;
    private ImageView mImageRecording;

    public NewRecording() {
    }

    /**
     * The caller receives the recording Uri in onActivityResult under requestCode, or
     * RESULT_CANCELED.
     */
    public static void startActivityForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, NewRecording.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_recording);
        mImagePlay = (ImageView) findViewById(R.id.button_play);
        mImageDelete = (ImageView) findViewById(R.id.button_delete);
        mImageRecording = (ImageView) findViewById(R.id.button_record);
        mTextRecordingTime = (TextView) findViewById(R.id.text_recording_time);
        mTextRecordingTime.setText("00:00");
        findViewById(R.id.button_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: a start stamp of 1000 and a stop stamp of 8000 return the file, while a
                // failed stop makes both equal and cancels.
                if (mStopRecordingTime > mStartRecordingTime) {
                    Intent intent = new Intent();
                    intent.setData(Uri.fromFile(new File(mFileName)));
                    setResult(Activity.RESULT_OK, intent);
                } else {
                    setResult(Activity.RESULT_CANCELED);
                }
                finish();
            }
        });
        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
        try {
            // One temp file serves the whole screen and each new recording writes over it, so
            // playback and the result use the latest take.
            mFileName = File.createTempFile("recording", ".3gp", getCacheDir()).getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mImagePlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsRecording) {
                    return;
                }
                if (mIsPlaying) {
                    stopPlaying();
                } else {
                    startPlaying();
                }
                update();
            }
        });
        mImageRecording.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsPlaying) {
                    return;
                }
                if (mIsRecording) {
                    stopRecording();
                } else {
                    startRecording();
                }
                update();
            }
        });
        mImageDelete.setOnClickListener(this);
        update();
    }

    @Override
    public void onPause() {
        // Stopping both on pause releases the microphone and the player whenever the screen leaves
        // the foreground, including right after confirm or cancel.
        super.onPause();
        stopPlaying();
        stopRecording();
    }

    private void update() {
        mImagePlay.setImageResource((mIsPlaying ? R.drawable.button_pause : R.drawable.button_play));
        mImageRecording.setImageResource(mIsRecording ? R.drawable.button_stop : R.drawable.button_rec);
    }

    private boolean updateRecordingTime() {
        // Integer division drops the milliseconds: 12,700 ms elapsed gives 12 and shows "00:12".
        // The method reports the limit once 30 whole seconds have passed.
        long diff = (mStopRecordingTime - mStartRecordingTime) / 1000;
        mTextRecordingTime.setText(String.format("%02d:%02d", diff / 60, diff % 60));
        if (diff >= MAX_RECORDING_TIME) {
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        update();
    }

    private void startRecording() {
        mRecorder = new MediaRecorder();
        // MediaRecorder needs the source set before the output format and the encoder after the
        // format, all before prepare().
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setOutputFile(mFileName);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        try {
            mRecorder.prepare();
            mRecorder.start();
            mIsRecording = true;
            // The start stamp and flag are set only after start() succeeds. On failure the flag
            // stays false and the recorder is released and cleared.
            mStartRecordingTime = SystemClock.uptimeMillis();
            mHandler.postDelayed(mUpdateUiOnRecording, 200);
        } catch (IOException e) {
            Log.e(TAG, "prepare() failed");
            mRecorder.release();
            mRecorder = null;
        }
    }

    private void stopRecording() {
        mHandler.removeCallbacks(mUpdateUiOnRecording);
        // Only a running recorder gives a stop time, so leaving the screen unrecorded keeps the
        // result cancelled.
        if (mRecorder != null) {
            mStopRecordingTime = SystemClock.uptimeMillis();
            try {
                mRecorder.stop();
            } catch (RuntimeException e) {
                // stopped before any audio came: the file holds no recording
                mStopRecordingTime = mStartRecordingTime;
            }
            mRecorder.release();
        }
        mRecorder = null;
        mIsRecording = false;
    }

    private void startPlaying() {
        mPlayer = new MediaPlayer();
        try {
            // prepare() is synchronous, so start() runs only once the file is ready. A failure
            // goes through stopPlaying, which releases the player and clears the flag.
            mPlayer.setDataSource(mFileName);
            mPlayer.setOnCompletionListener(this);
            mPlayer.prepare();
            mPlayer.start();
            mIsPlaying = true;
        } catch (IOException e) {
            Log.e(TAG, "prepare() failed");
            stopPlaying();
        }
    }

    private void stopPlaying() {
        if (mPlayer != null) {
            // The null check lets onPause, completion and the play button all call this whether or
            // not a player exists.
            mPlayer.release();
        }
        mPlayer = null;
        mIsPlaying = false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mIsPlaying = false;
        stopPlaying();
        update();
    }
}
