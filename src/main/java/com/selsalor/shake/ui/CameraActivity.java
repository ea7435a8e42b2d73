/*
 * Runs a countdown, then records one video clip per step through MediaRecorder on the device
 * camera while audio plays from an offset tied to the step, and finally returns to the main
 * screen. onCreate opens the camera and attaches a CameraPreview; onResume starts a five-second
 * countdown on mStartRecordingHandler that ends in startRecording, which prepares the recorder and
 * schedules mStopRecordingHandler and mProgressHandler. The activity and its inner preview share
 * the Camera instance, and isRecording, mTimer and the inherited mStep decide what the layout
 * shows. onPause removes all pending messages and releases the recorder and camera, and onResume
 * reopens the camera and restarts the countdown.
 */
package com.selsalor.shake.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selsalor.shake.R;
import com.selsalor.shake.common.Build;
import com.selsalor.shake.common.Device;
import com.selsalor.shake.ui.view.CustomView;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CameraActivity extends BaseActivity implements Camera.PreviewCallback {

	public static final String TAG = "CameraActivity";

	private Camera mCamera;
	private CameraPreview mPreview;
	Button mCaptureButton;

	CustomView mProgressLine;

	/**
	 * Created afresh for each clip by prepareVideoRecorder and set to null by
	 * releaseMediaRecorder, so a non-null value means a recorder is configured or running.
	 */
	private MediaRecorder mMediaRecorder;

	// media recorder is running
	private boolean isRecording = false;
	/**
	 * Only the first-step layout is ever made visible by updateGUIStep; both steps reuse its
	 * timer, text and button.
	 */
	private View mLayoutFirstView;
	private View mLayoutSecondView;

	/**
	 * Starts recording at once, without the countdown; the boolean result of startRecording is not
	 * checked here.
	 */
	private View.OnClickListener startFirstClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			startRecording(getVideoDuration());
			updateGUIStep();
		}
	};

	private View.OnClickListener startSecondClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			startRecording(getVideoDuration());
			updateGUIStep();
		}
	};

	private View.OnClickListener redofirstClickListener = new View.OnClickListener() {
		public void onClick(View v) {

		}
	};

	private View.OnClickListener redoSecondClickListener = new View.OnClickListener() {
		public void onClick(View v) {

		}
	};

	/**
	 * Fires once after the clip's duration, as scheduled by startRecording; the isRecording check
	 * makes a late message do nothing once recording has already ended.
	 */
	Handler mStopRecordingHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isRecording) {
				stopRecording();
				onMediaRecorderFinished();
			}
		};
	};

	/**
	 * Adds 100/15 percent (about 6.67) per one-second tick, so 15 ticks fill the line to 100; it
	 * keeps rescheduling itself only while isRecording is true.
	 */
	Handler mProgressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			Build.Log.i(TAG,
					"mProgressHandler setting "
							+ (mProgressLine.getPercent() + 100 / 15));
			mProgressLine.setPercent(mProgressLine.getPercent() + 100.0f / 15.0f);
			mProgressLine.invalidate();

			if (isRecording) {
				mProgressHandler.sendEmptyMessageDelayed(1, 1000);
			}
		};
	};

	private TextView text;
	private TextView timer;
	private ToneGenerator mToneGenerator;

	/**
	 * Each message is one countdown second; the delayed message re-posts itself until mTimer
	 * reaches 1.
	 */
	Handler mStartRecordingHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Stops the countdown from opening a recorder after the activity has begun finishing.
			if (CameraActivity.this.isFinishing()) {
				return;
			}

			// Trace from startRecordTimer's 5: messages show 4, 3, 2 and 1, each with a beep, and
			// the message after that finds mTimer at 1 and starts recording, about five seconds
			// after the countdown began.
			if (mTimer > 1) {
				mTimer--;
				timer.setText("" + mTimer);
				mStartRecordingHandler.sendEmptyMessageDelayed(mTimer, 1000);

				// Tone failures are swallowed so that a missing audio path cannot stop the
				// countdown.
				try {
					if (mToneGenerator == null)
						mToneGenerator = new ToneGenerator(
								AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
					mToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
				} catch (Exception e) {
					// ignore
				}
			} else {
				// Guards against a second recorder if a start button already began a recording
				// during the countdown.
				if (!isRecording) {
					boolean startedRecording = startRecording(getVideoDuration());
					if (startedRecording) {
						updateGUIStep();
					} else {
						goToFail();
					}
				}
			}
		};
	};

	/**
	 * updateGUIStep first writes "5" into the timer, and it is then blanked, so the first visible
	 * number is 4.
	 */
	private void startRecordTimer() {
		mTimer = 5;
		updateGUIStep();
		timer.setText("");
		mStartRecordingHandler.sendEmptyMessageDelayed(mTimer, 1000);
	}

	/**
	 * Stays at -1 until startRecordTimer runs; updateGUIStep shows whatever value it holds.
	 */
	private int mTimer = -1;

	/**
	 * Discards the current step's partial file before reporting the recording error.
	 */
	protected void goToFail() {
		handlePrematureExit();

		showDialogWrapper(DIALOG_ERROR_RECORDING);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Build.Log.i(TAG, "onCreate()");

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.camera_preview);

		mLayoutFirstView = findViewById(R.id.layout_first_step);
		mLayoutSecondView = findViewById(R.id.layout_second_step);

		timer = (TextView) mLayoutFirstView.findViewById(R.id.timer);
		text = (TextView) mLayoutFirstView.findViewById(R.id.text);

		Button startFirst = (Button) mLayoutFirstView.findViewById(R.id.button);
		startFirst.setOnClickListener(startFirstClickListener);

		Button startSecond = (Button) mLayoutSecondView
				.findViewById(R.id.button);
		startSecond.setOnClickListener(startSecondClickListener);

		boolean hasCamera = checkCameraHardware(this);
		// Returning here leaves mPreview and mProgressLine unset. showDialog is called directly,
		// because showDialogWrapper drops requests until onResume.
		if (!hasCamera) {
			showDialog(DIALOG_NO_CAMERA);
			return;
		}

		// Camera.open() with no argument opens the first back-facing camera; getCameraInstance
		// turns any failure into null.
		mCamera = getCameraInstance();
		if (mCamera == null) {
			showDialog(DIALOG_NO_CAMERA);
			return;
		}

		// Create our Preview view and set it as the content of our activity.
		mPreview = new CameraPreview(this, mCamera);
		FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
		preview.addView(mPreview);

		mProgressLine = (CustomView) findViewById(R.id.progress_line);

		// Shows the layout for the current step before onResume starts the countdown.
		updateGUIStep();
	}

	/**
	 * stop() must run before the recorder is released; the camera is then locked back so this
	 * activity can use it for the preview again.
	 */
	private void stopRecording() {
		mMediaRecorder.stop(); // stop the recording
		releaseMediaRecorder(); // release the MediaRecorder object
		mCamera.lock(); // take camera access back from MediaRecorder
		isRecording = false;
	}

	/**
	 * 
	 * @return Returns true if it was able to record.
	 */
	private boolean startRecording(int duration) {

		// A failed prepare has already released the recorder, so the extra release in the else
		// branch only clears isRecording again.
		boolean prepared = prepareVideoRecorder();
		if (prepared) {
			mMediaRecorder.start();

			isRecording = true;

			// The duration is a delay in milliseconds, taken from getVideoDuration for the current
			// step.
			mStopRecordingHandler.sendEmptyMessageDelayed(1, duration);
			mProgressHandler.sendEmptyMessageDelayed(1, 1000);
			// Audio starts right after the recorder starts, offset by getAudioOffset so that the
			// second clip continues where the first one ended.
			startAudioPlayback(getAudioPath30(), getAudioOffset());
		} else {
			releaseMediaRecorder();
		}

		return prepared;
	}

	private void updateGUIStep() {
		// The second-step layout is hidden in every branch.
		mLayoutSecondView.setVisibility(View.GONE);

		if (isRecording) {
			mLayoutSecondView.setVisibility(View.GONE);
			mLayoutFirstView.setVisibility(View.GONE);
		} else {
			timer.setText("" + mTimer);

			// Both recording steps show the first-step layout and differ only in their instruction
			// string.
			switch (mStep) {
			case STEP_FIRST_VIDEO:
				mLayoutFirstView.setVisibility(View.VISIBLE);
				text.setText(getString(R.string.text_step1));

				break;

			case STEP_SECOND_VIDEO:
				mLayoutFirstView.setVisibility(View.VISIBLE);
				text.setText(getString(R.string.text_step2));

				break;

			case STEP_FINISHED:
				mLayoutSecondView.setVisibility(View.GONE);
				mLayoutFirstView.setVisibility(View.GONE);

				break;

			// Any other step value is treated as a programming error.
			default:
				throw new RuntimeException("updateGUIStep BAD step " + mStep);
			}
		}
	}

	/**
	 * This is what happens after we actually have the video file.
	 */
	private void onMediaRecorderFinished() {
		Build.Log.i(TAG, "onMediaRecorderFinished ");

		// Setting STEP_FINISHED before leaving makes getVideoDuration and handlePrematureExit
		// ignore this activity afterward.
		mStep = STEP_FINISHED;

		stopAudioPlayback();

		goToMain(this);
	}

	/** Check if this device has a camera */
	private static boolean checkCameraHardware(Context context) {
		if (context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA)) {
			// this device has a camera
			return true;
		} else {
			// no camera on this device
			return false;
		}
	}

	/**
	 * Returns 0 for the first clip and VIDEO_DURATION_1 otherwise, so the second clip's audio
	 * starts at the point where the first clip's audio stopped.
	 */
	public int getAudioOffset() {
		return (mStep == STEP_FIRST_VIDEO) ? 0 : VIDEO_DURATION_1;
	}

	/**
	 * Only the two recording steps have a duration; after STEP_FINISHED this throws.
	 */
	public int getVideoDuration() {
		if (mStep == STEP_FIRST_VIDEO) {
			return VIDEO_DURATION_1;
		}

		if (mStep == STEP_SECOND_VIDEO) {
			return VIDEO_DURATION_2;
		}

		throw new RuntimeException("getVideoPrefix() WRONG state " + mStep);

	}

	// A safe way to get an instance of the Camera object.
	public static Camera getCameraInstance() {
		// Any exception from open(), such as the camera being in use, leaves c as null.
		Camera c = null;
		try {
			c = Camera.open(); // attempt to get a Camera instance
		} catch (Exception e) {
			// Camera is not available (in use or does not exist)
		}
		return c; // returns null if camera is unavailable
	}

	@Override
	protected void onDestroy() {
		Build.Log.i(TAG, "onDestroy");

		super.onDestroy();
		// The tone generator is created lazily by the countdown, so it may still be null here.
		if (mToneGenerator != null)
			mToneGenerator.release();
	}

	@Override
	protected void onPause() {
		Build.Log.i(TAG, "onPause");

		super.onPause();

		// The countdown and a recording's ticks end here; onResume starts the countdown again.
		mStartRecordingHandler.removeCallbacksAndMessages(null);
		mStopRecordingHandler.removeCallbacksAndMessages(null);
		mProgressHandler.removeCallbacksAndMessages(null);

		// The recorder is released before releaseCamera because releaseMediaRecorder locks the
		// camera and needs it to be non-null.
		if (isRecording) {
			releaseMediaRecorder();
		}

		// Also clears the preview's camera reference, so surface callbacks skip camera work until
		// onResume reopens it.
		releaseCamera();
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

		// The countdown starts only if an output file can be made. It also needs a camera: onPause
		// releases it, so returning from a pause opens it again for the preview and a new clip.
		File file = getOutputMediaFile(MEDIA_TYPE_VIDEO, getVideoPrefix(), true);
		if (file == null) {
			showDialogWrapper(DIALOG_ERROR_OUTPUT_FILE);
			return;
		}

		// mPreview is non-null only when onCreate found a camera; the reopened camera is shared
		// with the preview, and the progress line starts again from zero for the new clip.
		if (mCamera == null && mPreview != null) {
			mCamera = getCameraInstance();
			mPreview.mCamera = mCamera;
			mProgressLine.setPercent(0);
		}
		// When no camera could be opened, the countdown is not started and the screen stays still.
		if (mCamera != null) {
			startRecordTimer();
		}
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

	private void prepareMediaRecorder(MediaRecorder mediaRecorder) {

	}

	/**
	 * Tries 720p, then 480p, then QUALITY_HIGH, and each failure falls through to the next; it
	 * returns null only if all three throw, and the chosen quality is logged and sent as an
	 * analytics event.
	 */
	private CamcorderProfile getBestCamcorderProfile() {
		CamcorderProfile profile;
		try {
			profile = CamcorderProfile
					.get(CamcorderProfile.QUALITY_720P);
			FlurryAgent.onEvent("USING_CAMCORDER_720P");
			Build.Log.i("TAG", "USING_CAMCORDER_720P");

		} catch (Exception e1) {

			try {
				profile = CamcorderProfile
						.get(CamcorderProfile.QUALITY_480P);
				FlurryAgent.onEvent("USING_CAMCORDER_480P");
				Build.Log.i("TAG", "USING_CAMCORDER_480P");

			} catch (Exception e2) {

				try {
					profile = CamcorderProfile
							.get(CamcorderProfile.QUALITY_HIGH);
					FlurryAgent.onEvent("USING_CAMCORDER_HIGH");
					Build.Log.i("TAG", "USING_CAMCORDER_HIGH");

				} catch (Exception e3) {
					FlurryAgent.onEvent("ERROR_GETTING_CAMCORDER");
					Build.Log.i("TAG", "ERROR_GETTING_CAMCORDER");

					profile = null;
				}
			}

		}

		return profile;
	}

	/**
	 * The recorder is set up in the order MediaRecorder requires: unlock the camera and attach it,
	 * set the audio and video sources, apply the profile, set the output file and preview surface,
	 * then prepare. Any failure returns false, and a failure during prepare has already released
	 * the recorder.
	 */
	private boolean prepareVideoRecorder() {
		boolean hasErrors = false;
		if (mCamera == null) {
			mCamera = getCameraInstance();
		}

		if (mCamera != null) {
			mMediaRecorder = new MediaRecorder();

			// Unlock and set camera to MediaRecorder
			mCamera.unlock();
			mMediaRecorder.setCamera(mCamera);

			// Set sources
			mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

			// Whichever device check matches, the same profile lookup and setProfile call are
			// used.
			CamcorderProfile cp = null;
			if (Device.isSamsung()) {
				cp = getBestCamcorderProfile();
				mMediaRecorder.setProfile(cp);
			} else if (Device.isHTC()) {
				cp = getBestCamcorderProfile();
				mMediaRecorder.setProfile(cp);
			} else {
				cp = getBestCamcorderProfile();
				mMediaRecorder.setProfile(cp);
			}

			// The profile's frame size, for example 1280 by 720 for the 720p profile, is passed on
			// to ProcessActivity.naSetVideoSize.
			int width = cp.videoFrameWidth;
			int height = cp.videoFrameHeight;
			ProcessActivity.naSetVideoSize(width, height);

			File file = getOutputMediaFile(MEDIA_TYPE_VIDEO, getVideoPrefix(),
					true);
			if (file == null) {
				showDialogWrapper(DIALOG_ERROR_OUTPUT_FILE);
				hasErrors = true;
			} else {
				// The path is stored per step so that handlePrematureExit and later steps can find
				// each clip.
				if (mStep == STEP_FIRST_VIDEO) {
					mFile1 = file.toString();
				} else {
					mFile2 = file.toString();
				}

				mMediaRecorder.setOutputFile(file.toString());
				mMediaRecorder.setPreviewDisplay(mPreview.getHolder()
						.getSurface());

				// Prepare configured MediaRecorder
				try {
					// prepare() can throw IllegalStateException on a bad configuration or
					// IOException on output problems, and both are handled the same way.
					mMediaRecorder.prepare();
				} catch (IllegalStateException e) {
					Build.Log.d(TAG, "IllegalStateException preparing MediaRecorder: "
							+ e.getMessage());
					releaseMediaRecorder();
					hasErrors = true;

				} catch (IOException e) {
					Build.Log.d(TAG, "IOException preparing MediaRecorder: "
							+ e.getMessage());
					releaseMediaRecorder();
					hasErrors = true;
				}
			}
		} else {
			hasErrors = true;
		}

		return !hasErrors;
	}

	/**
	 * reset() clears the configuration before release(); the camera is then locked again, which
	 * needs mCamera to be non-null whenever a recorder exists. isRecording is cleared even when no
	 * recorder was present.
	 */
	private void releaseMediaRecorder() {
		if (mMediaRecorder != null) {
			mMediaRecorder.reset(); // clear recorder configuration
			mMediaRecorder.release(); // release the recorder object
			mMediaRecorder = null;
			mCamera.lock(); // lock camera for later use
		}

		isRecording = false;
	}

	/**
	 * Releasing the camera lets other applications use it.
	 */
	private void releaseCamera() {
		if (mCamera != null) {
			mCamera.release(); // release the camera for other applications
			mCamera = null;
			// The preview shares this camera, so its reference is cleared too, which makes
			// surfaceCreated and surfaceChanged return early.
			mPreview.mCamera = null;
		}
	}

	/**
	 * A basic Camera preview class
	 */
	public class CameraPreview extends SurfaceView implements
			SurfaceHolder.Callback {
		/**
		 * The same Camera object as the activity's; the activity replaces or clears it directly on
		 * resume and release.
		 */
		private Camera mCamera;
		private SurfaceHolder mHolder;

		public CameraPreview(Context context, Camera camera) {
			super(context);
			mCamera = camera;

			// Install a SurfaceHolder.Callback so we get notified when the
			// underlying surface is created and destroyed.
			mHolder = getHolder();
			// The push-buffers type is needed on older platform versions for a camera preview
			// surface.
			mHolder.addCallback(this);
			// deprecated setting
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		//
		// Picks the largest supported preview size within the given bounds
		//
		private Camera.Size getBestPreviewSize(int width, int height) {
			// Keeps the supported size with the largest area that fits both bounds: with bounds
			// 800x480 and sizes 640x480, 800x480 and 1280x720, it picks 800x480, and it returns
			// null when none fits.
			Camera.Size result = null;
			Camera.Parameters p = mCamera.getParameters();
			for (Camera.Size size : p.getSupportedPreviewSizes()) {
				if (size.width <= width && size.height <= height) {
					if (result == null) {
						result = size;
					} else {
						int resultArea = result.width * result.height;
						int newArea = size.width * size.height;

						if (newArea > resultArea)
							result = size;
					}
				}
			}
			return result;
		}

		public void surfaceCreated(SurfaceHolder holder) {
			if (mCamera == null) {
				// camera was already released
				return;
			}

			Build.Log.i(TAG, "surfaceCreated()");

			// The Surface has been created, now tell the camera where to draw
			// the preview.
			try {

				mCamera.getParameters();

				mCamera.setPreviewDisplay(holder);
				mCamera.startPreview();
				// Registering the activity makes onPreviewFrame run for each preview frame.
				mCamera.setPreviewCallback(CameraActivity.this);
			} catch (IOException e) {
				Build.Log.d(TAG, "Error setting camera preview: " + e.getMessage());
			}

		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			// empty. Take care of releasing the Camera preview in your
			// activity.

			Build.Log.i(TAG, "surfaceDestroyed()");
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int w,
				int h) {
			Build.Log.i(TAG, "surfaceChanged()");

			// Make sure to stop the preview before resizing or reformatting it.

			if (mHolder.getSurface() == null) {
				// preview surface does not exist
				return;
			}

			if (mCamera == null) {
				// camera was already released
				return;
			}

			// The preview is stopped before it is reattached; the exception is ignored because
			// there may be no running preview.
			try {
				mCamera.stopPreview();
			} catch (Exception e) {
				// ignore: tried to stop a non-existent preview
			}

			// restart preview
			try {
				mCamera.setPreviewDisplay(mHolder);
				mCamera.startPreview();
				mCamera.setPreviewCallback(CameraActivity.this);
			} catch (Exception e) {
				Build.Log.d(TAG, "Error starting camera preview: " + e.getMessage());
			}
		}
	}

	/**
	 * A PreviewCallback called from the onpreview frame of the camera.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Only NV21 frames are converted, since YuvImage is built here with that format.
		Camera.Parameters parameters = camera.getParameters();
		if (parameters.getPreviewFormat() == ImageFormat.NV21) {
			Camera.Size size = parameters.getPreviewSize();
			Rect area = new Rect(0, 0, size.width, size.height);
			YuvImage img = new YuvImage(data, ImageFormat.NV21, size.width,
					size.height, null);

			// Write an image
			File file = new File("/sdcard/image.jpg");
			try {
				OutputStream fos = new FileOutputStream(file);
				img.compressToJpeg(area, 100, fos);
				fos.flush();
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Clears the stored path for the step in progress and deletes that clip's file if the getter
	 * returns one; after STEP_FINISHED it does nothing.
	 */
	public void handlePrematureExit() {
		if (mStep == STEP_SECOND_VIDEO) {
			mFile2 = null;

			File file = getSecondRecordedFile();
			if (file == null) {
				// ok
			} else {
				file.delete();
			}
		} else if (mStep == STEP_FIRST_VIDEO) {
			mFile1 = null;

			File file = getFirstRecordedFile();
			if (file == null) {
				// ok
			} else {
				file.delete();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Leaving with Back drops the unfinished clip before going to the main screen.
		handlePrematureExit();

		goToMain(this);
	}

}
