/*
 * Runs a four-step flow in which the user records two clips, combines them into one movie with a
 * soundtrack, then watches the result. updateState picks the current step from which of the three
 * file paths are set. updateGUIStep, run on every resume, sets the titles, buttons and video
 * previews for that step. The create button starts MakeHarlemShake, which works on a background
 * thread: it either runs the native processor with slow motion or appends the two clips, then
 * muxes in audio. The slow-motion checkbox state is kept in this activity's private preferences.
 */
package com.selsalor.shake.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import com.selsalor.shake.R;
import com.selsalor.shake.common.AppRater;
import com.selsalor.shake.common.Build;
import com.selsalor.shake.common.DavidAppend;
import com.selsalor.shake.common.GenericCallback;
import com.selsalor.shake.common.TestMuxer;
import com.selsalor.shake.ui.view.CustomVideoView;
import com.flurry.android.FlurryAgent;

import java.io.IOException;

public class MainActivity extends BaseActivity {

	private static final String TAG = "MainActivity";

	private TextView mTitle;
	private TextView mDescription;
	private Button mButtonFirst;
	private Button mButtonSecond;

	private CustomVideoView mVideo1;
	private CustomVideoView mVideo2;

	private Button mCreateButton;

	private CustomVideoView mVideoFinal;
	private Button mSettingsButton;
	private CheckBox mSlowMotionEnabledCheckBox;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Window features must be requested before any content is added, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
				LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		// Only mStep is set here, from the file paths, so it is safe before the views exist;
		// onResume later applies it to the widgets.
		updateState();
		setContentView(R.layout.preview);
		mTitle = (TextView) findViewById(R.id.title_text);
		mDescription = (TextView) findViewById(R.id.description_text);
		mButtonFirst = (Button) findViewById(R.id.button_first);
		mButtonSecond = (Button) findViewById(R.id.button_second);

