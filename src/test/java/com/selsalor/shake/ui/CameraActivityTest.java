/*
 * Tests the recording screen in three parts. The first is the countdown from the main screen,
 * which reaches "1" at 4 s and starts the recorder at 5 s. The second is the 15 s and 14.6 s
 * recordings that follow, and how back, pause and resume treat them. The third is the error
 * dialogs, which lead back to the main screen. Time is stepped in 5 ms slices by stepUntil, so the
 * durations asserted here hold to a few milliseconds. Private fields such as mMediaRecorder and
 * mCamera are read by reflection, to see whether a recording or camera is live.
 */
package com.selsalor.shake.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selsalor.shake.R;
import com.selsalor.shake.ui.view.CustomView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

public class CameraActivityTest extends AppTestCase {

	@Before
	public void camera() {
		// Every test here needs a camera to open.
		giveTheDeviceACamera();
	}

	@After
	public void recorderWorks() {
		// failPrepare is static, so it is reset after each test and a failing-recorder test leaves
		// no effect on the next.
		RecorderShadow.failPrepare = false;
	}

	/**
	 * Intent for the first-clip step, for tests that start the camera screen without going through
	 * the main screen.
	 */
	private static Intent firstClip() {
		return new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class)
				.putExtra(BaseActivity.KEY_STEP, BaseActivity.STEP_FIRST_VIDEO);
	}

	/** Steps the clock until done; returns the time that took. The beeps take time too. */
	private static long stepUntil(BooleanSupplier done) {
		// Stops at 20000 ms in any case, so a condition that never holds still ends the loop; the
		// returned time is then about 20000 and the caller's assert fails.
		long start = SystemClock.uptimeMillis();
		// Each step is 5 ms, so returned times are multiples of 5 ms.
		while (!done.getAsBoolean() && SystemClock.uptimeMillis() - start < 20000)
			idle(5);
		return SystemClock.uptimeMillis() - start;
	}

	/** Counts down from the main screen's button and checks the recording that follows. */
	private CameraActivity countDownAndRecord(int button, String clip, int songFrom) {
		MainActivity main = startMain();
		main.findViewById(button).performClick();
		CameraActivity camera = next(main, CameraActivity.class);
		TextView timer = camera.findViewById(R.id.layout_first_step).findViewById(R.id.timer);
		// The countdown text reaches "1" about 4000 ms after the button, and the recorder exists a
		// further 1000 ms on; each check allows 100 ms either way.
		assertEquals(4000, stepUntil(() -> timer.getText().toString().equals("1")), 100);
		assertEquals(1000, stepUntil(() -> ReflectionHelpers.getField(camera, "mMediaRecorder") != null), 100);
		MediaRecorder recorder = ReflectionHelpers.getField(camera, "mMediaRecorder");
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
		assertEquals(new File(tempDir(), clip).getPath(), shadowOf(recorder).getOutputPath());
		assertTrue(camera.mAudioPlayer.isPlaying());
		// The song starts at 0 for the first clip and at 15000 ms for the second, so the two clips
		// line up with one run through the song.
		assertEquals(songFrom, camera.mAudioPlayer.getCurrentPosition());
		assertEquals(View.GONE, camera.findViewById(R.id.layout_first_step).getVisibility());
		return camera;
	}

	@Test
	public void recordsTheFirstClipForFifteenSeconds() {
		CameraActivity camera = countDownAndRecord(R.id.button_first, "HS_FIRST_PART.mp4", 0);
		// Recording stops 15000 ms after it started, within 20 ms, and the song's player has been
		// released by then.
		assertEquals(15000, stepUntil(camera::isFinishing), 20);
		assertNull(camera.mAudioPlayer);
		// The main screen receives the step just done and the clip's path.
		MainActivity main = next(camera, MainActivity.class);
		assertEquals(BaseActivity.STEP_FIRST_VIDEO, main.mStep);
		assertEquals(new File(tempDir(), "HS_FIRST_PART.mp4").getPath(), main.mFile1);
	}

	@Test
	public void recordsTheSecondClipWithTheSongFromFifteenSeconds() throws Exception {
		// Only the first clip exists, as after step 1.
		copyClip("first.mp4", new File(tempDir(), "HS_FIRST_PART.mp4"));
		CameraActivity camera = countDownAndRecord(R.id.button_second, "HS_SECOND_PART.mp4", 15000);
		// The second clip stops after 14600 ms, so with its song starting at 15000 ms it ends
		// 29600 ms into the 30000 ms every player reports.
		assertEquals(14600, stepUntil(camera::isFinishing), 20);
		MainActivity main = next(camera, MainActivity.class);
		assertEquals(BaseActivity.STEP_SECOND_VIDEO, main.mStep);
		assertEquals(new File(tempDir(), "HS_SECOND_PART.mp4").getPath(), main.mFile2);
	}

	@Test
	public void backDeletesOnlyThisStepsClip() throws Exception {
		recordBoth();
		File first = new File(tempDir(), "HS_FIRST_PART.mp4");
		File second = new File(tempDir(), "HS_SECOND_PART.mp4");
		CameraActivity camera = countDownAndRecord(R.id.button_second, "HS_SECOND_PART.mp4", 15000);
		// Gives the second clip some content, so it exists on disk before back is pressed.
		Files.write(second.toPath(), new byte[] { 1 });
		// Back during the second step removes only the second clip and returns to the first-video
		// step.
		camera.onBackPressed();
		assertFalse(second.exists());
		assertTrue(first.exists());
		MainActivity main = next(camera, MainActivity.class);
		assertEquals(BaseActivity.STEP_FIRST_VIDEO, main.mStep);

		main.findViewById(R.id.button_first).performClick();
		camera = next(main, CameraActivity.class);
		// Two seconds in, back lands during the countdown, before any recorder exists.
		idle(2000);
		camera.onBackPressed();
		// Five more seconds would have let the countdown start a recorder if back had not stopped
		// it.
		idle(5000);
		assertFalse(first.exists());
		assertNull(ReflectionHelpers.getField(camera, "mMediaRecorder"));
		// With no clips left, the main screen starts from the welcome step.
		assertEquals(BaseActivity.STEP_WELCOME, next(camera, MainActivity.class).mStep);
	}

	@Test
	public void pausingStopsTheCountdownOrRecordingAndResumingStartsItAgain() {
		ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, firstClip()).setup();
		CameraActivity camera = controller.get();
		// Pausing at 2 s falls within the countdown; the 10000 ms that follow would have covered
		// the whole countdown and part of a recording.
		idle(2000);
		controller.pause().stop();
		idle(10000);
		assertNull(ReflectionHelpers.getField(camera, "mMediaRecorder"));
		assertNull(ReflectionHelpers.getField(camera, "mCamera"));

		// After the restart, the countdown layout shows again; the preview comes back only once
		// the surface is created.
		controller.restart().resume();
		assertEquals(View.VISIBLE, camera.findViewById(R.id.layout_first_step).getVisibility());
		surface((SurfaceView) ((FrameLayout) camera.findViewById(R.id.camera_preview)).getChildAt(0), true);
		assertTrue(shadowOf((Camera) ReflectionHelpers.getField(camera, "mCamera")).isPreviewing());
		// The countdown starts over from the full 5000 ms rather than from where it was paused.
		assertEquals(5000, stepUntil(() -> ReflectionHelpers.getField(camera, "mMediaRecorder") != null), 100);
		idle(5000);
		// Pausing 5 s into a recording drops the recorder too.
		controller.pause().stop();
		assertNull(ReflectionHelpers.getField(camera, "mMediaRecorder"));

		controller.restart().resume();
		assertEquals(View.VISIBLE, camera.findViewById(R.id.layout_first_step).getVisibility());
		assertEquals(5000, stepUntil(() -> ReflectionHelpers.getField(camera, "mMediaRecorder") != null), 100);
		// A resumed recording starts from an empty progress line and again runs the full 15000 ms.
		assertEquals(0, ((CustomView) camera.findViewById(R.id.progress_line)).getPercent(), 0);
		assertEquals(15000, stepUntil(camera::isFinishing), 20);
	}

	/**
	 * Checks that the latest dialog shows the given message and that its positive button leads to
	 * the main screen.
	 */
	private void assertErrorLeadsToMain(CameraActivity camera, String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		next(camera, MainActivity.class);
	}

	@Test
	public void errorsShowTheirDialogThenTheMainScreen() throws Exception {
		Intent first = firstClip();

		// Links to nowhere, where both output folders would be: neither can be made.
		File[] folders = { tempDir(), new File(Environment.getExternalStorageDirectory(), "Temp") };
		for (File folder : folders)
			Files.createSymbolicLink(folder.toPath(), Paths.get("nowhere"));
		CameraActivity camera = start(CameraActivity.class, first);
		assertErrorLeadsToMain(camera, camera.getString(R.string.error_message_storage));
		// Removing the links lets the later cases make their folders.
		for (File folder : folders)
			folder.delete();

		RecorderShadow.failPrepare = true;
		camera = start(CameraActivity.class, first);
		// 5200 ms covers the 5000 ms countdown, when the recorder is prepared and fails.
		idle(5200);
		assertErrorLeadsToMain(camera, camera.getString(R.string.error_message_recording));

		// Without the camera feature the activity reports "No camera", a message not taken from
		// the string resources.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("android.hardware.camera", false);
		camera = start(CameraActivity.class, first);
		assertErrorLeadsToMain(camera, "No camera");
	}

	@Test
	public void thePreviewCallbackWritesAFrameAsJpeg() throws Exception {
		CameraActivity activity = start(CameraActivity.class, firstClip());
		Camera camera = ReflectionHelpers.getField(activity, "mCamera");
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPreviewFormat(ImageFormat.NV21);
		// With NV21, a 16 by 16 frame takes 16 * 16 * 3 / 2 = 384 bytes: 256 of luma and 128 of
		// chroma, the size passed below.
		parameters.setPreviewSize(16, 16);
		camera.setParameters(parameters);
		surface((SurfaceView) ((FrameLayout) activity.findViewById(R.id.camera_preview)).getChildAt(0), true);
		assertTrue(shadowOf(camera).isPreviewing());

		File image = new File("/sdcard/image.jpg");
		// made records whether this test created the folder, so only then is it removed
		// afterwards.
		boolean made = image.getParentFile().mkdirs();
		try {
			// Robolectric's YuvImage encodes nothing, so only the file's writing is seen here.
			assertFalse(image.exists());
			shadowOf(camera).invokePreviewCallback(new byte[16 * 16 * 3 / 2]);
			assertTrue(image.exists());
		} finally {
			image.delete();
			if (made)
				image.getParentFile().delete();
		}
	}
}
