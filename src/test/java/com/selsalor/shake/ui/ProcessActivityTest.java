/*
 * Tests the developers' screen after the main screen has started once in @Before. Processing joins
 * test1.3gp and test2.3gp into result.mp4, and adding audio writes video_audio.mp4. Each output is
 * checked to be the data source of the newest MediaPlayer and to be playing, and its track length
 * is measured with CreateMovieTest.seconds. A separate test checks that the camera button opens
 * CameraActivity at the first step with its countdown showing 4 after idle(1000).
 */
package com.selsalor.shake.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.widget.TextView;

import com.selsalor.shake.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** The developers' screen, opened by the host after the main screen, in the same process. */
public class ProcessActivityTest extends AppTestCase {
	private final File testDir = new File("/sdcard/test");
	private boolean madeSdcard;

	@Before
	public void mainScreenFirst() throws Exception {
		// Records whether /sdcard was missing before copying, so teardown removes only what this
		// test created.
		madeSdcard = !testDir.getParentFile().exists();
		copyClip("first.mp4", new File(testDir, "test1.3gp"));
		copyClip("second.mp4", new File(testDir, "test2.3gp"));
		startMain();
	}

	@After
	public void removeTestClips() {
		// Files go first because File.delete fails on a non-empty directory.
		for (File file : testDir.listFiles())
			file.delete();
		testDir.delete();
		if (madeSdcard)
			testDir.getParentFile().delete();
	}

	private void assertPlays(File file) {
		assertTrue(file.length() > 0);
		// Must run right after the click that writes the file, since it takes the most recently
		// created player.
		MediaPlayer player = players.get(players.size() - 1);
		assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(player).getDataSource());
		assertTrue(player.isPlaying());
	}

	@Test
	public void processThenAddAudioWriteAndPlayTheMovies() throws Exception {
		ProcessActivity process = Robolectric.buildActivity(ProcessActivity.class).setup().get();
		process.findViewById(R.id.button_process).performClick();
		assertPlays(new File(BaseActivity.outputDir, "result.mp4"));
		// The video track of the joined clips must last 30.9 seconds, within 0.1.
		assertEquals(30.9, CreateMovieTest.seconds(BaseActivity.outputDir + "result.mp4", "vide"), 0.1);

		process.findViewById(R.id.button_add_audio).performClick();
		assertPlays(new File(BaseActivity.outputDir, "video_audio.mp4"));
		// The sound track is expected at 30 seconds, 0.9 seconds shorter than the video track.
		assertEquals(30, CreateMovieTest.seconds(BaseActivity.outputDir + "video_audio.mp4", "soun"), 0.1);
	}

	@Test
	public void cameraOpensTheFirstClipsCountdown() {
		// Given before setup(), so the screen is created on a device that reports a camera.
		giveTheDeviceACamera();
		ProcessActivity process = Robolectric.buildActivity(ProcessActivity.class).setup().get();
		process.findViewById(R.id.button_camera).performClick();
		// Fetches the CameraActivity that the click on process started.
		CameraActivity camera = next(process, CameraActivity.class);
		assertEquals(BaseActivity.STEP_FIRST_VIDEO, camera.mStep);
		idle(1000);
		assertEquals("4", ((TextView) camera.findViewById(R.id.layout_first_step).findViewById(R.id.timer)).getText().toString());
	}
}
