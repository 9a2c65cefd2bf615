/*
 * Checks that TopTen lays out the views, plays and downloads boards for a period as one list, each
 * board a header row followed by its entries, and that a refresh rebuilds the list rather than
 * appending to it. Expected counts and texts come from the same leaderboard pages the app reads,
 * fetched through Backend.
 */
package com.melvivik.musicpromotion;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.melvivik.musicvaultfree.R;

import org.json.JSONArray;
import org.junit.Test;

public class LeaderboardsTest extends AppTest {

	static String text(ListView list, int position, int id) {
		return ((TextView) row(list, position).findViewById(id)).getText().toString();
	}

	// waits until TopTen shows its three sections with all their rows
	static ListView sections(TopTen top, int rows) throws Exception {
		ListView list = (ListView) top.findViewById(R.id.ListViewId);
		// Three header rows plus every entry, so with boards of 10, 10 and 8 entries the adapter
		// must reach 31.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows + 3);
		return list;
	}

	static int rows(String period) throws Exception {
		int rows = 0;
		for (String kind : new String[] { "Views", "Plays", "Downloads" })
			rows += board(kind, period).length();
		return rows;
	}

	static JSONArray board(String kind, String period) throws Exception {
		// The page name carries URL-encoded spaces, so kind Plays and period of%20Week give
		// Top%2010%20Plays%20of%20Week.php.
		return Backend.post("leaderboards/Top%2010%20" + kind + "%20" + period + ".php", "");
	}

	@Test
	public void aPeriodShowsTheThreeTopTens() throws Exception {
		MainMenu main = launch(MainMenu.class);
		click(main, "Leaderboards");
		AppWall wall = next(main, AppWall.class);
		click(wall, "Close");
		Leaderboards boards = next(wall, Leaderboards.class);
		click(boards, "This Week");
		TopTen top = next(boards, TopTen.class);
		assertEquals(2, top.getIntent().getIntExtra("method", -1));
		ListView list = sections(top, rows("of%20Week"));
		JSONArray views = board("Views", "of%20Week"), plays = board("Plays", "of%20Week");
		assertEquals("Top 10 Views", text(list, 0, R.id.list_header_title));
		assertEquals(views.getJSONObject(0).getString("displayname"), text(list, 1, R.id.message));
		assertEquals("Views: " + views.getJSONObject(0).getInt("rank"), text(list, 1, R.id.views));
		// Views take header 0 and rows 1 to views.length(), so the plays header sits at
		// views.length() + 1.
		int p = views.length() + 1;
		assertEquals("Top 10 Plays", text(list, p, R.id.list_header_title));
		assertEquals("Plays: " + plays.getJSONObject(0).getInt("rank"), text(list, p + 1, R.id.views));
		assertEquals("Top 10 Downloads", text(list, p + plays.length() + 1, R.id.list_header_title));
		// Header rows report themselves as disabled in the adapter.
		assertEquals(false, list.getAdapter().isEnabled(0));
	}

	@Test
	public void refreshDoesNotDoubleTheSections() throws Exception {
		TopTen top = launch(TopTen.class);
		int rows = rows("Today");
		ListView list = sections(top, rows);
		click(top, "Account");
		click(popup().getContentView(), "Refresh");
		waitFor(() -> !top.dialog.isShowing());
		sections(top, rows);
		assertEquals(rows + 3, list.getAdapter().getCount());
	}
}
