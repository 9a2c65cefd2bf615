/*
 * Tests MyService, the background player, together with the screens that show its footer controls
 * and the Radio screen that feeds it songs. Playback starts either from the song list or from
 * Radio's play button and is then driven through Robolectric's shadow MediaPlayer,
 * TelephonyManager and NotificationManager. The checks cover footer visibility, static fields on
 * MainMenu, SongList and Radio, and notification 499, which pausing removes and playing posts
 * again. Each test ends by calling stop on the service it started.
 */
package com.melvivik.musicpromotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.melvivik.musicvaultfree.R;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

// The playback service's footers, pause and resume, a song's end, a call, and the radio.
public class PlaybackTest extends AppTest {

	static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	// MainMenu, then a song played from the list
	static MyService playFromList() throws Exception {
		launch(MainMenu.class);
		SongList songs = launch(SongList.class);
		ListView list = SongListTest.loaded(songs);
		row(list, 0).performClick();
		// The player prepares in the background, so the helper returns only once it reports
		// playing.
		MyService service = startedService();
		waitFor(() -> player().isPlaying());
		return service;
	}

	// taps the radio's play button and waits for the song to start
	static Radio play(Radio radio) throws Exception {
		radio.header1.findViewById(R.id.playbutton).performClick();
		// Play reaches the service only after the random song is fetched, so the wait is for a
		// start request to be recorded.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		return radio;
	}

	@Test
	public void footerPausesAndResumesOnEveryScreen() throws Exception {
		MyService service = playFromList();
		GenreClass genres = launch(GenreClass.class);
		assertEquals(View.VISIBLE, GenreClass.ll3.getVisibility());
		genres.findViewById(R.id.btnPause).performClick();
		assertFalse(player().isPlaying());
		// With no notification while paused and one again after play, notification 499 tracks the
		// player's state.
		assertNull(shadowOf(notifications()).getNotification(499));
		genres.findViewById(R.id.btnPlay).performClick();
		assertTrue(player().isPlaying());
		assertNotNull(shadowOf(notifications()).getNotification(499));
		stop(service);
	}

	@Test
	public void theEndOfASongStopsTheServiceAndHidesTheFooters() throws Exception {
		MyService service = playFromList();
		assertEquals(View.VISIBLE, MainMenu.ll2.getVisibility());
		assertEquals(View.VISIBLE, SongList.ll.getVisibility());
		shadowOf(player()).invokeCompletionListener();
		// Completion outside radio mode makes the service stop itself; the checks after stop
		// confirm the footers were hidden and serviceRunning is back to 0.
		assertTrue(shadowOf(service).isStoppedBySelf());
		stop(service);
		assertEquals(View.GONE, MainMenu.ll2.getVisibility());
		assertEquals(View.GONE, SongList.ll.getVisibility());
		assertEquals(0, MainMenu.serviceRunning);
		assertNull(shadowOf(notifications()).getNotification(499));
	}

