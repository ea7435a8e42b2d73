/*
 * Drives AppRater through the launches the main screen and the tests make, and checks the dialog's
 * three buttons. The main screen's own start counts as launch 1, so each helper call counts on
 * from there.
 */
package com.selsalor.shake.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.selsalor.shake.ui.AppTestCase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class AppRaterTest extends AppTestCase {
	private Activity activity;

	@Before
	public void firstLaunch() {
		// MainActivity counts its own first launch.
		activity = startMain();
	}

	/** Launches until the prompt shows, checking that it doesn't show before. */
	private AlertDialog launchUntilPrompt() {
		// With the prompt at 7, this loop runs for i from 1 to 5, bringing the count from 2 to 6
		// with no dialog.
		for (int i = 1; i < AppRater.LAUNCHES_UNTIL_PROMPT - 1; i++) {
			AppRater.app_launched(activity);
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		}
		AppRater.app_launched(activity);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		// Forgets the dialog, so later null checks see only dialogs shown after this point.
		ShadowAlertDialog.reset();
		return prompt;
	}

	private static void press(AlertDialog prompt, int button) {
		prompt.getButton(button).performClick();
		// Runs whatever the click posted to the main looper.
		idle(0);
	}

	@Test
	public void neverStopsThePrompt() {
		press(launchUntilPrompt(), DialogInterface.BUTTON_NEGATIVE);
		// Fourteen more launches, twice the threshold, and still no prompt, because Never set the
		// flag.
		for (int i = 0; i < 2 * AppRater.LAUNCHES_UNTIL_PROMPT; i++)
			AppRater.app_launched(activity);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void laterCountsAgainAndRateOpensTheStorePage() {
		press(launchUntilPrompt(), DialogInterface.BUTTON_NEUTRAL);
		// Later zeroed the count, so this is launch 1. The helper's five quiet launches and its
		// prompt then reach 7 again.
		AppRater.app_launched(activity);
		press(launchUntilPrompt(), DialogInterface.BUTTON_POSITIVE);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("market://details?id=com.selsalor.shake"), store.getData());
	}
}
