/*
 * Tests the create button on the main screen for both clips. With slow motion the clips go through
 * the ProcessActivity calls; without it, they are joined. The finished movie's track lengths are
 * then checked, as a player would show them. The test also checks that clips that can't be read
 * end in the processing error without leaving the second-video step. AsyncTasks run on the calling
 * thread, so the work is done by the time the click returns, and only the posted result waits for
 * the looper.
 */
package com.selsalor.shake.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.CheckBox;

import com.googlecode.mp4parser.authoring.Edit;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.selsalor.shake.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;

public class CreateMovieTest extends AppTestCase {

	@Before
	public void runTasksAtOnce() {
		// Each AsyncTask's background work runs at once inside execute, on the test thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/**
	 * Sets the slow-motion box before the click, since the click reads it to choose the path.
	 */
	private static MainActivity create(boolean slowMotion) {
		MainActivity main = startMain();
		((CheckBox) main.findViewById(R.id.enable_slow_motion)).setChecked(slowMotion);
		main.findViewById(R.id.create).performClick();
		return main;
	}

	/**
	 * The length in seconds that a player shows of the movie's track of the handler type ("vide" or
	 * "soun"): that of its edit list where it has one, else that of its samples.
	 */
	static double seconds(String file, String handler) throws Exception {
		// Returns on the first track of the handler type; a movie without one gives 0.
		for (Track track : MovieCreator.build(file).getTracks()) {
			if (!track.getHandler().equals(handler))
				continue;
			if (track.getEdits().isEmpty())
				return track.getDuration() / (double) track.getTrackMetaData().getTimescale();
			double edited = 0;
			for (Edit edit : track.getEdits())
				edited += edit.getSegmentDuration();
			return edited;
		}
		return 0;
	}

	/**
	 * Checks the progress dialog's message, which tells the two paths apart, then takes the main
	 * screen the task started.
	 */
	private static MainActivity finish(MainActivity main, int message) {
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals(main.getString(message), shadowOf(progress).getMessage().toString());
		// Runs what the finished task posted back to the main looper, which starts the next
		// screen.
		idle(0);
		MainActivity finished = next(main, MainActivity.class);
		assertEquals(BaseActivity.STEP_FINISHED, finished.mStep);
		assertEquals(new File(BaseActivity.outputDir, "video_audio.mp4").getPath(), finished.mFileFinal);
		return finished;
	}

	@Test
	public void createWithSlowMotionEndsHalfSpeed() throws Exception {
		recordBoth();
		ProcessActivity.naSetVideoSize(320, 240);
		MainActivity finished = finish(create(true), R.string.progress_message_1);
		// 15 + 13.286 + 2 * 1.314 = 30.914 s: the first clip as recorded, then the second clip's
		// 14.6 s, of which its last 1.314 s take twice as long.
		assertEquals(15 + 13.286 + 2 * 1.314, seconds(finished.mFileFinal, "vide"), 0.1);
		// The video track takes the width set by naSetVideoSize, 320.
		assertEquals(320, MovieCreator.build(finished.mFileFinal).getTracks().get(0).getTrackMetaData().getWidth(), 0);
		assertEquals(30, seconds(finished.mFileFinal, "soun"), 0.1);
	}

	@Test
	public void createWithoutSlowMotionJoinsTheClips() throws Exception {
		recordBoth();
		MainActivity finished = finish(create(false), R.string.progress_message_5);
		Movie movie = MovieCreator.build(finished.mFileFinal);
		assertEquals(2, movie.getTracks().size());
		// 150 + 146 = 296 samples: 15 s and 14.6 s of video at 10 frames a second.
		assertEquals(150 + 146, movie.getTracks().get(0).getSamples().size());
		assertEquals(15 + 14.6, seconds(finished.mFileFinal, "vide"), 0.1);
		assertEquals(30, seconds(finished.mFileFinal, "soun"), 0.1);
	}

	private static void assertProcessingError(MainActivity main) {
		idle(0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(main.getString(R.string.error_message_processing), shadowOf(dialog).getMessage().toString());
		// No next screen is started, and the main screen stays at the second-video step.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(BaseActivity.STEP_SECOND_VIDEO, main.mStep);
	}

	@Test
	public void clipsThatCantBeReadShowTheProcessingError() throws Exception {
		recordBoth();
		File first = new File(tempDir(), "HS_FIRST_PART.mp4");
		File second = new File(tempDir(), "HS_SECOND_PART.mp4");
		File out = new File(tempDir(), "out.mp4");
		// A first clip that can't be opened gives ERROR_OPEN_FILE1, and an output in a folder that
		// doesn't exist gives ERROR_OPEN_FILE.
		assertEquals(ProcessActivity.ERROR_OPEN_FILE1, ProcessActivity.naProcess("nowhere.mp4", 15000, second.getPath(), 14600, out.getPath(), 0.91f));
		assertEquals(ProcessActivity.ERROR_OPEN_FILE, ProcessActivity.naProcess(first.getPath(), 15000, second.getPath(), 14600, "/nowhere/out.mp4", 0.91f));

		// The main screen starts while both clips exist, so it is at the second-video step; the
		// second clip is deleted only after that.
		MainActivity main = startMain();
		second.delete();
		assertEquals(ProcessActivity.ERROR_OPEN_FILE2, ProcessActivity.naProcess(first.getPath(), 15000, second.getPath(), 14600, out.getPath(), 0.91f));
		((CheckBox) main.findViewById(R.id.enable_slow_motion)).setChecked(true);
		main.findViewById(R.id.create).performClick();
		assertProcessingError(main);

		recordBoth();
		// The first clip is now plain text, not a movie, and this must also end in the processing
		// error on the path without slow motion.
		Files.write(first.toPath(), "not a movie".getBytes());
		assertProcessingError(create(false));
	}
}
