/*
 * Shared base for the app's recording and result screens. On create it sets up a private output
 * directory once per process and copies the bundled assets into it. It then loads the video paths
 * from the launching intent's extras, or from fixed temp files on external storage when there are
 * no extras. The navigation methods pass those paths and the next step forward as extras and close
 * the current screen. The class also owns one audio player, one progress dialog and the managed
 * dialogs. Saving copies the final video on a background task and then shows the finished dialog
 * again.
 */
package com.selsalor.shake.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.selsalor.shake.R;
import com.selsalor.shake.billing.InAppPurchase;
import com.selsalor.shake.common.Build;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Extends InAppPurchase, whose isPremium and onUpgradeAppButtonClicked decide what the save and
 * upgrade buttons of the finished dialog do.
 */
public class BaseActivity extends InAppPurchase {
	private static final String TAG = "BaseActivity";

	/**
	 * Paths of the first, second and final videos; saveExtras and handleIntent carry them from one
	 * activity to the next.
	 */
	protected String mFile1 = null;
	protected String mFile2 = null;
	protected String mFileFinal = null;

	/**
	 * Values kept in mStep; getVideoPrefix accepts STEP_FIRST_VIDEO and STEP_SECOND_VIDEO and
	 * throws for the rest.
	 */
	public static final int STEP_WELCOME = 0;
	public static final int STEP_FIRST_VIDEO = 1;
	public static final int STEP_SECOND_VIDEO = 2;
	public static final int STEP_FINISHED = 3;

	/**
	 * Ids passed to showDialog or showDialogWrapper and switched on in onCreateDialog and
	 * onPrepareDialog.
	 */
	public static final int DIALOG_NO_CAMERA = 1;
	public static final int DIALOG_PROCESSING = 2;
	public static final int DIALOG_FINISHED = 3;
	public static final int DIALOG_ERROR_PROCESSING = 4;
	public static final int DIALOG_ERROR_RECORDING = 5;
	public static final int DIALOG_ERROR_OUTPUT_FILE = 6;

	public static final int VIDEO_DURATION_1 = 15000;
	public static final int VIDEO_DURATION_2 = 14600;

	// Audio and video files
	public static final String audioFileName = "audio_30.m4a";
	/**
	 * audioFileName, videoFileName and finalVideoFileName are appended to outputDir by the path
	 * getters below.
	 */
	public static final String audioFileName_1 = "audio_15_1.m4a";
	public static final String audioFileName_2 = "audio_15_2.m4a";
	public static final String videoFileName = "result.mp4";
	public static final String finalVideoFileName = "video_audio.mp4";

	// ERROR CODES
	public static final int ERROR_NO_ERROR = 0;
	public static final int ERROR_ALOC_CONTEXT = 0x00000001;
	public static final int ERROR_OPEN_FILE = 0x00000002;
	public static final int ERROR_OPEN_FILE1 = 0x00000101;
	public static final int ERROR_OPEN_FILE2 = 0x00000102;
	public static final int ERROR_CLOSE_FILE = 0x00000003;
	public static final int ERROR_CLOSE_FILE1 = 0x00000201;
	public static final int ERROR_CLOSE_FILE2 = 0x00000202;
	public static final int ERROR_WRITE_FILE = 0x00000301;


	// VIDEO PREFIXES
	public static final String VIDEO_PREFIX_FIRST = "HS_FIRST_PART";
	/**
	 * Each prefix becomes a fixed file name in the Temp directory, so a step writes to the same
	 * file every time, e.g. Temp/HS_FIRST_PART.mp4.
	 */
	public static final String VIDEO_PREFIX_SECOND = "HS_SECOND_PART";

	// Intent keys
	public static final String KEY_STEP = "KEY_STEP";
	/**
	 * The same keys are written by saveExtras and read by handleIntent; only the two start-record
	 * methods put KEY_STEP.
	 */
	public static final String KEY_FILE_1 = "KEY_FILE_1";
	public static final String KEY_FILE_2 = "KEY_FILE_2";
	public static final String KEY_FILE_FINAL = "KEY_FILE_FINAL";
	public static final String KEY_FILE_SAVED = "KEY_FILE_SAVED";

