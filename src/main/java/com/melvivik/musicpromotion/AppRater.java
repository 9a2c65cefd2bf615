/*
 * Keeps a launch count in the "apprater" preferences and, from the fifth launch on, shows a
 * three-button rating dialog on each launch until the user picks Rate or No, thanks. Both of those
 * set a flag that ends all later counting. Remind me later resets the count, so the dialog comes
 * back five launches later.
 */
package com.melvivik.musicpromotion;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

// Counts launches and, from the fifth on, asks the user to rate the app.
public class AppRater {

	private final static String APP_PNAME = "com.melvivik.musicvaultfree";
	private final static int LAUNCHES_UNTIL_PROMPT = 5;

	public static void app_launched(final Context context) {
		SharedPreferences prefs = context.getSharedPreferences("apprater", 0);
		if (prefs.getBoolean("dontshowagain", false))
			return;
		final SharedPreferences.Editor editor = prefs.edit();
		// The count is stored before the threshold check, so every launch up to the prompt is
		// counted even when nothing is shown.
		int launches = prefs.getInt("launch_count", 0) + 1;
		editor.putInt("launch_count", launches);
		editor.commit();
		// Launch five is the first one not below the limit. With counts 1 to 4 the method returns
		// early, and from 5 on the dialog appears on each launch until a button resets or stops
		// the count.
		if (launches < LAUNCHES_UNTIL_PROMPT)
			return;

		new AlertDialog.Builder(context)
		.setTitle("Rate this app")
		.setMessage("If you enjoy this app, please take a moment to rate it. Thanks for your support!")
		.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The editor made at launch time is reused by all three listeners, and each
				// commits its own change.
				editor.putBoolean("dontshowagain", true).commit();
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME)));
			}
		})
		.setNeutralButton("Remind me later", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// count the launches again from zero
				editor.putInt("launch_count", 0).commit();
			}
		})
		.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				editor.putBoolean("dontshowagain", true).commit();
			}
		})
		.show();
	}
}
