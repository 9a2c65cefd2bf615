/*
 * Covers three behaviours end to end: logging out from the account popup on the genre screen, a
 * song row's cover image arriving after a placeholder, and the rate prompt that depends on how
 * many times MainMenu was launched. Background work is awaited with waitFor and idle before the
 * checks on toasts, views, dialogs and MainMenu's static login fields.
 */
package com.melvivik.musicpromotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.melvivik.musicvaultfree.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// The account popup, a row's image and the rate prompt.
public class ClassesTest extends AppTest {

	/**
	 * The cover the first row of the song list is expected to load; the recycled case adds a query
	 * to it to get a second, distinct cache key.
	 */
	static final String COVER = "http://songhub.example/files/cover.png";

	@Test
	public void logoutThroughTheAccountPopup() throws Exception {
		loggedIn("ann");
		GenreClass genres = launch(GenreClass.class);
		click(genres, "Account");
		click(popup().getContentView(), "Logout");
		assertEquals("You are now logged out", ShadowToast.getTextOfLatestToast());
		assertEquals(0, MainMenu.loggedIn);
		assertNull(MainMenu.USER_NAME);
		assertTrue(!popup().isShowing());
		// A second logout, after the first cleared the state, must report that nobody was logged
		// in instead of logging out again.
		click(genres, "Account");
		click(popup().getContentView(), "Logout");
		assertEquals("You were not logged in", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRowShowsAPlaceholderThenItsOwnImage() throws Exception {
		SongList songs = launch(SongList.class);
		ListView list = SongListTest.loaded(songs);
		View first = row(list, 0);
		ImageView image = (ImageView) first.findViewById(R.id.avatar);
		assertNotNull(image.getDrawable());
		// The row counts as done only when its spinner is gone and its drawable holds the very
		// bitmap cached under the cover URL.
		waitFor(() -> first.findViewById(R.id.progress_bar).getVisibility() == View.GONE
				&& ((BitmapDrawable) image.getDrawable()).getBitmap() == ImageManager.cache.get(COVER));

		// a row recycled for another song before its image came keeps its placeholder
		String url = COVER + "?recycled";
		ImageView recycled = new ImageView(songs);
		ProgressBar progress = new ProgressBar(songs);
		recycled.setTag(url);
		new ImageManager(songs).displayImage(url, songs, recycled, progress);
		BitmapDrawable placeholder = (BitmapDrawable) recycled.getDrawable();
		assertEquals(View.VISIBLE, progress.getVisibility());
		// Changing the tag before the download lands makes the view belong to another URL, so the
		// finished image must not be set on it.
		recycled.setTag(COVER);
		waitFor(() -> ImageManager.cache.containsKey(url));
		idle();
		assertSame(placeholder, recycled.getDrawable());
	}

	@Test
	public void theRatePromptComesAfterFiveLaunches() throws Exception {
		for (int i = 0; i < 4; i++)
			launch(MainMenu.class);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		MainMenu main = launch(MainMenu.class);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent market = shadowOf(main).getNextStartedActivity();
		assertEquals("market://details?id=com.melvivik.musicvaultfree", market.getDataString());
		// Clearing the recorded dialogs means the last check sees only what the sixth launch
		// shows, after the positive answer was given.
		ShadowAlertDialog.reset();
		launch(MainMenu.class);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