	/**
	 * Type codes for getOutputMediaFile; any other value makes it return null.
	 */
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;

	/**
	 * Static, so it is shared by every activity in the process and set once by init; it ends with
	 * "/" so file names can be appended directly.
	 */
	public static String outputDir = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate, so outputDir and the path fields are already set when the
		// superclass's onCreate runs.
		init();
		handleIntent(this.getIntent());
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Audio is stopped when the screen leaves the foreground, and clearing isVisible makes
		// showDialogWrapper ignore requests until onResume.
		if (isAudioPlaying())
			stopAudioPlayback();
		isVisible = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		isVisible = true;
	}

	/**
	 * True only between onResume and onPause.
	 */
	private boolean isVisible = false;

	/**
	 * Used for dialogs requested from work that finishes later, such as SaveFileTask, so no dialog
	 * is shown while the activity is paused.
	 */
	public void showDialogWrapper(int id) {
		if (isVisible)
			showDialog(id);
	}

	@Override
	protected void onStart() {
		Build.Log.i(TAG, "onStart");
		super.onStart();
		// Each onStart opens an analytics session and the matching onStop ends it.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		Build.Log.i(TAG, "onStop");
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Needs init to have run; with outputDir still null the concatenation yields "nullresult.mp4".
	 */
	public String getResutVideoPath() {
		return outputDir + videoFileName;
	}

	public String getResultVideoWithAudioPath() {
		return outputDir + finalVideoFileName;
	}

	public String getAudioPath30() {
		// Marks the audio readable by everyone, because it lives in the app's private directory;
		// the path is returned unchanged even if the file is missing.
		return makeFileReadable(outputDir + audioFileName);
	}

	/**
	 * Holds at most one player; null when nothing has been started or after stop or completion.
	 */
	MediaPlayer mAudioPlayer;

	public boolean isAudioPlaying() {
		boolean ret = false;
		try {
			// isPlaying can throw IllegalStateException in some player states; that case is
			// reported as not playing.
			if ((mAudioPlayer != null) && (mAudioPlayer.isPlaying())) {
				ret = true;
			}
		} catch (IllegalStateException ise) {
			ise.printStackTrace();
		}
		return (ret);
	}

	/**
	 * setReadable(true, false) grants read access to all users, not just the owner; a missing file
	 * is skipped without error.
	 */
	public String makeFileReadable(String path) {
		File f = new File(path);
		if (f.exists())
			f.setReadable(true, false);
		return path;
	}

	public void stopAudioPlayback() {
		Build.Log.i(TAG, "stopAudioPlayback()");
		// Calls stop, reset and release in that order; the field is nulled afterwards so
		// isAudioPlaying returns false and it can be called again with no player.
		if (mAudioPlayer != null) {
			mAudioPlayer.stop();
			mAudioPlayer.reset();
			mAudioPlayer.release();
		}
		mAudioPlayer = null;
	}

	/**
	 * mseek is the start position in milliseconds given to seekTo; if the file does not exist, no
	 * player is created.
	 */
	public void startAudioPlayback(String path, int mseek) {
		File f = new File(path);
		if (f.exists()) {
			mAudioPlayer = new MediaPlayer();
			try {
				mAudioPlayer.setDataSource(path);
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
				mAudioPlayer.prepare();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mAudioPlayer.seekTo(mseek);
			mAudioPlayer.start();
			// On completion the player releases itself and clears the field, so isAudioPlaying
			// returns false without stopAudioPlayback being called.
			mAudioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mAudioPlayer.release();
					mAudioPlayer = null;
				}
			});
		}
	}

	/**
	 * Copies all four path fields into the intent; null fields are stored as null extras and come
	 * back as null in handleIntent.
	 */
	public void saveExtras(Intent i) {
		i.putExtra(KEY_FILE_1, mFile1);
		i.putExtra(KEY_FILE_2, mFile2);
		i.putExtra(KEY_FILE_FINAL, mFileFinal);
		i.putExtra(KEY_FILE_SAVED, mSavedFile);
	}

	/**
	 * Current step read from KEY_STEP; 0 (STEP_WELCOME) when the key is absent.
	 */
	public int mStep = 0;

	public void handleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		// With no extras bundle, the paths are found on disk instead; with a bundle, every field
		// comes from it and a missing key yields null.
		if (extras == null) {
			loadRecordedFiles();
		} else {
			mFile1 = extras.getString(KEY_FILE_1);
			mFile2 = extras.getString(KEY_FILE_2);
			mFileFinal = extras.getString(KEY_FILE_FINAL);
			mSavedFile = extras.getString(KEY_FILE_SAVED);
			mStep = extras.getInt(KEY_STEP);
			Build.Log.i(TAG, "handleIntent() 1 " + mFile1 + " 2 " + mFile2);
		}
	}

	/**
	 * A field is set only when its temp file exists, otherwise it keeps its earlier value; the
	 * lookups pass delete=false so existing recordings stay.
	 */
	public void loadRecordedFiles() {
		File file1 = getFirstRecordedFile();
		if (file1 != null && file1.exists())
			mFile1 = file1.toString();
		File file2 = getSecondRecordedFile();
		if (file2 != null && file2.exists())
			mFile2 = file2.toString();
		Build.Log.i(TAG, "loadRecordedFiles() 1 " + mFile1 + " 2 " + mFile2);
	}

	/**
	 * Starts the camera screen for the first clip, passing the step and current paths, then
	 * finishes this activity so it is not left on the back stack.
	 */
	protected void startFirstRecord(Activity act) {
		Intent i = new Intent(act, CameraActivity.class);
		i.putExtra(BaseActivity.KEY_STEP, STEP_FIRST_VIDEO);
		saveExtras(i);
		startActivity(i);
		finish();
	}

	protected void startSecondRecord(Activity act) {
		Intent i = new Intent(act, CameraActivity.class);
		i.putExtra(BaseActivity.KEY_STEP, STEP_SECOND_VIDEO);
		saveExtras(i);
		startActivity(i);
		finish();
	}

	protected void goToMain(Activity act) {
		Build.Log.i(TAG, "goToMain ");
		Intent i = new Intent(act, MainActivity.class);
		saveExtras(i);
		startActivity(i);
		finish();
	}

	/**
	 * Opens MainActivity exactly as goToMain does.
	 */
	protected void goToVideo(Activity act) {
		Build.Log.i(TAG, "goToVideo");
		Intent i = new Intent(act, MainActivity.class);
		saveExtras(i);
		startActivity(i);
		finish();
	}

	protected void goToYoutube(Activity act) {
		Build.Log.i(TAG, "goToYoutube");
		// Needs mFileFinal set, because new File(null) throws NullPointerException.
		sendSharingIntent(Uri.fromFile(new File(mFileFinal)));
	}

	/**
	 * Created lazily by showProgressDialog and set back to null by hideProgressDialog.
	 */
	protected ProgressDialog mProgressdialog;

	/**
	 * The first call creates a non-cancelable, indeterminate dialog; later calls only change the
	 * text, and only if it is still showing.
	 */
	public void showProgressDialog(String text) {
		if (mProgressdialog == null) {
			mProgressdialog = ProgressDialog.show(this, "", text, true);
			mProgressdialog.setCancelable(false);
			mProgressdialog.show();
		} else {
			if (mProgressdialog.isShowing()) {
				mProgressdialog.setMessage(text);
			}
		}
	}

	/**
	 * Errors from cancel are logged, and the field is cleared in any case so the next
	 * showProgressDialog builds a new dialog.
	 */
	public void hideProgressDialog() {
		try {
			if (mProgressdialog != null && mProgressdialog.isShowing()) {
				mProgressdialog.cancel();
			}
		} catch (Exception e) {
			Build.Log.e(TAG, "Error canceling the dialog");
		}
		mProgressdialog = null;
	}

	/**
	 * params[0] is the source path and the result is the copy's absolute path or null.
	 * onPreExecute shows progress; onPostExecute hides it, stores the result in mSavedFile and
	 * asks for the finished dialog, whose share button depends on that field.
	 */
	public class SaveFileTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			String path = params[0];
			File f = saveFileToCameraRoll(path);
			return f != null ? f.getAbsolutePath() : null;
		}
		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			hideProgressDialog();
			if (result != null) {
				Toast.makeText(BaseActivity.this, "Saved file " + " " + result, Toast.LENGTH_LONG).show();
				FlurryAgent.onEvent("RESULT_SAVE_FINAL_MOVIE_SUCCESS");
			} else {
				Toast.makeText(BaseActivity.this, "Error saving file to External Storage " + " ", Toast.LENGTH_LONG).show();
				FlurryAgent.onEvent("RESULT_SAVE_FINAL_MOVIE_FAIL");
			}
			mSavedFile = result;
			showDialogWrapper(DIALOG_FINISHED);
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(getString(R.string.progress_message_3));
		}
	};

	protected Intent getYoutubeIntent(Uri uri) {
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("video/*");
		sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
		return sharingIntent;
	}

	protected void sendSharingIntent(Uri uri) {
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND, uri);
		// setType clears the data URI set by the constructor, so the video reaches the target only
		// through EXTRA_STREAM.
		sharingIntent.setType("video/3gpp");
		// Names one fixed component; if it is not installed, startActivity throws
		// ActivityNotFoundException, which is caught below and shown as a toast.
		sharingIntent.setComponent(new ComponentName("com.google.android.apps.uploader", "com.google.android.apps.uploader.youtube"));
	    sharingIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
		sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
		try {
			startActivity(sharingIntent);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(getApplicationContext(), "You don't have Youtube Installed", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Prefix for the clip of the current step, as used by getFirstRecordedFile and
	 * getSecondRecordedFile.
	 */
	public String getVideoPrefix() {
		String ret;
		if (mStep == STEP_FIRST_VIDEO) {
			ret = VIDEO_PREFIX_FIRST;
		} else if (mStep == STEP_SECOND_VIDEO) {
			ret = VIDEO_PREFIX_SECOND;
		} else {
			throw new RuntimeException("getVideoPrefix() WRONG state " + mStep);
		}
		return ret;
	}

	private static Uri getOutputMediaFileUri(int type, String prefix) {
		// Passes delete=true, so an existing file with the same name is removed first.
		return Uri.fromFile(getOutputMediaFile(type, prefix, true));
	}

	/**
	 * Tries Movies/dirName in public external storage first, then dirName at the storage root, and
	 * returns null if neither exists or can be created; e.g. "Temp" gives .../Movies/Temp, falling
	 * back to .../Temp.
	 */
	protected static File getOutputDirectory(String dirName) {
		// To be safe, you should check that the SDCard is mounted
		// using Environment.getExternalStorageState() before doing this.
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), dirName);
		File mediaStorageDir_alt = new File(Environment.getExternalStorageDirectory(), dirName);
		Build.Log.i(TAG, " media 1 " + mediaStorageDir + " media 2 " + mediaStorageDir_alt);
		// This location works best if you want the created images to be shared
		// between applications and persist after your app has been uninstalled.
		boolean result = true;
		// An existing directory is used as is; mkdirs runs only when it is missing.
		if (!mediaStorageDir.exists()) {
			result = mediaStorageDir.mkdirs();
			if (result == false) {
				Build.Log.d(TAG, "failed to create directory");
				mediaStorageDir = null;
			}
		}
		if (mediaStorageDir != null) {
			// The analytics event records which of the two locations was chosen.
			FlurryAgent.onEvent("USING_PUBLIC_DIRECTORY");
		} else {
			result = true;
			if (!mediaStorageDir_alt.exists()) {
				result = mediaStorageDir_alt.mkdirs();
				if (result == false) {
					Build.Log.d(TAG, "failed to create directory");
					mediaStorageDir_alt = null;
				}
			}
			if (mediaStorageDir_alt != null) {
				FlurryAgent.onEvent("USING_ROOT_DIRECTORY");
				mediaStorageDir = mediaStorageDir_alt;
			} else {
				mediaStorageDir = null;
			}
		}
		return mediaStorageDir;
	}

	/** Create a File for saving an image or video */
	protected static File getOutputMediaFile(int type, String prefix, boolean delete) {
		// Returns null when no directory is available or the type is unknown. Image names carry a
		// timestamp, while video names are the prefix alone, so the same prefix always maps to the
		// same file; delete decides whether that file is removed.
		File mediaFile = null;
		File mediaStorageDir = getOutputDirectory("Temp");
		if (mediaStorageDir != null) {
			// Create a media file name
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			if (type == MEDIA_TYPE_IMAGE) {
				mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
			} else if (type == MEDIA_TYPE_VIDEO) {
				mediaFile = new File(mediaStorageDir.getPath() + File.separator + prefix + ".mp4");
			} else {
				return null;
			}
			// With delete=false the existing file is left in place, which is how the recorded-file
			// getters find earlier clips.
			if (mediaFile.exists()) {
				if (delete)
					mediaFile.delete();
			}
		}
		return mediaFile;
	}

	protected File getFirstRecordedFile() {
		return getOutputMediaFile(MEDIA_TYPE_VIDEO, VIDEO_PREFIX_FIRST, false);
	}

	protected File getSecondRecordedFile() {
		return getOutputMediaFile(MEDIA_TYPE_VIDEO, VIDEO_PREFIX_SECOND, false);
	}

	// save file to the gallery
	protected File saveFileToCameraRoll(String filename) {
		// Copies into HarlemVideos using the same public-then-root fallback, or returns null when
		// no directory can be made.
		File saved = null;
		File mediaStorageDir = getOutputDirectory("HarlemVideos");
		if (mediaStorageDir == null)
			return saved;
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		// The timestamp has one-second resolution, so two saves in the same second give the same
		// name and the older copy is deleted first.
		saved = new File(mediaStorageDir.getPath() + File.separator + "MyHarlemShakeVideo_" + timeStamp + ".mp4");
		if (saved.exists()) {
			saved.delete();
		}

		File src = null;
		try {
			// new File(null) throws NullPointerException, which ends up here as a null result.
			src = new File(filename);
		} catch (Exception e) {
			return null;
		}
		FileInputStream fis = null;
		FileOutputStream fos;
		// The input is opened before the output, so if the output fails the input is the only
		// stream to close.
		try {
			fis = new FileInputStream(src);
			fos = new FileOutputStream(saved);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			try { if (fis != null) fis.close(); } catch (IOException e2) {}
			return null;
		}
		// save file
		try {
			// Both streams are closed on success and on failure; any error returns null.
			copyFile(fis, fos);
			fis.close();
			fos.flush();
			fos.close();
		} catch (Exception e) {
			Build.Log.e(TAG, e.getMessage(), e);
			try { fis.close(); } catch (IOException e2) {}
			try { fos.close(); } catch (IOException e2) {}
			return null;
		}

		// Asks the media scanner to scan the copied video so it shows up in the gallery.
		MediaScannerConnection.scanFile(this, new String[] { saved.getPath() }, null, null);

		// Returns the new file in the public folder, not the source path.
		return saved;
	}

	/**
	 * Set by SaveFileTask: the saved copy's path, or null if saving failed or never ran.
	 * onPrepareDialog hides the share button while it is null.
	 */
	public String mSavedFile = null;

	/**
	 * Managed dialogs are created once per id and reused, so state that changes between shows is
	 * set in onPrepareDialog. DIALOG_PROCESSING returns a ProgressDialog; every other id, unknown
	 * ones included, returns the builder's dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case DIALOG_NO_CAMERA:
			builder.setTitle(getString(R.string.error_title)).setMessage("No camera").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Build.Log.i(TAG, "onClick");
					dialog.dismiss();
					goToMain(BaseActivity.this);
				}
			});
			break;
		case DIALOG_FINISHED:
			// The inflated layout is kept so onPrepareDialog can reach the same buttons each time
			// this dialog is shown.
			mDialoglayout = getLayoutInflater().inflate(R.layout.menu_dialog, null);
			Button buttonSave = (Button) mDialoglayout.findViewById(R.id.button_save);
			buttonSave.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// isPremium is read at click time, so a purchase made while the dialog exists
					// takes effect at once.
					if (isPremium())
						onSaveButtonPressed();
					else 
						onSaveButtonPressedLocked();
				}
			});
			Button buttonShare = (Button) mDialoglayout.findViewById(R.id.button_share_youtube);
			buttonShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FlurryAgent.onEvent("EVENT_SHARE_FINAL_MOVIE");
					// Sharing does nothing until a save has succeeded.
					if (mSavedFile != null) {
						Intent _intent = getYoutubeIntent(Uri.fromFile(new File(mSavedFile)));
						if (_intent != null)
							startActivity(_intent);
					}
				}
			});
			Button buttonBack = (Button) mDialoglayout.findViewById(R.id.button_back);
			buttonBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clears the final path so saveExtras passes null for it to the main screen.
					mFileFinal = null;
					goToMain(BaseActivity.this);
					FlurryAgent.onEvent("EVENT_BACK_TO_SETUP");
				}
			});
			Button buttonUpgrade = (Button) mDialoglayout.findViewById(R.id.button_upgrade);
			buttonUpgrade.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FlurryAgent.onEvent("EVENT_UPGRADE_CLICK");
					onUpgradeAppButtonClicked(v);
					dismissDialog(DIALOG_FINISHED);
				}
			});
			Button buttonUpload = (Button) mDialoglayout.findViewById(R.id.button_upload);
			buttonUpload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FlurryAgent.onEvent("EVENT_UPLOAD_YOUTUBE_CLICK");
					goToYoutube(BaseActivity.this);
					dismissDialog(DIALOG_FINISHED);
				}
			});
			builder = new AlertDialog.Builder(this);
			builder.setView(mDialoglayout);
			break;
		case DIALOG_PROCESSING:
			dialog = new ProgressDialog(this);
			break;
		case DIALOG_ERROR_PROCESSING:
			builder.setTitle(getString(R.string.error_title)).setMessage(getString(R.string.error_message_processing)).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Build.Log.i(TAG, "onClick");
					dialog.dismiss();
				}
			});
			break;
		case DIALOG_ERROR_RECORDING:
			builder.setTitle(getString(R.string.error_title)).setMessage(getString(R.string.error_message_recording)).setPositiveButton("Back", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Build.Log.i(TAG, "onClick");
					dialog.dismiss();
					goToMain(BaseActivity.this);
				}
			});
			break;
		case DIALOG_ERROR_OUTPUT_FILE:
			builder.setTitle(getString(R.string.error_title)).setMessage(getString(R.string.error_message_storage)).setPositiveButton("Back", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Build.Log.i(TAG, "onClick");
					dialog.dismiss();
					goToMain(BaseActivity.this);
				}
			});
			break;
		default:
			break;
		}

		// Only the processing case sets dialog; every other case is built from the builder.
		return dialog != null ? dialog : builder.create();
	}

	/**
	 * Set only when DIALOG_FINISHED is created; onPrepareDialog relies on that, since a dialog is
	 * always created before it is prepared.
	 */
	private View mDialoglayout;

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_FINISHED:
			Button buttonShare = (Button) mDialoglayout.findViewById(R.id.button_share_youtube);
			if (mSavedFile == null) {
				buttonShare.setVisibility(View.GONE);
			} else {
				buttonShare.setVisibility(View.VISIBLE);
				buttonShare.setTextColor(getResources().getColor(isPremium() ? R.color.GreenYellow : R.color.DarkGray));
			}
			Button buttonSave = (Button) mDialoglayout.findViewById(R.id.button_save);
			buttonSave.setText(getString(isPremium() ? R.string.menu_button_text_save : R.string.menu_button_text_save_locked));
			buttonSave.setTextColor(getResources().getColor(isPremium() ? R.color.GreenYellow : R.color.DarkGray));
			Button buttonUpgrade = (Button) mDialoglayout.findViewById(R.id.button_upgrade);
			buttonUpgrade.setVisibility(isPremium() ? View.GONE : View.VISIBLE);
			buttonUpgrade.setTextColor(getResources().getColor(!isPremium() ? R.color.DarkGray : R.color.GreenYellow));
			Button buttonReplay = (Button) mDialoglayout.findViewById(R.id.button_replay);
			// The listener is replaced on each prepare; replay only closes the dialog.
			buttonReplay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FlurryAgent.onEvent("EVENT_REPLAY");
					dismissDialog(DIALOG_FINISHED);
				}
			});
			break;
		}
	}

	/**
	 * Dismisses first; the task's onPostExecute shows the dialog again with the result stored in
	 * mSavedFile.
	 */
	protected void onSaveButtonPressed() {
		dismissDialog(BaseActivity.DIALOG_FINISHED);
		SaveFileTask sft = new SaveFileTask();
		sft.execute(mFileFinal);
		FlurryAgent.onEvent("EVENT_SAVE_FINAL_MOVIE");
	}

	protected void onSaveButtonPressedLocked() {
		Toast.makeText(BaseActivity.this, "Saving is not possible in the free version, please support the developer and upgrade to Premium  ", Toast.LENGTH_LONG).show();
	}

	/**
	 * outputDir is static, so the directory is looked up and the assets copied once per process;
	 * getDir creates the private "movies" directory if it is missing.
	 */
	protected void init() {
		if (outputDir == null) {
			ContextWrapper cw = new ContextWrapper(this);
			File directory = cw.getDir("movies", Context.MODE_PRIVATE);
			outputDir = directory.getAbsolutePath() + "/";
			copyAssets(outputDir);
		}
		Build.Log.i(TAG, "outputDir = " + outputDir);
	}

	private void copyAssets(String outputDir) {
		Build.Log.i(TAG, "CopyAssets to " + outputDir);
		AssetManager assetManager = getAssets();
		String[] files = null;
		try {
			// list("") returns the names at the root of the assets; each one is copied flat into
			// outputDir under the same name.
			files = assetManager.list("");
		} catch (IOException e) {
			Build.Log.e("tag", e.getMessage());
		}
		for (String filename : files) {
			InputStream in = null;
			OutputStream out = null;
			try {
				in = assetManager.open(filename);
				out = new FileOutputStream(outputDir + filename);
				copyFile(in, out);
				in.close();
				in = null;
				out.flush();
				out.close();
				out = null;
			} catch (Exception e) {
				Build.Log.e(TAG, e.getMessage(), e);
				try { if (in != null) in.close(); } catch (IOException e2) {}
				try { if (out != null) out.close(); } catch (IOException e2) {}
			}
		}
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1; it closes neither stream, so the callers
	 * do.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	public void setColorForButton(Drawable background, int color) {
		// SRC_ATOP tints only the drawable's non-transparent pixels with the color, changing the
		// drawable passed in.
		PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		background.setColorFilter(porterDuffColorFilter);
	}
	
}
