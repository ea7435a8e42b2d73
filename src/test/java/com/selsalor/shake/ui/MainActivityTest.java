/*
 * Tests that start the main screen through startMain and check what it shows. The step it opens at
 * follows from which clip files sit in tempDir() when it starts, so each test copies clips before
 * calling startMain. Tapping a CustomVideoView toggles playback and its overlay. The slow-motion
 * checkbox keeps its value across a fresh start.
 */
package com.selsalor.shake.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.selsalor.shake.R;
import com.selsalor.shake.ui.view.CustomVideoView;

import org.junit.Test;

import java.io.File;

public class MainActivityTest extends AppTestCase {

	@Test
	public void opensAtTheStepThatTheClipsOnDiskGiveAndCopiesTheSong() throws Exception {
		MainActivity main = startMain();
		assertEquals(BaseActivity.STEP_WELCOME, main.mStep);
		assertEquals(main.getString(R.string.title_1), ((TextView) main.findViewById(R.id.title_text)).getText().toString());
		assertTrue(main.findViewById(R.id.button_first).isEnabled());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.create).getVisibility());
		// The song must already be non-empty in the private movies directory after the first
		// start, so startup itself writes it.
		assertTrue(new File(main.getDir("movies", Context.MODE_PRIVATE), BaseActivity.audioFileName).length() > 0);

		copyClip("first.mp4", new File(tempDir(), "HS_FIRST_PART.mp4"));
		// Each startMain builds a new screen that judges its step again from the files now
		// present.
		assertEquals(BaseActivity.STEP_FIRST_VIDEO, startMain().mStep);

		copyClip("second.mp4", new File(tempDir(), "HS_SECOND_PART.mp4"));
		MainActivity both = startMain();
		assertEquals(BaseActivity.STEP_SECOND_VIDEO, both.mStep);
		// The create button shows only once both clips exist; at the welcome step it was
		// INVISIBLE, not GONE.
		assertEquals(View.VISIBLE, both.findViewById(R.id.create).getVisibility());
	}

	@Test
	public void tappingAClipPlaysItAndTappingAgainStopsIt() throws Exception {
		copyClip("first.mp4", new File(tempDir(), "HS_FIRST_PART.mp4"));
		CustomVideoView clip = startMain().findViewById(R.id.video1);
		View overlay = clip.findViewById(R.id.overlay);

		clip.performClick();
		// Playback begins only once the inner video surface is reported ready; the newest entry in
		// players is checked as the MediaPlayer doing the work.
		surface(clip.findViewById(R.id.video), true);
		assertTrue(clip.isPlaying());
		assertTrue(players.get(players.size() - 1).isPlaying());
		assertEquals(View.GONE, overlay.getVisibility());

		clip.performClick();
		surface(clip.findViewById(R.id.video), false);
		assertFalse(clip.isPlaying());
		assertEquals(View.VISIBLE, overlay.getVisibility());
	}

	@Test
	public void slowMotionBoxIsOnByDefaultAndRemembered() {
		CheckBox box = startMain().findViewById(R.id.enable_slow_motion);
		assertTrue(box.isChecked());
		box.performClick();
		// A second start reads the unchecked state back, so the choice outlives the first screen.
		assertFalse(((CheckBox) startMain().findViewById(R.id.enable_slow_motion)).isChecked());
	}
}
