/*
 * Tests the menu of the finished screen. It opens when the movie ends, on back, and from the
 * settings button. In the free version saving is refused; with premium the movie is saved and
 * shared. Upload hands the movie to the uploader package. Each test starts MainActivity with three
 * file extras, which put it at the finished step. Ownership of the premium item is set through
 * PlayStore and reset after each test.
 */
package com.selsalor.shake.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.android.vending.billing.PlayStore;
import com.selsalor.shake.R;
import com.selsalor.shake.billing.InAppPurchase;
import com.selsalor.shake.ui.view.CustomVideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

public class FinishedMenuTest extends AppTestCase {
	private File movie;

	@Before
	public void finishedMovie() throws Exception {
		// AsyncTasks, such as the save, do their work at once on the test thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		recordBoth();
		// The first clip serves as the finished movie, so a saved copy can be compared byte for
		// byte.
		movie = copyClip("first.mp4", new File(tempDir(), "video_audio.mp4"));
	}

	@After
	public void unpaid() {
		// Ownership is static in PlayStore, so it is reset to keep the premium test from leaking
		// into the others.
		PlayStore.setOwned(InAppPurchase.SKU_PREMIUM, false);
	}

	private MainActivity finished() {
		MainActivity main = start(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra(BaseActivity.KEY_FILE_1, new File(tempDir(), "HS_FIRST_PART.mp4").getPath())
				.putExtra(BaseActivity.KEY_FILE_2, new File(tempDir(), "HS_SECOND_PART.mp4").getPath())
				.putExtra(BaseActivity.KEY_FILE_FINAL, movie.getPath()));
		assertEquals(BaseActivity.STEP_FINISHED, main.mStep);
		return main;
	}

	/**
	 * The menu, once it is showing. A device prepares it on every show, Robolectric on the first
	 * only: the test does the rest.
	 */
	private static Dialog menu(MainActivity main) {
		Dialog menu = ShadowDialog.getLatestDialog();
		assertTrue(menu.isShowing());
		// Called by hand after each show, so the buttons' visibility follows the current premium
		// and saved state.
		main.onPrepareDialog(BaseActivity.DIALOG_FINISHED, menu);
		return menu;
	}

	private static void press(Dialog menu, int button) {
		menu.findViewById(button).performClick();
		idle(0);
	}

	@Test
	public void menuOpensWhenTheMovieEndsOnBackAndFromSettings() {
		MainActivity main = finished();
		CustomVideoView video = main.findViewById(R.id.video_final);
		video.performClick();
		surface(video.findViewById(R.id.video), true);
		assertTrue(video.isPlaying());
		assertNull(ShadowDialog.getLatestDialog());
		// 30000 ms is the length every player reports, so the movie has ended by then; the menu
		// shows only then, not during playback.
		idle(30000);
		assertFalse(video.isPlaying());
		press(menu(main), R.id.button_replay);
		// Replay closes the menu.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		main.onBackPressed();
		press(menu(main), R.id.button_replay);
		main.findViewById(R.id.button_settings).performClick();
		// The menu's back button returns to the setup screen at the second-video step, with no
		// finished movie.
		press(menu(main), R.id.button_back);
		MainActivity setup = next(main, MainActivity.class);
		assertEquals(BaseActivity.STEP_SECOND_VIDEO, setup.mStep);
		assertNull(setup.mFileFinal);
	}

	@Test
	public void freeVersionCantSaveAndStaysFreeAfterUpgrade() {
		MainActivity main = finished();
		main.onBackPressed();
		assertEquals(View.VISIBLE, menu(main).findViewById(R.id.button_upgrade).getVisibility());
		assertEquals(View.GONE, menu(main).findViewById(R.id.button_share_youtube).getVisibility());
		press(menu(main), R.id.button_save);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Saving is not possible in the free version"));
		// No save folder is made when saving is refused.
		assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "HarlemVideos").exists());

		press(menu(main), R.id.button_upgrade);
		// Pressing upgrade does not by itself make the screen premium here.
		assertFalse(main.isPremium());
	}

	@Test
	public void premiumSavesTheMovieThenSharesIt() throws Exception {
		PlayStore.setOwned(InAppPurchase.SKU_PREMIUM, true);
		MainActivity main = finished();
		main.onBackPressed();
		assertEquals(View.GONE, menu(main).findViewById(R.id.button_upgrade).getVisibility());
		press(menu(main), R.id.button_save);

		File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "HarlemVideos").listFiles();
		assertEquals(1, saved.length);
		// The saved name is the prefix, then a group of 8 digits and a group of 6 digits,
		// separated by underscores.
		assertTrue(saved[0].getName().matches("MyHarlemShakeVideo_\\d{8}_\\d{6}\\.mp4"));
		assertArrayEquals(Files.readAllBytes(movie.toPath()), Files.readAllBytes(saved[0].toPath()));
		// The saved file is handed to the media scanner, and nothing else is.
		assertEquals(Collections.singleton(saved[0].getAbsolutePath()), ShadowMediaScannerConnection.getSavedPaths());
		// The toast text has two spaces before the path.
		assertEquals("Saved file  " + saved[0].getAbsolutePath(), ShadowToast.getTextOfLatestToast());
		// Share shows only once the movie is saved.
		assertEquals(View.VISIBLE, menu(main).findViewById(R.id.button_share_youtube).getVisibility());

		// Clears earlier started intents, so the share intent is the next one read.
		shadowOf(main).clearNextStartedActivities();
		press(menu(main), R.id.button_share_youtube);
		Intent share = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("video/*", share.getType());
		assertEquals(Uri.fromFile(saved[0]), share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void uploadHandsTheMovieToTheUploaderOrToasts() {
		MainActivity main = finished();
		main.onBackPressed();
		press(menu(main), R.id.button_upload);
		Intent upload = shadowOf(main).getNextStartedActivity();
		assertEquals("com.google.android.apps.uploader", upload.getComponent().getPackageName());
		// Upload sends the finished movie itself, not a saved copy.
		assertEquals(Uri.fromFile(movie), upload.getParcelableExtra(Intent.EXTRA_STREAM));

		// From here, startActivity throws when no activity can handle the intent, as on a device
		// without the uploader, so the menu falls back to a toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		main.onBackPressed();
		press(menu(main), R.id.button_upload);
		assertEquals("You don't have Youtube Installed", ShadowToast.getTextOfLatestToast());
	}
}
