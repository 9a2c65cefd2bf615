/*
 * Shows the leaderboard period buttons, each of which opens TopTen with the number in the button's
 * tag. On creation it loads the user name, login state and download count from the "MyPrefsFile"
 * preferences into MainMenu's static fields. On stop and on destroy it writes the name and login
 * state back, so login changes made on other screens carry across. The play and pause buttons
 * reach MyService only while MainMenu marks the service as running.
 */
package com.melvivik.musicpromotion;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.melvivik.musicvaultfree.R;
import com.mobclix.android.sdk.Mobclix;

public class Leaderboards extends Activity {

	static LinearLayout leaderboardLayout;
	SharedPreferences settings;
	SharedPreferences.Editor editor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.leaderboards);

		settings = getSharedPreferences("MyPrefsFile", 0);
		MainMenu.loggedIn = settings.getInt("LOGGED_IN", 0);
		MainMenu.USER_NAME = settings.getString("USER_NAME", null);
		MainMenu.DOWNLOAD_COUNT = settings.getInt("DOWNLOAD_COUNT", 0);

		Mobclix.onCreate(this);

		leaderboardLayout = (LinearLayout) findViewById(R.id.songfooter);
		// The footer copies the visibility of MainMenu's footer when one exists; otherwise it
		// keeps the layout's own setting.
		if (MainMenu.ll2 != null)
			leaderboardLayout.setVisibility(MainMenu.ll2.getVisibility());

		Button playsong = (Button) findViewById(R.id.btnPlay);
		Button pause = (Button) findViewById(R.id.btnPause);
		pause.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (MainMenu.serviceRunning == 1)
					MyService.pauseSong();
			}
		});
		playsong.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (MainMenu.serviceRunning == 1)
					MyService.playSong();
			}
		});
	}

	// each period's button carries TopTen's method (0 today ... 5 all time) as its tag
	public void onClickPeriod(View v) {
		Intent intent = new Intent(this, TopTen.class);
		// The tag must be a String holding an integer, because the cast and parseInt throw on
		// anything else.
		intent.putExtra("method", Integer.parseInt((String) v.getTag()));
		startActivity(intent);
	}

	@Override
	public void onStop() {
		super.onStop();
		saveLogin();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		saveLogin();
	}

	private void saveLogin() {
		// A new editor is taken on each save. The download count is not written here, only read in
		// onCreate.
		editor = getSharedPreferences("MyPrefsFile", 0).edit();
		editor.putString("USER_NAME", MainMenu.USER_NAME);
		editor.putInt("LOGGED_IN", MainMenu.loggedIn);
		editor.commit();
	}
}
