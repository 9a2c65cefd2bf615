/*
 * Exercises MainMenu's startup and buttons: restoring login and download state from shared
 * preferences, the offline toast, the news ticker's retried download, and the intents started by
 * share, add music, remove ads and top apps. The ticker test swaps the activity's page fields for
 * Replies URLs so each reply can be scripted and counted.
 */
package com.melvivik.musicpromotion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.melvivik.musicvaultfree.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// Jobs of the main screen: launch, ticker, share, add music, remove ads, top apps.
public class MainMenuTest extends AppTest {

	@Test
	public void launchRestoresTheSavedState() throws Exception {
		// MyPrefsFile is where the saved login and download count are read from; commit writes
		// them before the activity exists.
		RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", 0).edit()
				.putInt("LOGGED_IN", 1).putString("USER_NAME", "ann").putInt("DOWNLOAD_COUNT", 4).commit();
		launch(MainMenu.class);
		assertEquals(1, MainMenu.loggedIn);
		assertEquals("ann", MainMenu.USER_NAME);
		assertEquals(4, MainMenu.DOWNLOAD_COUNT);
		// The rater keeps its own preferences, and one launch must be counted exactly once.
		assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0).getInt("launch_count", 0));
	}

	@Test
	public void withoutANetworkAToastSaysSo() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is what makes the connectivity check fail.
		shadowOf(cm).setActiveNetworkInfo(null);
		MainMenu main = launch(MainMenu.class);
		assertEquals("This app requires an internet connection", ShadowToast.getTextOfLatestToast());
		assertEquals("Loading...", ((TextView) main.findViewById(R.id.newsticker)).getText().toString());
	}

	@Test
	public void aFailedTickerDownloadIsRetriedLaterUntilTextArrives() throws Exception {
		// an empty reply, none at all, then the text
		Replies replies = new Replies("", null, "[{\"tickertext\":\"Back again\"}]");
		// onCreate's download first; the one onResume starts goes to the page below
		ActivityController<MainMenu> controller = Robolectric.buildActivity(MainMenu.class).create();
		MainMenu main = controller.get();
		TextView ticker = (TextView) main.findViewById(R.id.newsticker);
		// The first download has to settle before the page is swapped, or its request could be
		// counted among the scripted replies.
		waitFor(() -> !"Loading...".contentEquals(ticker.getText()));
		main.tickerphp = replies.url();
		controller.start().resume();
		// tickerurl being set shows that the download started by resume has begun.
		waitFor(() -> main.tickerurl != null);
		// not again at once
		soon();
		assertEquals(1, replies.count());
		assertEquals("Loading...", ticker.getText().toString());
		// Time is advanced step by step until the text shows; three counted requests means both
		// failed replies were each followed by a retry.
		waitFor(() -> {
			later();
			return "Back again".contentEquals(ticker.getText());
		});
		assertEquals(3, replies.count());

		// a screen that is closing tries no more
		Replies none = new Replies((String) null);
		main.tickerphp = none.url();
		main.tickerurl = null;
		controller.pause().resume();
		waitFor(() -> main.tickerurl != null);
		// Finishing while the single failed request is outstanding must cancel the retry, so the
		// count stays at one after time moves on.
		main.finish();
		soon();
		later();
		soon();
		assertEquals(1, none.count());
	}

	@Test
	public void shareOpensAChooserWithTheShareText() {
		MainMenu main = launch(MainMenu.class);
		click(main, "Share");
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// Only the store link is checked, so the wording around it may change.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.melvivik.musicvaultfree"));
	}

	@Test
	public void addMusicAsksTwiceThenOpensAnEmail() {
		MainMenu main = launch(MainMenu.class);
		click(main, "Add Music");
		// The first answer is declined, so no activity may start.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertNull(shadowOf(main).getNextStartedActivity());

		click(main, "Add Music");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		AlertDialog instructions = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Adding Music", shadowOf(instructions).getTitle().toString());
		instructions.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent email = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The email intent is wrapped in a chooser, hence the nested extra.
		assertArrayEquals(new String[] { "submissions@songhub.example" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	@Test
	public void removeAdsOpensThePaidAppsPage() {
		MainMenu main = launch(MainMenu.class);
		click(main, "Remove Ads");
		assertEquals("market://details?id=com.melvivik.musicvault", shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void topAppsOpensTheAdWall() throws Exception {
		MainMenu main = launch(MainMenu.class);
		click(main, "Top Apps");
		AppWall wall = next(main, AppWall.class);
		// The ad wall loads its page in the WebView, and the last URL loaded there is what is
		// compared.
		assertEquals("https://ad.leadboltads.net/show_app_wall?section_id=304543416",
				shadowOf((android.webkit.WebView) wall.findViewById(R.id.webview)).getLastLoadedUrl());
	}
}