		mVideo1 = (CustomVideoView) findViewById(R.id.video1);
		mVideo2 = (CustomVideoView) findViewById(R.id.video2);
		mCreateButton = (Button) findViewById(R.id.create);
		mCreateButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The checkbox is read at click time, so the task uses its current state rather
				// than the value at creation.
				doCreateHarlemShake(mSlowMotionEnabledCheckBox.isChecked());
				FlurryAgent.logEvent("EVENT_CREATE_FINAL_MOVIE");
			}
		});
		mVideoFinal = (CustomVideoView) findViewById(R.id.video_final);

		mSettingsButton = (Button) findViewById(R.id.button_settings);
		mSettingsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				showDialogWrapper(DIALOG_FINISHED);
			}
		});

		mSlowMotionEnabledCheckBox = (CheckBox) findViewById(R.id.enable_slow_motion);
		// The listener is attached before the stored value is restored below; when that value is
		// true, setChecked fires it and writes true back unchanged.
		mSlowMotionEnabledCheckBox
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(final CompoundButton buttonView,
							final boolean isChecked) {
						final SharedPreferences.Editor spe = getPreferences(
								Context.MODE_PRIVATE).edit();
						spe.putBoolean("slow_motion_enabled", isChecked);
						// commit writes synchronously, so the value is on disk before the handler
						// returns.
						spe.commit();
					}
				});

		// A missing key defaults to true, so slow motion is on until the user unchecks it.
		final boolean enabled = getPreferences(Context.MODE_PRIVATE).getBoolean(
				"slow_motion_enabled", true);
		mSlowMotionEnabledCheckBox.setChecked(enabled);
	}

	/**
	 * An AsyncTask instance can be executed only once, so each click builds a new one; the two
	 * paths arrive as params[0] and params[1].
	 */
	protected void doCreateHarlemShake(final boolean slowMotion) {
		final MakeHarlemShake mhs = new MakeHarlemShake(slowMotion);
		mhs.execute(mFile1, mFile2);
	}

	/**
	 * Decision table: only file1 gives FIRST_VIDEO; file1 and file2 without a final file give
	 * SECOND_VIDEO; all three give FINISHED; anything else, including only file2 or only a final
	 * file, falls back to WELCOME.
	 */
	private void updateState() {
		if ((mFile1 != null) && (mFile2 == null)) {
			mStep = STEP_FIRST_VIDEO;
		} else if (((mFile2 != null) && (mFile1 != null))
				&& (mFileFinal == null)) {
			mStep = STEP_SECOND_VIDEO;
		} else if ((mFile1 != null) && (mFile2 != null) && (mFileFinal != null)) {
			mStep = STEP_FINISHED;
		} else {
			mStep = STEP_WELCOME;
		}
	}

	/**
	 * Each branch rewires the listeners it uses, so calling this repeatedly is harmless; an
	 * unknown step throws rather than leaving the screen half set.
	 */
	private void updateGUIStep() {
		switch (mStep) {
		case STEP_WELCOME:
			// State 0: make record FIRST
			mTitle.setText(getString(R.string.title_1));
			mDescription.setText(getString(R.string.description_1));
			mButtonFirst.setEnabled(true);
			mButtonFirst.setOnClickListener(recordFirstListener);
			mButtonSecond.setOnClickListener(null);
			mButtonSecond.setEnabled(false);
			mButtonSecond.setVisibility(View.INVISIBLE);
			mVideo1.setEnabled(false);
			mVideo1.setImageOverlay(R.drawable.dancing_1);
			mVideo1.setVisibility(View.VISIBLE);
			mVideo2.setEnabled(false);
			mVideo2.setImageOverlay(R.drawable.dancing_2);
			mVideo2.setVisibility(View.VISIBLE);
			mCreateButton.setVisibility(View.INVISIBLE);

			mTitle.setVisibility(View.VISIBLE);

			// Besides hiding the player, this clears mSavedFile and runs the rating check, so
			// every non-final step does both.
			hideFinalVideo();
			break;
		case STEP_FIRST_VIDEO:
			// State 1: make record SECOND
			mTitle.setText(getString(R.string.title_2));
			mDescription.setText(getString(R.string.description_2));
			mButtonFirst.setEnabled(true);
			mButtonFirst.setOnClickListener(recordFirstListener);
			mButtonSecond.setEnabled(true);
			mButtonSecond.setOnClickListener(recordSecondListener);
			mVideo1.setEnabled(true);
			mVideo1.setPath(mFile1);
			mVideo1.setVisibility(View.VISIBLE);
			mVideo2.setEnabled(false);
			mVideo2.setImageOverlay(R.drawable.dancing_2);
			mVideo2.setVisibility(View.VISIBLE);
			mCreateButton.setVisibility(View.INVISIBLE);

			mTitle.setVisibility(View.VISIBLE);

			hideFinalVideo();
			break;
		case STEP_SECOND_VIDEO:
			// State 2: Create Harlem shake MOVIE
			mTitle.setText(getString(R.string.title_3));
			mDescription.setText(getString(R.string.description_3));
			mButtonFirst.setEnabled(true);
			mButtonFirst.setOnClickListener(recordFirstListener);
			mButtonSecond.setEnabled(true);
			mButtonSecond.setOnClickListener(recordSecondListener);
			mVideo1.setPath(mFile1);
			mVideo1.setEnabled(true);
			mVideo1.setVisibility(View.VISIBLE);
			mVideo2.setPath(mFile2);
			mVideo2.setEnabled(true);
			mVideo2.setVisibility(View.VISIBLE);
			mCreateButton.setVisibility(View.VISIBLE);

			// At this step the title and description are hidden, leaving the two previews, the
			// create button and the checkbox.
			mTitle.setVisibility(View.INVISIBLE);

			mDescription.setText(getString(R.string.description_3));
			mDescription.setVisibility(View.INVISIBLE);

			mSlowMotionEnabledCheckBox.setVisibility(View.VISIBLE);

			hideFinalVideo();
			break;
		case STEP_FINISHED:
			// State 3: Harlem shake finished
			showFinalVideo(mFileFinal);
			break;
		default:
			throw new RuntimeException("updateGUIStep BAD step " + mStep);
		}
	}

	@Override
	protected void onDestroy() {
		Build.Log.i(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		Build.Log.i(TAG, "onPause");
		super.onPause();
		// Each player is stopped only if playing, so idle players are left alone.
		if (mVideo1.isPlaying()) {
			mVideo1.stopPlaybackDelayed();
		}
		if (mVideo2.isPlaying()) {
			mVideo2.stopPlaybackDelayed();
		}
		if (mVideoFinal.isPlaying()) {
			mVideoFinal.stopPlaybackDelayed();
		}

	}

	@Override
	protected void onRestart() {
		Build.Log.i(TAG, "onRestart");
		super.onRestart();
	}

	@Override
	protected void onResume() {
		Build.Log.i(TAG, "onResume");
		super.onResume();
		// Runs on every resume, so coming back from another screen redraws the UI from mStep.
		updateGUIStep();
	}

	@Override
	protected void onStart() {
		Build.Log.i(TAG, "onStart");
		super.onStart();
	}

	@Override
	protected void onStop() {
		Build.Log.i(TAG, "onStop");
		super.onStop();
	}

	public void showFinalVideo(final String fileName) {
		// The path is set before the view becomes visible, so it is never shown without a source.
		mVideoFinal.setPath(fileName);

		mVideoFinal.setVisibility(View.VISIBLE);

		// A new callback is registered on every call. When the video ends, the finished menu is
		// shown and the rating check runs.
		mVideoFinal.registerOnVideoFinishedCallback(new GenericCallback() {
			@Override
			public void callback() {
				showDialogWrapper(DIALOG_FINISHED);
				AppRater.app_launched(MainActivity.this);
			}
		});
	}

	public void hideFinalVideo() {
		if (mVideoFinal.isPlaying()) {
			mVideoFinal.stopPlayback();
		}
		mVideoFinal.setVisibility(View.INVISIBLE);
		mSavedFile = null;

		// This rating check runs on every call, which includes every WELCOME, FIRST_VIDEO and
		// SECOND_VIDEO redraw.
		AppRater.app_launched(MainActivity.this);
	}

	/**
	 * Field initialisers run at construction, before onCreate, so both listeners exist when
	 * updateGUIStep attaches them.
	 */
	View.OnClickListener recordFirstListener = new OnClickListener() {
		@Override
		public void onClick(final View v) {
			startFirstRecord(MainActivity.this);
			FlurryAgent.logEvent("EVENT_RECORD_FIRST_MOVIE");
		}
	};

	View.OnClickListener recordSecondListener = new OnClickListener() {
		@Override
		public void onClick(final View v) {
			startSecondRecord(MainActivity.this);
			FlurryAgent.logEvent("EVENT_RECORD_SECOND_MOVIE");
		}
	};

	@Override
	public void onBackPressed() {
		// On the finished screen, Back opens the finished menu instead of leaving the activity.
		if (mStep == STEP_FINISHED) {
			if (mVideoFinal.isPlaying()) {
				// Playback is stopped before the menu opens so the video does not keep running
				// behind it.
				mVideoFinal.stopPlaybackDelayed();
			}
			showDialogWrapper(DIALOG_FINISHED);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * onPreExecute shows the progress dialog on the UI thread, doInBackground builds the movie on
	 * a worker thread, onProgressUpdate swaps the dialog text, and onPostExecute hides it and
	 * handles the path or null.
	 */
	public class MakeHarlemShake extends AsyncTask<String, String, String> {
		public boolean mUseSlowMotion = true;

		public MakeHarlemShake(final boolean slowMotion) {
			mUseSlowMotion = slowMotion;
		}

		@Override
		protected String doInBackground(final String... params) {
			// At least two paths are required; fewer would throw ArrayIndexOutOfBoundsException.
			final String fileName1 = params[0];
			final String fileName2 = params[1];

			String outputFile = getResutVideoPath();
			int result;
			// Do Harlem Shake here
			if (mUseSlowMotion) {
				// Any return code other than ERROR_NO_ERROR ends the task with null, which
				// onPostExecute turns into the error dialog.
				result = ProcessActivity.naProcess(fileName1, VIDEO_DURATION_1, fileName2,
						VIDEO_DURATION_2, outputFile, 0.91f);
				if (result != ProcessActivity.ERROR_NO_ERROR) {
					return null;
				}
			} else {
				try {
					// Any exception from the append is printed and ends the task with null.
					DavidAppend.append(fileName1, fileName2, outputFile);
				} catch (final Exception e) {
					e.printStackTrace();
					return null;
				}
			}
			// Add audio
			if (mUseSlowMotion) {
				// The dialog message changes before muxing, so the user sees the second phase
				// begin.
				publishProgress(getString(R.string.progress_message_2));
			} else {
				publishProgress(getString(R.string.progress_message_4));
			}
			try {
				// The video in outputFile is combined with the audio file into finalVideoFileName
				// inside outputDir; an IOException ends the task with null.
				TestMuxer.addAudioTrack(outputDir, outputFile,
						getAudioPath30(), ProcessActivity.finalVideoFileName);
			} catch (final IOException e) {
				e.printStackTrace();
				return null;
			}

			// Return final processed video
			return getResultVideoWithAudioPath();
		}

		@Override
		protected void onProgressUpdate(final String... values) {
			// Only the first value is shown; publishProgress is always called with one string
			// here.
			showProgressDialog(values[0]);
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);
			hideProgressDialog();
			// Null stands for a failure at any of the steps above.
			if (result == null) {
				showDialogWrapper(DIALOG_ERROR_PROCESSING);
				FlurryAgent.onEvent("RESULT_CREATE_FINAL_MOVIE_FAIL");
			} else {
				// mFileFinal is set before navigating, so the next screen can rely on it.
				mFileFinal = makeFileReadable(result);
				goToVideo(MainActivity.this);
				FlurryAgent.onEvent("RESULT_CREATE_FINAL_MOVIE_SUCCESS");
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (mUseSlowMotion) {
				showProgressDialog(getString(R.string.progress_message_1));
			} else {
				showProgressDialog(getString(R.string.progress_message_5));
			}

		}

	}
}
