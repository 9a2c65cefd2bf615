package com.melvivik.musicpromotion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.melvivik.musicvaultfree.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

// A song's page in TopTen and Favorites: open, play, rate, favorite, download, comment.
public class SongPageTest extends AppTest {

	static final String LARKS = "The Larks - Morning Light", RAIN = "Nora Vale - City Rain", TIDE = "Harbor Kids - Low Tide";

	// the all-time leaderboards, loaded
	static TopTen topTen() throws Exception {
		TopTen top = Robolectric.buildActivity(TopTen.class,
				new android.content.Intent(RuntimeEnvironment.getApplication(), TopTen.class).putExtra("method", 5)).setup().get();
		ListView list = (ListView) top.findViewById(R.id.ListViewId);
		int rows = LeaderboardsTest.rows("All-Time");
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows + 3);
		return top;
	}

	// taps the song's first row and waits for its page
	static void open(android.app.Activity screen, String name) throws Exception {
		tapRow(screen, name);
		waitFor(() -> !((Button) header(screen).findViewById(R.id.favoritebutton)).getText().toString().isEmpty());
		idle();
	}

	static void tapRow(android.app.Activity screen, String name) {
		ListView list = (ListView) screen.findViewById(R.id.ListViewId);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (!list.getAdapter().isEnabled(i))
				continue;
			View row = row(list, i);
			if (name.equals(((TextView) row.findViewById(R.id.message)).getText().toString())) {
				row.performClick();
				return;
			}
		}
		throw new AssertionError("no row for " + name);
	}

	// no download folder, so a download fails
	static void noDownloadFolder() {
		File folder = new File(Environment.getExternalStorageDirectory(), "download");
		File[] files = folder.listFiles();
		if (files != null)
			for (File file : files)
				file.delete();
		folder.delete();
	}

	static View header(android.app.Activity screen) {
		return screen instanceof TopTen ? ((TopTen) screen).header1 : ((Favorites) screen).header1;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static void tap(View root, int id) {
		root.findViewById(id).performClick();
	}

	static String user() {
		String name = AccountTest.newName();
		loggedIn(name);
		return name;
	}

	@Test
	public void openingASongShowsItsPage() throws Exception {
		Backend.post("addcomment.php", "usercomment=zoe&thecomment=Lovely&thesong=1");
		int views = Backend.count("view", "1");
		TopTen top = topTen();
		open(top, LARKS);
		View header = top.header1;
		assertEquals(1, top.flipper.getDisplayedChild());
		assertEquals(LARKS, text(header, R.id.tvTrack));
		assertEquals("A bright guitar song about early starts.", text(header, R.id.tvDescription));
		assertEquals(View.VISIBLE, header.findViewById(R.id.tvDescription).getVisibility());
		assertEquals(View.VISIBLE, top.tvLink1.getVisibility());
		assertEquals("http://larks.example", top.tvLink1.getText().toString());
		assertEquals(View.GONE, top.tvLink3.getVisibility());
		assertTrue(text(header, R.id.tvPlays).startsWith("Plays: "));
		waitFor(() -> top.cmAdapterz.getCount() > 0);
		assertEquals("Lovely", ((TopTen.CommentRecord) top.cmAdapterz.getItem(top.cmAdapterz.getCount() - 1)).commentz);
		waitFor(() -> Backend.count("view", "1") == views + 1);

		top.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(0, top.flipper.getDisplayedChild());
		open(top, RAIN);
		assertEquals(View.GONE, header.findViewById(R.id.tvDescription).getVisibility());
		assertEquals(View.GONE, top.tvLink1.getVisibility());
		assertEquals(View.GONE, top.tvLinker.getVisibility());
	}

	@Test
	public void playStartsTheServiceAndShowsTheFooters() throws Exception {
		launch(MainMenu.class);
		TopTen top = topTen();
		open(top, LARKS);
		int plays = Backend.count("play", "1");
		tap(top.header1, R.id.playbutton1);
		MyService service = startedService();
		assertEquals("Now Playing: " + LARKS, ShadowToast.getTextOfLatestToast());
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(TopTen.class.getName(), shadowOf(shadowOf(nm).getNotification(499).contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(View.VISIBLE, TopTen.topLayout.getVisibility());
		assertEquals(View.VISIBLE, MainMenu.ll2.getVisibility());
		waitFor(() -> Backend.count("play", "1") == plays + 1);
		stop(service);
	}

	@Test
	public void aSecondRatingUpdatesTheFirst() throws Exception {
		user();
		TopTen top = topTen();
		open(top, RAIN);
		((RatingBar) top.header1.findViewById(R.id.ratingbar2)).setRating(4);
		tap(top.header1, R.id.ratingbutton);
		waitForToast("Rating submitted");
		((RatingBar) top.header1.findViewById(R.id.ratingbar2)).setRating(2);
		tap(top.header1, R.id.ratingbutton);
		waitForToast("Rating updated");
		assertTrue(Backend.song("2").getInt("rating_count") >= 1);
	}

	@Test
	public void favoriteAddsAndRemoves() throws Exception {
		String user = user();
		TopTen top = topTen();
		open(top, TIDE);
		Button favorite = (Button) top.header1.findViewById(R.id.favoritebutton);
		assertEquals("Add to Favorites", favorite.getText().toString());
		favorite.performClick();
		waitForToast("Favorites updated");
		assertEquals("Remove from Favorites", favorite.getText().toString());
		assertEquals(1, Backend.post("favoriteslist.php", "username=" + user).length());
		ShadowToast.reset();
		favorite.performClick();
		waitForToast("Favorites updated");
		assertEquals("Add to Favorites", favorite.getText().toString());
		assertEquals(0, Backend.post("favoriteslist.php", "username=" + user).length());
	}

	@Test
	public void downloadSavesTheSongAndCountsIt() throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "download");
		folder.mkdirs();
		user();
		TopTen top = topTen();
		open(top, LARKS);
		int downloads = Backend.count("download", "1");
		tap(top.header1, R.id.downloadbutton3);
		waitForToast(LARKS + " downloaded to: " + Environment.getExternalStorageDirectory() + "/download/");
		assertArrayEquals(Files.readAllBytes(new File("stubs/backend/files/song.wav").toPath()),
				Files.readAllBytes(new File(folder, LARKS + ".mp3").toPath()));
		assertEquals(1, MainMenu.DOWNLOAD_COUNT);
		assertEquals(0, MainMenu.downloadFlag);
		Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(new File(folder, LARKS + ".mp3")), scan.getData());
		waitFor(() -> Backend.count("download", "1") == downloads + 1);

		// a song whose artist allows no downloads shows no button
		top.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		open(top, TIDE);
		assertEquals(View.GONE, top.downloadbutton.getVisibility());
	}

	@Test
	public void downloadIsRefusedPastTenAndWhileAnotherRuns() throws Exception {
		user();
		TopTen top = topTen();
		open(top, LARKS);
		MainMenu.downloadFlag = 1;
		tap(top.header1, R.id.downloadbutton3);
		assertEquals("Wait for current download to finish before starting another", ShadowToast.getTextOfLatestToast());
		MainMenu.downloadFlag = 0;
		MainMenu.DOWNLOAD_COUNT = 10;
		tap(top.header1, R.id.downloadbutton3);
		assertEquals("You have exceeded 10 downloads, buy the $.99 paid app for unlimited downloads.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, MainMenu.downloadFlag);
	}

	@Test
	public void commentIsPostedAndTheListReloads() throws Exception {
		String user = user();
		TopTen top = topTen();
		open(top, TIDE);
		((EditText) top.footer1.findViewById(R.id.etComment)).setText("Great live sound");
		tap(top.footer1, R.id.btnAddComment);
		waitForToast("Thank you for your feedback!");
		waitFor(() -> top.cmAdapterz.getCount() > 0
				&& "Great live sound".equals(((TopTen.CommentRecord) top.cmAdapterz.getItem(top.cmAdapterz.getCount() - 1)).commentz));
		assertEquals(user, ((TopTen.CommentRecord) top.cmAdapterz.getItem(top.cmAdapterz.getCount() - 1)).userz);
	}

	@Test
	public void aFavoriteCheckThatCantBeReadIsMadeAgainLater() throws Exception {
		user();
		TopTen top = topTen();
		Replies replies = new Replies("oops", "[{\"counter\":1}]");
		top.favoritesphp = replies.url();
		tapRow(top, TIDE);
		waitFor(() -> {
			later();
			return "Remove from Favorites".equals(text(top.header1, R.id.favoritebutton));
		});
		assertEquals(2, replies.count());
	}

	@Test
	public void aRatingCommentOrDownloadThatFailsSaysSo() throws Exception {
		noDownloadFolder();
		user();
		TopTen top = topTen();
		open(top, LARKS);
		top.ratedphp = new Replies("[]").url();
		tap(top.header1, R.id.ratingbutton);
		waitForToast("Failed to submit.. try again");
		// a comment that can't be sent stays in the box
		top.addCommentPHP = new Replies((String) null).url();
		EditText comment = (EditText) top.footer1.findViewById(R.id.etComment);
		comment.setText("Lost words");
		tap(top.footer1, R.id.btnAddComment);
		waitForToast("Failed to post comment.. try again");
		assertEquals("Lost words", comment.getText().toString());
		tap(top.header1, R.id.downloadbutton3);
		waitForToast(LARKS + " could not be downloaded.. try again");
		assertEquals(0, MainMenu.downloadFlag);
	}

	@Test
	public void theFavoritesSongPageTakesRepliesItCantUse() throws Exception {
		noDownloadFolder();
		String user = user();
		Backend.post("addfavorites.php", "userview=" + user + "&id=1");
		Favorites favorites = launch(Favorites.class);
		ListView list = (ListView) favorites.findViewById(R.id.ListViewId);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		// a favorite check that can't be read is made again; an empty one changes nothing
		Replies check = new Replies("oops", "[]");
		favorites.favoritesphp = check.url();
		tapRow(favorites, LARKS);
		waitFor(() -> {
			later();
			return check.count() == 2;
		});
		soon();
		assertEquals("", text(favorites.header1, R.id.favoritebutton));
		favorites.ratedphp = new Replies("{}").url();
		tap(favorites.header1, R.id.ratingbutton);
		waitForToast("Failed to submit.. try again");
		favorites.addCommentPHP = new Replies((String) null).url();
		EditText comment = (EditText) favorites.footer1.findViewById(R.id.etComment);
		comment.setText("Lost words");
		tap(favorites.footer1, R.id.btnAddComment);
		waitForToast("Failed to post comment.. try again");
		assertEquals("Lost words", comment.getText().toString());
		tap(favorites.header1, R.id.downloadbutton3);
		waitForToast(LARKS + " could not be downloaded.. try again");
	}

	@Test
	public void eachActionIsRefusedWhenLoggedOut() throws Exception {
		TopTen top = topTen();
		open(top, LARKS);
		tap(top.header1, R.id.ratingbutton);
		assertEquals("You must be logged in to rate a song", ShadowToast.getTextOfLatestToast());
		tap(top.header1, R.id.favoritebutton);
		assertEquals("You must be logged in to add to favorites", ShadowToast.getTextOfLatestToast());
		tap(top.header1, R.id.downloadbutton3);
		assertEquals("You must be logged in to download songs", ShadowToast.getTextOfLatestToast());
		tap(top.footer1, R.id.btnAddComment);
		assertEquals("You must be logged in to leave a comment!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void favoritesListsTheUsersSongs() throws Exception {
		String user = user();
		Backend.post("addfavorites.php", "userview=" + user + "&id=4");
		MainMenu main = launch(MainMenu.class);
		click(main, "Favorites");
		AppWall wall = next(main, AppWall.class);
		click(wall, "Close");
		Favorites favorites = next(wall, Favorites.class);
		ListView list = (ListView) favorites.findViewById(R.id.ListViewId);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		open(favorites, "Mia Sol - Paper Planes");
		assertEquals("Remove from Favorites", text(favorites.header1, R.id.favoritebutton));
		assertEquals(View.VISIBLE, favorites.tvLink1.getVisibility());

		MainMenu.loggedIn = 0;
		click(main, "Favorites");
		assertEquals("Please login to use the favorites feature", ShadowToast.getTextOfLatestToast());
	}
}
