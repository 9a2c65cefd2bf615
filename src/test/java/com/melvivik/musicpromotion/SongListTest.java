/*
 * Drives the song and genre lists through the screens that open them: search, genres, music and a
 * tap on a row. A list counts as loaded once its adapter exists and its loading dialog has closed.
 * Expected names and counts are those of the test backend's data, and play counts are read back
 * from it through Backend.
 */
package com.melvivik.musicpromotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melvivik.musicvaultfree.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SongListTest extends AppTest {

	static ListView loaded(SongList songs) throws Exception {
		ListView list = (ListView) songs.findViewById(R.id.ListViewId);
		waitFor(() -> list.getAdapter() != null && !songs.dialog.isShowing());
		return list;
	}

	static String name(ListView list, int position) {
		return ((TextView) row(list, position).findViewById(R.id.message)).getText().toString();
	}

	@Test
	public void searchListsTheMatchingSongs() throws Exception {
		MainMenu main = launch(MainMenu.class);
		click(main, "Search");
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.entry)).setText("rain");
		dialog.findViewById(R.id.button111).performClick();
		SongList songs = next(main, SongList.class);
		// The query is upper-cased before it reaches SongList, so typing rain searches for RAIN.
		assertEquals("RAIN", songs.getIntent().getStringExtra("query"));
		ListView list = loaded(songs);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Nora Vale - City Rain", name(list, 0));
	}

	@Test
	public void aGenreListsItsSongs() throws Exception {
		MainMenu main = launch(MainMenu.class);
		click(main, "Genres");
		GenreClass genres = next(main, GenreClass.class);
		ListView genreList = (ListView) genres.findViewById(R.id.ListViewId);
		// The test data has five genres, the last of them Rock with two songs.
		waitFor(() -> genreList.getAdapter() != null && genreList.getAdapter().getCount() == 5);
		// the popup's refresh loads the genres again, without doubling them
		click(genres, "Account");
		click(popup().getContentView(), "Refresh");
		waitFor(() -> !genres.dialog.isShowing());
		assertEquals(5, genreList.getAdapter().getCount());
		View rock = row(genreList, 4);
		assertEquals("Rock", ((TextView) rock.findViewById(R.id.genrelistview)).getText().toString());
		assertEquals("(2)", ((TextView) rock.findViewById(R.id.genrecount)).getText().toString());
		rock.performClick();
		ListView list = loaded(next(genres, SongList.class));
		assertEquals(2, list.getAdapter().getCount());
		// Each row of a genre's list carries that genre, checked here on the second row.
		assertEquals("Rock", ((TextView) row(list, 1).findViewById(R.id.username)).getText().toString());
	}

	@Test
	public void aGenreListThatFailsIsLoadedAgainLater() throws Exception {
		GenreClass genres = launch(GenreClass.class);
		ListView genreList = (ListView) genres.findViewById(R.id.ListViewId);
		waitFor(() -> genreList.getAdapter() != null && genreList.getAdapter().getCount() == 5);
		// a reply that can't be read, none at all, then the genres
		Replies replies = new Replies("oops", null, Backend.post("genrephp.php", "").toString());
		// Pointing genrephp at the scripted URL makes the refresh use those replies in order.
		genres.genrephp = replies.url();
		click(genres, "Account");
		click(popup().getContentView(), "Refresh");
		// linkurl being set shows that the refresh request has been made.
		waitFor(() -> genres.linkurl != null);
		soon();
		assertEquals(1, replies.count());
		assertEquals("Loading failed, trying again", ShadowToast.getTextOfLatestToast());
		// The failure leaves no loading dialog up while the retry waits.
		noDialogShows();
		waitFor(() -> {
			later();
			// Three requests, two failed and one good, must end with the dialog closed and the
			// five genres back.
			return replies.count() == 3 && !genres.dialog.isShowing();
		});
		assertEquals(5, genreList.getAdapter().getCount());
	}

	@Test
	public void musicListsAllSongs() throws Exception {
		MainMenu main = launch(MainMenu.class);
		click(main, "Music");
		AppWall wall = next(main, AppWall.class);
		click(wall, "Close");
		ListView list = loaded(next(wall, SongList.class));
		// Music shows all six songs of the test data, the first by The Larks.
		assertEquals(6, list.getAdapter().getCount());
		assertEquals("The Larks - Morning Light", name(list, 0));
	}

	@Test
	public void tappingASongPlaysIt() throws Exception {
		SongList songs = launch(SongList.class);
		ListView list = loaded(songs);
		// The play count is read before the tap so that the increment can be checked afterwards.
		int plays = Backend.count("play", "2");
		View row = row(list, 1);
		// Waiting for the cover to be cached lets the check on SongList.bitmap below compare
		// against a settled entry.
		waitFor(() -> ImageManager.cache.containsKey("http://songhub.example/files/cover.png"));
		row.performClick();
		assertEquals(View.VISIBLE, SongList.ll.getVisibility());
		MyService service = startedService();
		assertEquals("Now Playing: Nora Vale - City Rain", ShadowToast.getTextOfLatestToast());
		waitFor(() -> player().isPlaying());
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(SongList.class.getName(), shadowOf(shadowOf(nm).getNotification(499).contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(ImageManager.cache.get("http://songhub.example/files/cover.png"), SongList.bitmap);
		// A play is recorded on the backend in the background, so the new count is awaited rather
		// than asserted at once.
		waitFor(() -> Backend.count("play", "2") == plays + 1);
		stop(service);
	}
}
