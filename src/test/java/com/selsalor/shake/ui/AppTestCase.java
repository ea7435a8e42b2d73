/*
 * Base of the UI tests. Before each test it resets the shared state and installs a media player
 * that reports every source as 30 s long. It also offers helpers that set up a camera, place the
 * recorded clips, start activities and step the main looper's clock. Tests take a started activity
 * with next(), which both checks its class and starts it, and fake surface changes with surface().
 */
package com.selsalor.shake.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Each test starts as a new process on a device whose media player knows every file. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected final List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void newProcess() {
		// Cleared so each test works out the output folder afresh.
		BaseActivity.outputDir = null;
		// Every source reports a duration of 30000 ms and a preparation delay of 0, so players
		// prepare at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
		// Collects each MediaPlayer as it is made, so tests can inspect players that the app
		// creates internally.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	/** A back camera that records 720p. */
	protected static void giveTheDeviceACamera() {
		// The camera feature must be set, or the activity reports that there is no camera.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Camera id 0 faces back, and its profile below is 1280 by 720 at 30 frames a second.
		ShadowCamera.addCameraInfo(0, info);
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_720P, ShadowCamcorderProfile.createProfile(
				30, CamcorderProfile.QUALITY_720P, 2, 2, 8000000, 30, 1280, 720, 3, 96000, 48000, 2));
	}

	protected static File tempDir() {
		// The Temp folder under the public Movies folder, where the tests expect the app's
		// recorded clips.
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Temp");
	}

	/** Copies a test clip (first.mp4 or second.mp4) to the given file. */
	protected static File copyClip(String clip, File to) throws Exception {
		// The folder is made first, since the copy fails without it; REPLACE_EXISTING lets a test
		// copy over an earlier copy.
		to.getParentFile().mkdirs();
		try (InputStream in = AppTestCase.class.getResourceAsStream("/clips/" + clip)) {
			Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return to;
	}

	/** Both recorded clips in place, as after step 2. */
	protected static void recordBoth() throws Exception {
		copyClip("first.mp4", new File(tempDir(), "HS_FIRST_PART.mp4"));
		copyClip("second.mp4", new File(tempDir(), "HS_SECOND_PART.mp4"));
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup() takes the activity through create, start and resume and makes it visible.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected static MainActivity startMain() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Starts the activity that the given one started last, with its intent. */
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		// getNextStartedActivity removes the intent it returns, so each started activity can be
		// taken only once. The check fails the test if the app started a different class.
		Intent intent = shadowOf(from).getNextStartedActivity();
		org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
		return start(type, intent);
	}

	protected static void idle(long millis) {
		// Advances the paused main looper's clock by millis and runs each task that falls due;
		// idle(0) runs only what is due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** What the device does when a surface view's surface comes up or goes away. */
	protected static void surface(SurfaceView view, boolean created) {
		// Loops over a copy, so a callback that adds or removes callbacks does not disturb the
		// loop.
		for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
			if (created)
				callback.surfaceCreated(view.getHolder());
			else
				callback.surfaceDestroyed(view.getHolder());
		}
	}
}
