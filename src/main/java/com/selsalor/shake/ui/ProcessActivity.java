/*
 * Test screen for the native video pipeline, with three buttons. One processes two fixed clips
 * into result.mp4, one muxes audio into video_audio.mp4, and one opens the camera at the
 * first-video step; the first two play their output. The static initialiser loads the native
 * libraries behind naSetVideoSize and naProcess. It runs the first time the class is used,
 * including MainActivity's call to naProcess. Playback goes through a single MediaPlayer field
 * that is released before being replaced.
 */
package com.selsalor.shake.ui;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.VideoView;

import com.selsalor.shake.R;
import com.selsalor.shake.common.Build;
import com.selsalor.shake.common.TestMuxer;

import java.io.IOException;

public class ProcessActivity extends Activity {
    public static final String TAG = "ProcessActivity";

    /**
     * Codes returned by naProcess; MainActivity treats only ERROR_NO_ERROR as success and any
     * other value as failure.
     */
    public static final int ERROR_NO_ERROR = 0;
    public static final int ERROR_ALOC_CONTEXT = 1;
    public static final int ERROR_OPEN_FILE = 2;
    public static final int ERROR_CLOSE_FILE = 3;
    public static final int ERROR_OPEN_FILE1 = 0x101;
    public static final int ERROR_OPEN_FILE2 = 0x102;
    public static final int ERROR_CLOSE_FILE1 = 0x201;
    public static final int ERROR_CLOSE_FILE2 = 0x202;
    public static final int ERROR_WRITE_FILE = 0x301;

    /**
     * These names are joined to outputDir with plain concatenation, so outputDir must already end
     * with a path separator.
     */
    public static final String videoFileName = "result.mp4";
    public static final String finalVideoFileName = "video_audio.mp4";
    public static final String audioFileName = "audio_30.m4a";

    static public native int naSetVideoSize(int width, int height);

    static public native int naProcess(String file1, int duration1,
            String file2, int duration2, String fileOut, float timeLimit);

    private MediaPlayer mMediaPlayer;
    static {
        // ffmpeg is loaded before mux-lib.
        System.loadLibrary("ffmpeg");
        System.loadLibrary("mux-lib");
    }
    private VideoView mVideoView;
    public static String outputDir = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
                LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_process);
        // Copied from BaseActivity each time the activity is created; null until then.
        outputDir = BaseActivity.outputDir;
        
        Button buttonProcess = (Button) findViewById(R.id.button_process);
        mVideoView = (VideoView) findViewById(R.id.video);

        buttonProcess.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The native return code is ignored here, so playback is attempted whether or not
                // processing succeeded.
                naProcess("/sdcard/test/test1.3gp", BaseActivity.VIDEO_DURATION_1,
                        "/sdcard/test/test2.3gp", BaseActivity.VIDEO_DURATION_2,
                        outputDir + videoFileName, 0.91f);
                startPlayback(outputDir + videoFileName);
            }
        });

        Button buttonAddAudio = (Button) findViewById(R.id.button_add_audio);

        buttonAddAudio.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A muxing failure is only printed; playback of the expected output file is
                    // still attempted.
                    TestMuxer.addAudioTrack(outputDir, outputDir + videoFileName,
                            outputDir + audioFileName, finalVideoFileName);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                startPlayback(outputDir + finalVideoFileName);
            }
        });
        
        Button buttonCamera = (Button) findViewById(R.id.button_camera);
        buttonCamera.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // KEY_STEP tells the camera screen which recording step to start at.
                startActivity(new Intent(ProcessActivity.this, CameraActivity.class)
                        .putExtra(BaseActivity.KEY_STEP, BaseActivity.STEP_FIRST_VIDEO));
            }
        });
    }

    public void startPlayback(String fileName) {
        Build.Log.i(TAG, "startPlayback()");
        // Any previous player is released first, so only one is held at a time.
        if (mMediaPlayer != null)
            mMediaPlayer.release();
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setDisplay(mVideoView.getHolder());
        // Failures from setDataSource and prepare are only printed, and execution continues to
        // start.
        try {
            mMediaPlayer.setDataSource(fileName);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            mMediaPlayer.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mMediaPlayer.start();
        mMediaPlayer
                .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // On completion the player detaches from the surface and releases itself.
                        mp.setDisplay(null);
                        mp.release();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player on destroy so its native resources are freed with the activity.
        if (mMediaPlayer != null)
            mMediaPlayer.release();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so the options menu stays empty.
        return true;
    }

}
