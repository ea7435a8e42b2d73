/*
 * Keeps a launch count and a never-ask flag in the private "apprater" preferences. Each
 * app_launched call adds one to the count and, from the seventh launch on, shows the rate dialog.
 * The dialog's buttons either zero the count or set the flag. Every write uses commit, so it is on
 * disk before the call returns.
 */
package com.selsalor.shake.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts the app's launches and, once LAUNCHES_UNTIL_PROMPT of them add up, asks the user to rate
 * the app: Rate opens the store's page, Later starts the count again, Never stops asking.
 */
public class AppRater {
	/**
	 * Name of the preferences file that holds both keys below, separate from any other preferences
	 * of the app.
	 */
	private static final String PREFS = "apprater";
	private static final String KEY_COUNT = "launch_count";
	private static final String KEY_NEVER = "dont_show_again";

	/**
	 * Example: launches 1 to 6 only count; the seventh shows the prompt.
	 */
	public static final int LAUNCHES_UNTIL_PROMPT = 7;

	/**
	 * Call once per launch. With a stored count of 6, the call saves 7 and shows the dialog. A
	 * dialog closed without pressing a button leaves 7 stored, so the next launch saves 8 and
	 * shows it again.
	 */
	public static void app_launched(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// Once the flag is set, the count is neither read nor written again.
		if (prefs.getBoolean(KEY_NEVER, false))
			return;
		int count = prefs.getInt(KEY_COUNT, 0) + 1;
		prefs.edit().putInt(KEY_COUNT, count).commit();
		if (count >= LAUNCHES_UNTIL_PROMPT)
			showRateDialog(context, prefs);
	}

	private static void showRateDialog(final Context context, final SharedPreferences prefs) {
		new AlertDialog.Builder(context).setTitle("Rate this app")
				.setMessage("If you enjoy this app, please take a moment to rate it. Thanks for your support!")
				.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + context.getPackageName())));
						// Rating also sets the never flag, so the prompt stops once the store page
						// has been opened.
						prefs.edit().putBoolean(KEY_NEVER, true).commit();
					}
				}).setNeutralButton("Remind me later", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Zeroing the count means seven more launches before the next prompt.
						prefs.edit().putInt(KEY_COUNT, 0).commit();
					}
				}).setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(KEY_NEVER, true).commit();
					}
				}).show();
	}
}