	@Test
	public void anIncomingCallPausesPlayback() throws Exception {
		TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// a call that rings before the song is prepared
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyService.class).putExtra("songURL", SONG_URL).putExtra("songNAME", "Song");
		MyService early = Robolectric.buildService(MyService.class, intent).create().get();
		// onStartCommand is called by hand, with start id 1, so the call arrives while the stream
		// is still unprepared.
		early.onStartCommand(intent, 0, 1);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "555");
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		// Ringing then idle before the stream is prepared must not throw; idle lets the queued
		// work run.
		idle();
		stop(early);
		// calls reach no service that is gone
		assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(phone).getEventFlags());

		MyService service = playFromList();
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "555");
		assertFalse(player().isPlaying());
		stop(service);
	}

	@Test
	public void aSongThatCantBePlayedEndsWithoutACrash() throws Exception {
		// a stream that fails drops the notification
		MyService service = playFromList();
		shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		assertNull(shadowOf(notifications()).getNotification(499));
		stop(service);

		// a source that can't be set is not prepared; the device's player throws when it is
		String missing = "http://songhub.example/files/missing.wav";
		// The shadow player throws this IOException when the missing URL is set as the data
		// source.
		ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new IOException("no such song"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyService.class).putExtra("songURL", missing).putExtra("songNAME", "Missing");
		service = Robolectric.buildService(MyService.class, intent).create().get();
		// EMULATE is set on the new service's player before onStartCommand, so any call made in
		// the wrong state behaves as on a device.
		shadowOf(player()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		service.onStartCommand(intent, 0, 1);
		idle();
		assertFalse(player().isPlaying());
		stop(service);
	}

	@Test
	public void radioPlaysARandomSongAndShowsItsPage() throws Exception {
		MainMenu main = launch(MainMenu.class);
		click(main, "Radio");
		AppWall wall = next(main, AppWall.class);
		click(wall, "Close");
		Radio radio = play(next(wall, Radio.class));
		MyService service = startedService();
		// radioFlag at 1 marks radio mode, which the footer and toast checks below depend on.
		assertEquals(1, MainMenu.radioFlag);
		// song_id[0] holds the song Radio picked, so its details are looked up in the backend's
		// list for comparison.
		JSONObject song = Backend.song(Radio.song_id[0]);
		assertEquals("(" + song.getString("genre") + ") " + song.getString("displayname"), Radio.tvTrack.getText().toString());
		// Each optional control follows the song's data: a downloadflag of 0, or a null
		// description or link, hides it.
		assertEquals(song.getInt("downloadflag") == 0 ? View.GONE : View.VISIBLE, Radio.downloadButton.getVisibility());
		assertEquals(song.isNull("description") ? View.GONE : View.VISIBLE, Radio.tvDescription.getVisibility());
		assertEquals(song.isNull("link1") ? View.GONE : View.VISIBLE, Radio.tvLink1.getVisibility());
		waitFor(() -> !Radio.favoriteButton.getText().toString().isEmpty());
		assertEquals("Add to Favorites", Radio.favoriteButton.getText().toString());
		// radio mode keeps the footers hidden and shows no toast
		assertEquals(View.GONE, MainMenu.ll2.getVisibility());
		assertEquals(View.GONE, Radio.radioLayout.getVisibility());
		assertNull(ShadowToast.getTextOfLatestToast());
		// In radio mode, tapping the notification must reopen Radio, not SongList.
		assertEquals(Radio.class.getName(), shadowOf(shadowOf(notifications()).getNotification(499).contentIntent).getSavedIntent().getComponent().getClassName());

		click(radio.header1, "Next");
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Next picks another song, and displayname[0] must match the name sent to the service.
		assertEquals(Radio.displayname[0], next.getStringExtra("songNAME"));

		radio.onClickPause(null);
		assertFalse(player().isPlaying());
		radio.onClickStop(null);
		// Stop brings the play button back, so the radio can be started again.
		assertEquals(View.VISIBLE, radio.playbutton.getVisibility());
		stop(service);
	}

	@Test
	public void theRadioPlaysTheNextSongWhenOneEnds() throws Exception {
		play(launch(Radio.class));
		MyService service = startedService();
		waitFor(() -> player().isPlaying());
		shadowOf(player()).invokeCompletionListener();
		// In radio mode, completion must not stop the service; Radio is asked for another song
		// instead.
		assertFalse(shadowOf(service).isStoppedBySelf());
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		assertEquals(Radio.displayname[0], shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("songNAME"));
		stop(service);
	}

	@Test
	public void aRadioStoppedAndRecreatedComesBackAsItWas() throws Exception {
		new File(Environment.getExternalStorageDirectory(), "download").mkdirs();
		loggedIn(AccountTest.newName());
		ActivityController<Radio> first = Robolectric.buildActivity(Radio.class).setup();
		// a song that may be downloaded
		Radio.radioPHP = new Replies("[" + Backend.song("1") + "]").url();
		play(first.get());
		MyService service = startedService();
		String name = Radio.displayname[0], track = Radio.tvTrack.getText().toString();
		// The first screen is paused and stopped; the service started from it is left running.
		first.pause().stop();

		// a new process knows only what the screen saved
		Radio.songurl = null;
		launch(Radio.class);
		assertEquals(track, Radio.tvTrack.getText().toString());
		assertEquals(name, Radio.displayname[0]);
		assertEquals(View.VISIBLE, Radio.btnAddComment.getVisibility());
		assertEquals(View.VISIBLE, Radio.downloadButton.getVisibility());
		Radio.downloadButton.performClick();
		// The toast names the folder under external storage where the file was written, ending in
		// a slash.
		waitForToast(name + " downloaded to: " + Environment.getExternalStorageDirectory() + "/download/");
		assertTrue(new File(Environment.getExternalStorageDirectory(), "download/" + name + ".mp3").exists());
		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// A media scan broadcast is the last one sent, so the new file is added to the device's
		// media library.
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(broadcasts.size() - 1).getAction());
		SongPageTest.noDownloadFolder();
		// After noDownloadFolder, the same download must fail with the retry toast.
		Radio.downloadButton.performClick();
		waitForToast(name + " could not be downloaded.. try again");
		// an empty comment is refused
		Radio.btnAddComment.performClick();
		assertEquals("Cannot leave a blank comment", ((EditText) Radio.etComment).getError().toString());
		stop(service);
	}

	@Test
	public void aRadioSongThatFailsToLoadIsTriedAgainLater() throws Exception {
		Radio radio = launch(Radio.class);
		// The first request gets no reply and the second gets song 2, so a retry must follow the
		// failure.
		Replies replies = new Replies(null, "[" + Backend.song("2") + "]");
		Radio.radioPHP = replies.url();
		radio.header1.findViewById(R.id.playbutton).performClick();
		waitForToast("Loading failed, trying again");
		soon();
		// Right after the failure only one request has been made; the retry waits for later time.
		assertEquals(1, replies.count());
		waitFor(() -> {
			later();
			return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null;
		});
		assertEquals(2, replies.count());
		stop(startedService());
	}

	@Test
	public void theRadioSongPageTakesRepliesItCantUse() throws Exception {
		loggedIn(AccountTest.newName());
		Radio.favresult = null;
		Radio radio = launch(Radio.class);
		String favorites = Radio.favoritesphp;
		// A favorites reply that is not JSON must leave the button label empty rather than crash
		// the page.
		Radio.favoritesphp = new Replies("oops").url();
		play(radio);
		MyService service = startedService();
		soon();
		assertEquals("", Radio.favoriteButton.getText().toString());

		// a rating with no reply is sent again later; then its reply can't be read
		Replies rating = new Replies(null, "oops");
		radio.ratedphp = rating.url();
		Radio.ratingButton.performClick();
		// submitratinglink being set means the rating request has been built and sent.
		waitFor(() -> radio.submitratinglink != null);
		soon();
		assertEquals(1, rating.count());
		// While the first rating waits for its retry, no dialog may be showing.
		noDialogShows();
		waitFor(() -> {
			later();
			return "Failed to submit.. try again".equals(ShadowToast.getTextOfLatestToast());
		});

		// a comment that can't be sent stays in the box
		radio.addCommentPHP = new Replies((String) null).url();
		Radio.etComment.setText("Lost words");
		Radio.btnAddComment.performClick();
		waitForToast("Failed to post comment.. try again");
		assertEquals("Lost words", Radio.etComment.getText().toString());

		// offline, the favorites button keeps its label
		Radio.favoritesphp = favorites;
		click(radio.header1, "Next");
		waitFor(() -> "Add to Favorites".equals(Radio.favoriteButton.getText().toString()));
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing the active network makes the tap run into the offline check.
		shadowOf(cm).setActiveNetworkInfo(null);
		Radio.favoriteButton.performClick();
		assertEquals("This app requires an internet connection", ShadowToast.getTextOfLatestToast());
		assertEquals("Add to Favorites", Radio.favoriteButton.getText().toString());
		stop(service);
	}
}
