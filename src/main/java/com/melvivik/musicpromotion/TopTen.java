/*
 * Shows top-ten leaderboards by views, plays and downloads for the period picked by the intent's
 * method extra, plus a detail page where a tapped song can be played, downloaded, favorited, rated
 * and commented on. Each list has its own AsyncTask that posts form fields and turns the JSON
 * array reply into UserRecord rows; LoadList starts LoadList2 from onPreExecute, and LoadList2
 * starts LoadList3 when it is done. A row tap loads that song into the shared form lists and flips
 * to the detail page, whose buttons start tasks posting those lists. Login state and the download
 * count live in static MainMenu fields mirrored in preferences.
 */
package com.melvivik.musicpromotion;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ParseException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.melvivik.musicvaultfree.R;
import com.mobclix.android.sdk.Mobclix;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every inner task and adapter reads and writes these activity fields directly, so the song tapped
 * last, the two shared form lists and the dialog field are the state that ties the detail page's
 * buttons to the background posts.
 */
public class TopTen extends Activity {
	/** Main View */
	RelativeLayout mainLayout;
	/**
	 * Child 0 holds the leaderboard list and the next child holds the song detail page; a row tap
	 * calls showNext and the back key calls showPrevious.
	 */
	ViewFlipper flipper;
	/**
	 * Holds whichever dialog was shown last, either the search dialog or a progress dialog from
	 * LoadList, RatingAction or SubmitRating; those tasks dismiss it through this field when it is
	 * showing.
	 */
	Dialog dialog;
	/**
	 * Built over the comments list, so the clear() in CommentList's onPreExecute empties that
	 * list, and the records CommentList adds appear after notifyDataSetChanged.
	 */
	ArrayAdapter cmAdapterz;
	/**
	 * Created in LoadList.onPostExecute over users, the same list the Top 10 Views section adapter
	 * reads; ArrayAdapter.clear() empties the list it wraps, so clearing this also empties that
	 * section.
	 */
	ArrayAdapter adapterz;
	/**
	 * Wraps users2 for the plays section in the same way; LoadList2 clears it before it reloads.
	 */
	ArrayAdapter adapterz2;
	/**
	 * Wraps users3 for the downloads section; LoadList3 clears it before it reloads.
	 */
	ArrayAdapter adapterz3;
	/**
	 * Section adapter on the leaderboard list; LoadList.onPostExecute adds the three titled
	 * sections and sets it on the list, and every task that changes a row list calls
	 * notifyDataSetChanged on it.
	 */
	SeparatedListAdapter adapter;
	/**
	 * Static, so it outlives this instance; onCreate copies the main menu footer's visibility into
	 * it and a play tap makes it visible.
	 */
	static LinearLayout topLayout;
	/**
	 * One "rated" value per reply object from SubmitRating; null or empty gives the failure toast,
	 * a first value of 1 gives Rating updated and any other first value gives Rating submitted.
	 */
	int[] rateresult;
	String songplay_name;
	/**
	 * Display name of the song being downloaded; a download tap sets it before DownloadFile2
	 * starts, and the task uses it in the notification, the toast and the .mp3 file name.
	 */
	String songdownload_name;
	/**
	 * Link that LoadList was given, saved only when its reply could not be read, so that
	 * onCancelled can hand it to MainMenu.retryLater with a new task.
	 */
	String linkurl;
	/**
	 * Link of LoadList2, saved under the same rule and read by its onCancelled.
	 */
	String linkurl2;
	/**
	 * Link of LoadList3, saved under the same rule and read by its onCancelled.
	 */
	String linkurl3;
	String link2;
	/**
	 * Saved by CheckFavorite when the reply is missing or is not valid JSON, then handed to
	 * retryLater together with a new CheckFavorite.
	 */
	String checkfavlink;
	String songcountlink;
	String favoriteslist;
	/**
	 * Views leaderboard link for the period onCreate picked; LoadList loads it first, and the
	 * refresh menu item reloads it.
	 */
	String viewstoday;
	/**
	 * Plays leaderboard link for the same period, loaded by LoadList2, which LoadList starts from
	 * its onPreExecute.
	 */
	String playstoday;
	/**
	 * Downloads leaderboard link for the same period, loaded by LoadList3 once LoadList2 has
	 * finished.
	 */
	String downloadstoday;
	// php files to update the database
	String playsphp;
	String ratedphp;
	String downloadsphp;
	String favoritesphp;
	String removefavs;
	String addfavs;
	// the tasks read these on their own threads while taps add to them
	List<NameValuePair> nameValuePairs;
	/**
	 * Posted only by CheckFavorite and RatingAction; after a row tap it holds just the userview
	 * and id of that song.
	 */
	List<NameValuePair> nameValuePairs2;
	/**
	 * Text box of the search dialog; the Go listener reads it after dismissing the dialog.
	 */
	EditText edit;
	TextView songComments;
	/**
	 * Id of the song whose detail page was opened last; the rating button sends it as songid.
	 */
	String songidd;
	TextView tv1;
	TextView tvAdSpace;
	TextView tvLink1;
	TextView tvLink2;
	TextView tvLink3;
	TextView tvLink4;
	TextView tvLink5;
	TextView tvLinker;
	View viewLink1;
	View viewLink2;
	View header1;
	View footer1;
	View v1;
	View v2;
	/**
	 * Opened on the private MyPrefsFile file; holds USER_NAME, LOGGED_IN and DOWNLOAD_COUNT so
	 * they survive the process being killed.
	 */
	SharedPreferences settings;
	SharedPreferences.Editor editor;
	/**
	 * Kept in a field because the menu's button listeners dismiss the popup through it.
	 */
	DemoPopupWindow dw;
	/**
	 * Star value read from the detail page rating bar when the rating button is pressed.
	 */
	Float custratingvalue;
	String searchphp;
	String viewsphp;
	String commentlist;
	String addCommentPHP;
	/**
	 * Comment rows of the detail page; only CommentList's UI-thread callbacks and the comment
	 * adapter's clear() change it.
	 */
	ArrayList<CommentRecord> comments;
	/**
	 * Rows of the views leaderboard, added one at a time in LoadList.onProgressUpdate.
	 */
	ArrayList<UserRecord> users;
	/**
	 * Rows of the plays leaderboard, added by LoadList2.
	 */
	ArrayList<UserRecord> users2;
	/**
	 * Rows of the downloads leaderboard, added by LoadList3.
	 */
	ArrayList<UserRecord> users3;
	Button playbutton;
	Button favoritesbutton;
	Button ratingbutton;
	Button downloadbutton;
	Button addComment;
	RatingBar customrating;
	/**
	 * Link saved by SubmitRating when its reply could not be read, for the retry in onCancelled.
	 */
	String submitratinglink;
	/**
	 * Link saved by CommentList under the same rule, for its retry.
	 */
	String commentlinkurl;
	String commentString;
	ImageView titleimage;
	EditText editComment;
	/**
	 * Favorite counter from CheckFavorite; only index 0 is read, and a value above 0 makes the
	 * button offer removal.
	 */
	int[] favresult;
	ProgressBar favprogress;
	/**
	 * The three leaderboard adapters and the comment adapter store the holder of the row they
	 * bound last in these activity fields rather than in locals.
	 */
	UserItemAdapter.ViewHolder holder2;
	UserItemAdapter2.ViewHolder holder;
	UserItemAdapter3.ViewHolder holder3;
	UserItemAdapter5.ViewHolder holder7;
	/**
	 * Detail page list: header1 with the song info and action buttons on top, the comment rows in
	 * between and footer1 with the comment box at the bottom.
	 */
	ListView cmListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.topten);

		// reload vars that are stored after the activity is killed
		settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		// LOGGED_IN of 1 means logged in; every protected action checks MainMenu.loggedIn == 1, so
		// the default 0 treats a first run as logged out.
		MainMenu.loggedIn = settings.getInt("LOGGED_IN", 0);
		MainMenu.USER_NAME = settings.getString("USER_NAME", null);
		MainMenu.DOWNLOAD_COUNT = settings.getInt("DOWNLOAD_COUNT", 0);

		// initiate Mobclix
		Mobclix.onCreate(this);
		// initiate the section list adapter
		adapter = new SeparatedListAdapter(this);
		// arraylist of vaules for posting
		nameValuePairs = new CopyOnWriteArrayList<NameValuePair>();
		// Both form lists are copy-on-write, so UrlEncodedFormEntity iterates a snapshot on a task
		// thread while a tap adds pairs on the UI thread, with no ConcurrentModificationException.
		nameValuePairs2 = new CopyOnWriteArrayList<NameValuePair>();

		// arraylists of records for populating the listviews
		users = new ArrayList<UserRecord>();
		// The adapters are later built over these exact list objects, so they must be created here
		// once and never replaced.
		users2 = new ArrayList<UserRecord>();
		users3 = new ArrayList<UserRecord>();
		comments = new ArrayList<CommentRecord>();

		// listview header
		header1 = getLayoutInflater().inflate(R.layout.lvheader, null, false);
		// Inflated with no parent because ListView takes them as header and footer below, not as
		// children of a layout.
		footer1 = getLayoutInflater().inflate(R.layout.lvfooter, null, false);
		// buttons within the listview header
		ratingbutton = (Button) header1.findViewById(R.id.ratingbutton);
		// The rating bar is reset to 0 on every row tap, and the rating button reads it when
		// pressed.
		customrating = (RatingBar) header1.findViewById(R.id.ratingbar2);
		v1 = header1.findViewById(R.id.viewdesc1);
		v2 = header1.findViewById(R.id.viewdesc2);
		tv1 = (TextView) header1.findViewById(R.id.Description2);
		favoritesbutton = (Button) header1.findViewById(R.id.favoritebutton);
		favprogress = (ProgressBar) header1.findViewById(R.id.progress_bar5);
		playbutton = (Button) header1.findViewById(R.id.playbutton1);
		songComments = (TextView) header1.findViewById(R.id.tvComments3);
		// These two player buttons live in the activity layout, not in the list header, and act on
		// MyService only while MainMenu.serviceRunning is 1.
		Button playsong = (Button) findViewById(R.id.btnPlay);
		Button pause = (Button) findViewById(R.id.btnPause);
		// listview that shows the comments, etc
		cmListView = (ListView) findViewById(R.id.lvComments);
		// The download button is hidden or shown per song by the downloadflag value of the tapped
		// row.
		downloadbutton = (Button) header1.findViewById(R.id.downloadbutton3);
		topLayout = (LinearLayout) findViewById(R.id.songfooter);
		// title image
		titleimage = (ImageView) findViewById(R.id.titleimage);
		// listview footer buttons
		addComment = (Button) footer1.findViewById(R.id.btnAddComment);
		// The comment box text is read by the comment button and cleared by LoadComment after a
		// successful post.
		editComment = (EditText) footer1.findViewById(R.id.etComment);

		// set up listview and inflate with its header and footer
		cmListView.addHeaderView(header1, null, false);
		cmListView.addFooterView(footer1, null, false);
		// arrayadapter that holds the comments of the selected song
		cmAdapterz = new UserItemAdapter5(this,
				android.R.layout.simple_list_item_1, comments);
		// Comments added to the backing list appear only after the adapter is notified, which
		// CommentList does in onPostExecute.
		cmListView.setAdapter(cmAdapterz);
		// link views and their headers
		tvLink1 = (TextView) findViewById(R.id.tvLink1);
		// These link views are shown or hidden per song by whether each link field holds the text
		// "null".
		tvLink2 = (TextView) findViewById(R.id.tvLink2);
		tvLink3 = (TextView) findViewById(R.id.tvLink3);
		tvLink4 = (TextView) findViewById(R.id.tvLink4);
		tvLink5 = (TextView) findViewById(R.id.tvLink5);
		viewLink1 = findViewById(R.id.viewlinks1);
		viewLink2 = findViewById(R.id.viewlinks2);
		tvLinker = (TextView) findViewById(R.id.Links);

		// files on the server
		playsphp = "http://tracksite.example/PHPFiles/plays.php";
		// All of these scripts are called with an HTTP POST of the current form list; only the
		// comment and rating replies are read.
		ratedphp = "http://tracksite.example/PHPFiles/rated.php";
		downloadsphp = "http://tracksite.example/PHPFiles/downloads.php";
		favoritesphp = "http://www.tracksite.example/PHPFiles/favoritesphp.php";
		removefavs = "http://www.tracksite.example/PHPFiles/removefavorites.php";
		addfavs = "http://www.tracksite.example/PHPFiles/addfavorites.php";
		searchphp = "http://tracksite.example/PHPFiles/search.php";
		viewsphp = "http://tracksite.example/PHPFiles/views.php";
		commentlist = "http://www.tracksite.example/PHPFiles/commentlist.php";
		addCommentPHP = "http://www.tracksite.example/PHPFiles/addcomment.php";

		// get the id passed in the intent to tell what files to call
		int number = getIntent().getIntExtra("method", 0);
		// top 10 plays, downloads, and views of today
		if (number == 0) {
			// A missing method extra gives 0 and lands here; values 0 to 5 select today,
			// yesterday, the last week, this month, this year and all time, and any other value
			// sets no links and starts no load.
			titleimage.setImageResource(R.drawable.title_logo8);
			playstoday = "http://tracksite.example/PHPFiles/leaderboards/Top%2010%20Plays%20of%20Today.php";
			downloadstoday = "http://tracksite.example/PHPFiles/leaderboards/Top%2010%20Downloads%20Today.php";
			viewstoday = "http://tracksite.example/PHPFiles/leaderboards/Top%2010%20Views%20Today.php";
			// check internet connection and load the lists
			if (!isNetworkAvailable()) {
				// Without a connection only this toast is shown and no task starts, so the lists
				// stay empty until the refresh menu item is used.
				Toast toast = Toast.makeText(getApplicationContext(),
						"This app requires an internet connection",
						Toast.LENGTH_LONG);
				toast.show();
			} else {
				// Only the views task is started here; its onPreExecute starts the plays task, and
				// that task starts the downloads task when it finishes.
				new LoadList().execute(viewstoday); // start with the view stats
			}
			// top 10 plays, downloads, and views of yesterday
		} else if (number == 1) {
			titleimage.setImageResource(R.drawable.title_logo9);
			playstoday = "http://tracksite.example/PHPFiles/leaderboards/Top%2010%20Plays%20Yesterday.php";
			downloadstoday = "http://tracksite.example/PHPFiles/leaderboards/Top%2010%20Downloads%20Yesterday.php";
			viewstoday = "http://tracksite.example/PHPFiles/leaderboards/Top%2010%20Views%20Yesterday.php";
			// check internet connection and load the lists
			if (!isNetworkAvailable()) {
				Toast toast = Toast.makeText(getApplicationContext(),
						"This app requires an internet connection",
						Toast.LENGTH_LONG);
				toast.show();
			} else {
				new LoadList().execute(viewstoday);
			}
			// top 10 plays, downloads, and views of the last week
		} else if (number == 2) {
			titleimage.setImageResource(R.drawable.title_logo10);
			playstoday = "http://tracksite.example/PHPFiles/leaderboards/Top%2010%20Plays%20of%20Week.php";
			downloadstoday = "http://tracksite.example/PHPFiles/leaderboards/Top%2010%20Downloads%20of%20Week.php";
			viewstoday = "http://tracksite.example/PHPFiles/leaderboards/Top%2010%20Views%20of%20Week.php";
			// check internet connection and load the lists
			if (!isNetworkAvailable()) {
				Toast toast = Toast.makeText(getApplicationContext(),
						"This app requires an internet connection",
						Toast.LENGTH_LONG);
				toast.show();
			} else {
				new LoadList().execute(viewstoday);
			}
			// top 10 plays, downloads, and views of this month
		} else if (number == 3) {
			titleimage.setImageResource(R.drawable.title_logo11);
			playstoday = "http://tracksite.example/PHPFiles/leaderboards/Top%2010%20Plays%20of%20Month.php";
			downloadstoday = "http://tracksite.example/PHPFiles/leaderboards/Top%2010%20Downloads%20of%20Month.php";
			viewstoday = "http://tracksite.example/PHPFiles/leaderboards/Top%2010%20Views%20of%20Month.php";
			// check internet connection and load the lists
			if (!isNetworkAvailable()) {
				Toast toast = Toast.makeText(getApplicationContext(),
						"This app requires an internet connection",
						Toast.LENGTH_LONG);
				toast.show();
			} else {
				new LoadList().execute(viewstoday);
			}
			// top 10 plays, downloads, and views of this year
		} else if (number == 4) {
			titleimage.setImageResource(R.drawable.title_logo12);
			playstoday = "http://tracksite.example/PHPFiles/leaderboards/Top%2010%20Plays%20of%20Year.php";
			downloadstoday = "http://tracksite.example/PHPFiles/leaderboards/Top%2010%20Downloads%20of%20Year.php";
			viewstoday = "http://tracksite.example/PHPFiles/leaderboards/Top%2010%20Views%20of%20Year.php";
			// check internet connection and load the lists
			if (!isNetworkAvailable()) {
				Toast toast = Toast.makeText(getApplicationContext(),
						"This app requires an internet connection",
						Toast.LENGTH_LONG);
				toast.show();
			} else {
				new LoadList().execute(viewstoday);
			}
			// top 10 plays, downloads, and views of all time
		} else if (number == 5) {
			titleimage.setImageResource(R.drawable.title_logo13);
			playstoday = "http://tracksite.example/PHPFiles/leaderboards/Top%2010%20Plays%20All-Time.php";
			downloadstoday = "http://tracksite.example/PHPFiles/leaderboards/Top%2010%20Downloads%20All-Time.php";
			viewstoday = "http://tracksite.example/PHPFiles/leaderboards/Top%2010%20Views%20All-Time.php";
			// check internet connection and load the lists
			if (!isNetworkAvailable()) {
				Toast toast = Toast.makeText(getApplicationContext(),
						"This app requires an internet connection",
						Toast.LENGTH_LONG);
				toast.show();
			} else {
				new LoadList().execute(viewstoday);
			}
		}
		// if the layout is showing
		if (MainMenu.ll2 != null) {
			// The player footer mirrors its visibility on the main menu, so a song already playing
			// keeps its controls visible on this screen.
			int vis = MainMenu.ll2.getVisibility();
			topLayout.setVisibility(vis);
		}
		// define viewflipper view
		flipper = (ViewFlipper) findViewById(R.id.tab2);
		// Both directions use the platform fade animations, so flipping to the detail page and
		// back fades instead of cutting.
		flipper.setInAnimation(this, android.R.anim.fade_in);
		flipper.setOutAnimation(this, android.R.anim.fade_out);
		// pause song button actions
		pause.setOnClickListener(new View.OnClickListener() {
			// Does nothing unless MainMenu.serviceRunning is 1, so a tap before any song was
			// started is ignored.
			public void onClick(View v) {
				// pause song only if a song is already playing
				if (MainMenu.serviceRunning == 1)
					MyService.pauseSong();
			}
		});
		// play song button actions
		playsong.setOnClickListener(new View.OnClickListener() {
			// Resumes through MyService only when the service is marked running.
			public void onClick(View v) {
				// play song only if a song is paused already
				if (MainMenu.serviceRunning == 1)
					MyService.playSong();

			}
		});

	}

	/**
	 * Only passes the change to the superclass; nothing on this screen is rebuilt here.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	// back button for the flipper
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back on the detail page flips to the list and reports the key handled; for example, with
		// child 1 displayed it shows child 0 and returns true, while on child 0 the default
		// handling leaves the activity.
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& flipper.getDisplayedChild() != 0) {
			flipper.showPrevious();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	// home button actions
	public void onClickHome(View v) {
		// FLAG_ACTIVITY_NO_HISTORY keeps the started main menu out of the back stack once the user
		// leaves it.
		Intent intent2 = new Intent(TopTen.this, MainMenu.class);
		intent2.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent2);
	}

	// share button actions
	public void onClickShare(View v) {
		// Plain-text share of a fixed subject and message, offered through a chooser so the user
		// picks the app.
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_SUBJECT, "Music Vault on Android");
		share.putExtra(
				Intent.EXTRA_TEXT,
				"This Android app allows you to submit your own music to it for user feedback: http://market.android.com/details?id=com.melvivik.musicvaultfree");
		Intent chooser = Intent.createChooser(share, "Share this app");
		startActivity(chooser);
	}

	/**
	 * Opens a search dialog whose Go button starts SongList with the upper-cased query; the dialog
	 * is stored in the shared dialog field.
	 */
	public void onClickSearch(View v) {
		dialog = new Dialog(this);

		// requestWindowFeature must run before setContentView, otherwise the window refuses the
		// feature.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.search_dialog);
		dialog.setTitle("Search");
		// Set after the content so the dialog stretches to the full screen width instead of
		// wrapping its content.
		dialog.getWindow().setLayout(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);

		edit = (EditText) dialog.findViewById(R.id.entry);
		Button go = (Button) dialog.findViewById(R.id.button111);
		// The dialog is shown before the listener is attached; that is harmless because the tap
		// can only come after this method returns.
		dialog.show();

		go.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The keyboard is hidden while the text box still has its window token, before the
				// dialog goes away.
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
				dialog.dismiss();
				String query = edit.getText().toString();
				// The query is upper-cased before sending, so typing "rock" sends "ROCK".
				query = query.toUpperCase();
				Intent intent3 = new Intent(TopTen.this, SongList.class);
				intent3.putExtra("query", query);
				// SongList receives the fixed method value 55 together with the query, and
				// CLEAR_TOP removes activities above an existing SongList.
				intent3.putExtra("method", 55);
				intent3.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent3);
			}
		});
	}

	public void onClickGenre(View v) {
		// The popup is anchored to the tapped view and kept in dw so its own listeners can dismiss
		// it.
		dw = new DemoPopupWindow(v);
		dw.showLikePopDownMenu();
	}

	// dropdown menu with logout, contact and refresh actions
	private class DemoPopupWindow extends BetterPopupWindow implements
			OnClickListener {

		/**
		 * Drop-down menu with logout, contact and refresh items; the base class receives the
		 * anchor here and calls onCreate to build the content.
		 */
		public DemoPopupWindow(View anchor) {
			super(anchor);
		}

		/**
		 * Inflates the menu layout and wires each item; every listener dismisses the popup first
		 * through dw.
		 */
		@Override
		protected void onCreate() {
			// inflate layout
			LayoutInflater inflater = (LayoutInflater) anchor.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewGroup root = (ViewGroup) inflater.inflate(
					R.layout.favorites_dropdown, null);
			// logout button actions
			Button logout = (Button) root.findViewById(R.id.homeone);

			logout.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dw.dismiss();
					// Logout only when MainMenu.loggedIn is 1; otherwise it just reports that
					// nobody was logged in.
					if (MainMenu.loggedIn == 1) {
						MainMenu.USER_NAME = null;
						MainMenu.loggedIn = 0;
						editor = settings.edit();
						// Storing null for USER_NAME removes that key, so onCreate later reads
						// back its null default together with LOGGED_IN 0.
						editor.putString("USER_NAME", null).putInt("LOGGED_IN", 0).commit();
						Toast toast = Toast
								.makeText(getApplicationContext(),
										"You are now logged out",
										Toast.LENGTH_LONG);
						toast.show();
					} else {
						Toast toast = Toast.makeText(getApplicationContext(),
								"You were not logged in", Toast.LENGTH_LONG);
						toast.show();
					}
				}
			});
			// contact us button actions
			Button contact = (Button) root.findViewById(R.id.homecontact);
			contact.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dw.dismiss();
					// use emailintent to send mail
					Intent emailIntent = new Intent(
							android.content.Intent.ACTION_SEND);
					// EXTRA_EMAIL takes an array of addresses; a single fixed address is filled
					// in.
					String aEmailList[] = { "contact@tracksite.example" };
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
							aEmailList);
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, "App Inquiry");
					emailIntent.setType("plain/text");
					// The chooser lets the user pick a mail app for the prepared message.
					startActivity(Intent.createChooser(emailIntent,
							"Send email with:"));
				}
			});
			// refresh list button actions
			Button favrefresh = (Button) root.findViewById(R.id.favrefresh);
			favrefresh.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dw.dismiss();
					// repull the lists from the server
					if (!isNetworkAvailable()) {
						Toast toast = Toast.makeText(getApplicationContext(),
								"This app requires an internet connection",
								Toast.LENGTH_LONG);
						toast.show();
					} else {
						// Reloads from the views task, which restarts the plays and downloads
						// tasks through the same chain.
						new LoadList().execute(viewstoday);
					}

				}
			});
			setContentView(root);
		}

		@Override
		public void onClick(View v) {

		}
	}

	// save the login state and download count when the activity stops
	@Override
	public void onStop() {
		// The same three values are written in onStop and in onDestroy, so whichever runs last
		// before the process dies leaves them current.
		super.onStop();

		settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		editor = settings.edit();
		editor.putString("USER_NAME", MainMenu.USER_NAME);
		editor.putInt("LOGGED_IN", MainMenu.loggedIn);
		editor.putInt("DOWNLOAD_COUNT", MainMenu.DOWNLOAD_COUNT);
		editor.commit();
	}

	/**
	 * Repeats the onStop save with the values the static MainMenu fields hold at destruction.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		editor = settings.edit();
		editor.putString("USER_NAME", MainMenu.USER_NAME);
		editor.putInt("LOGGED_IN", MainMenu.loggedIn);
		editor.putInt("DOWNLOAD_COUNT", MainMenu.DOWNLOAD_COUNT);
		editor.commit();
	}

	private boolean isNetworkAvailable() {
		// getActiveNetworkInfo returns null when there is no active network, which this method
		// reports as unavailable.
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		// Checked only at call time; a connection lost afterwards shows up as a failed request
		// inside the task.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	// check if the song has been added to the users favorites list yet (change
	// add to favorites button)
	private class CheckFavorite extends
			AsyncTask<String, UserRecord, JSONArray> {
		/**
		 * Asks the server whether the current song is in the user's favorites by posting
		 * nameValuePairs2, and sets the favorites button text from the returned counter; a missing
		 * or unparsable reply cancels and retries later.
		 */
		InputStream is2 = null;
		StringBuilder sb2 = null;
		JSONArray jArray2;
		String resulttt = null;

		/**
		 * A fresh CheckFavorite is passed because an AsyncTask instance can be executed only once.
		 */
		@Override
		protected void onCancelled() {
			MainMenu.retryLater(TopTen.this, new CheckFavorite(), checkfavlink);
		}

		@Override
		protected JSONArray doInBackground(String... link) {
			URI website = null;
			// parse the server address
			try {
				// cancel only flags the task and interrupts its thread; the steps below still run,
				// and their own failures are caught in turn.
				website = new URI(link[0]);
			} catch (URISyntaxException e2) {
				e2.printStackTrace();
				cancel(true);
			}
			// use http post to pass the user name and song id to database
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(website);
				// nameValuePairs2 holds the userview and id set by the last row tap.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs2));
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();
				is2 = entity.getContent();

			} catch (Exception e) {
				Log.e("log_tag", "Error in http connection" + e.toString());
				cancel(true);
			}
			// convert response to string
			try {
				// The first line is read outside the loop, so an empty body appends the text
				// "null" and JSONArray then throws, which counts as a failed check.
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is2, "UTF8"), 8);
				sb2 = new StringBuilder();
				sb2.append(reader.readLine() + "\n");
				String line2 = "0";
				while ((line2 = reader.readLine()) != null) {
					sb2.append(line2 + "\n");
				}
				resulttt = sb2.toString();
			} catch (Exception e) {
				Log.e("log_tag", "Error converting result " + e.toString());
				cancel(true);
			} finally {
				// the stream and its connection are released when the read fails too
				try {
					// If the request failed, is2 is null and this close throws, which the empty
					// catch swallows.
					is2.close();
				} catch (Exception e) {
				}
			}
			// parse json data
			if (resulttt == null) {
				// resulttt stays null when reading failed, for example when the request above left
				// is2 null and the reader could not be built.
				checkfavlink = link[0];
				this.cancel(true);
			} else
				try {
					jArray2 = new JSONArray(resulttt);
					// setup array to hold the object data
					favresult = new int[jArray2.length()];
					// favresult has one slot per object, but every object writes index 0, so the
					// counter of the last object is the one used.
					for (int i = 0; i < jArray2.length(); i++) {
						// Stops parsing once the task is flagged as cancelled.
						if (isCancelled()) {
							break;
						} else {
							JSONObject json_data = jArray2.getJSONObject(i);
							// pull the favorite counter
							favresult[0] = json_data.getInt("counter");
						}
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
					// this check is cancelled and made again with its link
					checkfavlink = link[0];
					cancel(true);
				} catch (ParseException e1) {
					e1.printStackTrace();
					checkfavlink = link[0];
					cancel(true);
				}
			return null;
		}

		@Override
		protected void onProgressUpdate(UserRecord... progress) {

		}

		@Override
		protected void onPostExecute(JSONArray jArray) {
			// an empty reply leaves the button as it is
			if (favresult != null && favresult.length != 0) {
			// The favorites button listener chooses add or remove by comparing against these exact
			// strings, so they must stay identical there.
			if (favresult[0] > 0) {
				favoritesbutton.setText("Remove from Favorites");
				favprogress.setVisibility(View.GONE);
			} else {
				favoritesbutton.setText("Add to Favorites");
				favprogress.setVisibility(View.GONE);
			}
			}
		}

		@Override
		protected void onPreExecute() {
			// While the button text is blank, the favorites listener matches neither string and a
			// tap does nothing until this check ends.
			favprogress.setVisibility(View.VISIBLE);
			favoritesbutton.setText("");
			favprogress.setVisibility(View.VISIBLE);
		}
	}

	// holds the information of one comment
	public class CommentRecord {
		/**
		 * Holds the user id, comment text and formatted date of one comment, as read from the
		 * user_id, comment and format keys.
		 */
		public CommentRecord(String userz, String commentz, String timez) {
			this.userz = userz;
			this.commentz = commentz;
			this.timez = timez;
		}

		public String userz;
		public String commentz;
		public String timez;
	}

	// pull the comments that have been made about the current song to populate
	// the listview
	private class CommentList extends
			AsyncTask<String, CommentRecord, JSONArray> {
		/**
		 * Loads the comments of the current song by posting nameValuePairs and publishes one
		 * CommentRecord per reply object, which the UI thread appends to comments.
		 */
		String result = null;
		InputStream is = null;
		StringBuilder sb = null;
		JSONArray jArray;
		CommentRecord comment5;
		String[] user = null;
		String[] user_comment = null;
		String[] comment_date = null;

		@Override
		protected void onCancelled() {
			// Retries with a new task and the saved commentlinkurl, since an AsyncTask runs only
			// once.
			MainMenu.retryLater(TopTen.this, new CommentList(), commentlinkurl);
		}

		@Override
		protected JSONArray doInBackground(String... link) {
			URI website = null;
			// Copies the link into the activity field link2.
			link2 = link[0];
			// parse the server address

			try {
				website = new URI(link[0]);
			} catch (URISyntaxException e2) {
				e2.printStackTrace();
			}
			// use http post to pass the user name and song id to database
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(website);
				// nameValuePairs carries the tapped song's userview and id, plus any comment or
				// rating fields appended since that tap.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();

			} catch (Exception e) {
				Log.e("log_tag", "Error in http connection" + e.toString());
			}
			// convert response to string
			try {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, "UTF8"), 8);
				sb = new StringBuilder();
				// As in the other tasks, an empty body becomes the text "null", which JSONArray
				// rejects, and no comments are added.
				sb.append(reader.readLine() + "\n");
				String line = "0";
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				result = sb.toString();
			} catch (Exception e) {
				Log.e("log_tag", "Error converting result " + e.toString());
			} finally {
				// the stream and its connection are released when the read fails too
				try {
					// Closing here releases the response stream even when reading threw; a null
					// stream's exception is swallowed.
					is.close();
				} catch (Exception e) {
				}
			}
			// parse json data
			if (result == null) {
				// A null result means the body could not be read, so the link is kept and
				// onCancelled schedules the retry.
				commentlinkurl = link[0];
				cancel(true);
			} else {
				try {
					// A JSON error is only logged: rows already published stay, and onPostExecute
					// still runs without any retry.
					jArray = new JSONArray(result);
					// setup array to hold the object data
					user = new String[jArray.length()];
					user_comment = new String[jArray.length()];
					comment_date = new String[jArray.length()];
					// For example, a reply of 3 objects builds 3 records, each published
					// separately before the next is read.
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject json_data = jArray.getJSONObject(i);
						// pull the user who made the comment
						user[i] = json_data.getString("user_id");
						// pull the comment text
						user_comment[i] = json_data.getString("comment");
						// pull the comment date
						comment_date[i] = json_data.getString("format");

						comment5 = new CommentRecord(user[i], user_comment[i],
								comment_date[i]);
						// publishProgress hands each record to the UI thread, so comments is only
						// changed there.
						publishProgress(comment5);// publishes the multiple
													// comments
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				} catch (ParseException e1) {
					e1.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(CommentRecord... progress) {
			// Adding to the backing list does not notify the adapter; the list is refreshed once
			// in onPostExecute.
			comments.add(progress[0]);
		}

		@Override
		protected void onPostExecute(JSONArray jArray) {
			// Shows every record added during this run in one refresh.
			cmAdapterz.notifyDataSetChanged();
		}

		@Override
		protected void onPreExecute() {
			// clear() empties the comments list itself because the adapter was built over it, so
			// old comments never mix with the new ones.
			cmAdapterz.clear();
		}
	}

	// create a class to hold onto the song info values

	public class UserRecord {
		/**
		 * One leaderboard row; the 21 values are positional, in the order genre, displayname,
		 * format, rating, song_url, views, id, image_url, description, section, plays, downloads,
		 * rating_count, rank, comments, downloadflag and link1 to link5, as the list tasks pass
		 * them.
		 */
		public UserRecord(String genrez, String displaynamez, String timestampz,
				Float test_rating, String songurlz, String viewz, String songidz,
				String avatarz, String descriptionz, String sectionz,
				String playz, String downloadz, String ratingz, String statz,
				String commentcountz, int flagz, String linkz1, String linkz2,
				String linkz3, String linkz4, String linkz5) {
			this.genrez = genrez;
			this.displaynamez = displaynamez;
			this.timestampz = timestampz;
			test_ratingz = test_rating;
			this.songurlz = songurlz;
			this.viewz = viewz;
			this.songidz = songidz;
			this.avatarz = avatarz;
			this.descriptionz = descriptionz;
			this.sectionz = sectionz;
			this.playz = playz;
			this.downloadz = downloadz;
			this.ratingz = ratingz;
			this.statz = statz;
			this.commentcountz = commentcountz;
			this.flagz = flagz;
			this.linkz1 = linkz1;
			this.linkz2 = linkz2;
			this.linkz3 = linkz3;
			this.linkz4 = linkz4;
			this.linkz5 = linkz5;
		}

		public String genrez;
		public String displaynamez;
		public String timestampz;
		public Float test_ratingz;
		public String songurlz;
		public String viewz;
		public String songidz;
		public String avatarz;
		public String descriptionz;
		public String sectionz;
		public String playz;
		public String downloadz;
		public String ratingz;
		public String statz;
		public String commentcountz;
		public int flagz;
		public String linkz1;
		public String linkz2;
		public String linkz3;
		public String linkz4;
		public String linkz5;
	}

	// post a new comment, then reload the comment list
	private class LoadComment extends AsyncTask<String, UserRecord, JSONArray> {
		/**
		 * Posts a new comment with nameValuePairs, which after a comment tap holds usercomment,
		 * thecomment and thesong on top of the tapped song's userview and id; the reply body is
		 * not read.
		 */
		InputStream is = null;

		@Override
		protected JSONArray doInBackground(String... link) {
			URI website = null;
			// parse the server address

			try {
				website = new URI(link[0]);
			} catch (URISyntaxException e2) {
				e2.printStackTrace();
			}
			// use http post to pass the comment, user name and song id to
			// database
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(website);
				// Every field in nameValuePairs is sent, including pairs appended by earlier
				// comment or rating taps on the same song.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();
				// The stream is closed right away; only whether the request threw decides the
				// outcome.
				is.close();

			} catch (Exception e) {
				Log.e("log_tag", "Error in http connection" + e.toString());
				// the comment was not sent: it stays in the box and nobody is thanked
				cancel(true);
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(UserRecord... progress) {

		}

		@Override
		protected void onCancelled() {
			// AsyncTask calls onCancelled instead of onPostExecute after cancel, so a failed post
			// shows this toast and leaves the comment text in place.
			Toast toast = Toast.makeText(getApplicationContext(),
					"Failed to post comment.. try again", Toast.LENGTH_LONG);
			toast.show();
		}

		@Override
		protected void onPostExecute(JSONArray jArray) {
			// After a successful post, the comment list is reloaded so the new comment appears.
			if (!isNetworkAvailable()) {
				Toast toast = Toast.makeText(getApplicationContext(),
						"This app requires an internet connection",
						Toast.LENGTH_LONG);
				toast.show();
			} else {
				new CommentList().execute(commentlist);
			}
			// The box is emptied and the user is thanked only on this success path.
			editComment.setText("");
			Toast toast = Toast.makeText(getApplicationContext(),
					"Thank you for your feedback!", Toast.LENGTH_SHORT);
			toast.show();
		}

		@Override
		protected void onPreExecute() {

		}

	}

	// asynctask to post the view, play or download of the selected song
	private class LoadView extends AsyncTask<String, UserRecord, JSONArray> {
		/**
		 * Fire-and-forget post of nameValuePairs to the given script: viewsphp on a row tap,
		 * playsphp on play and downloadsphp on download; errors are only logged and nothing is
		 * shown.
		 */
		InputStream is = null;

		@Override
		protected JSONArray doInBackground(String... link) {
			URI website = null;
			// parse the server address

			try {
				website = new URI(link[0]);
			} catch (URISyntaxException e2) {
				e2.printStackTrace();
			}
			// use http post to pass the user name and song id to database
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(website);
				// The song id comes from the form list, so the count goes to the song tapped last.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();
				is.close();

			} catch (Exception e) {
				Log.e("log_tag", "Error in http connection" + e.toString());
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(UserRecord... progress) {

		}

		@Override
		protected void onPostExecute(JSONArray jArray) {

		}

		@Override
		protected void onPreExecute() {

		}

	}

	// asynctask to add or remove the selected song from the users favorites
	private class RatingAction extends AsyncTask<String, UserRecord, JSONArray> {
		/**
		 * Posts nameValuePairs2 to the add or remove favorites script given as the link, behind a
		 * progress dialog; the reply is not read and errors are only logged.
		 */
		InputStream is = null;

		@Override
		protected JSONArray doInBackground(String... link) {
			URI website = null;
			// parse the server address

			try {
				website = new URI(link[0]);
			} catch (URISyntaxException e2) {
				e2.printStackTrace();
			}
			// use http post to pass the user name and song id to database
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(website);
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs2));
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();
				is.close();

			} catch (Exception e) {
				Log.e("log_tag", "Error in http connection" + e.toString());
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(UserRecord... progress) {

		}

		@Override
		protected void onPostExecute(JSONArray jArray) {
			// The Favorites updated toast is shown whenever the background step returns, even when
			// the request failed and was only logged.
			if (dialog.isShowing())
				dialog.dismiss();
			Toast toast = Toast.makeText(getApplicationContext(),
					"Favorites updated", Toast.LENGTH_LONG);
			toast.show();
		}

		@Override
		protected void onPreExecute() {
			// Stored in the shared dialog field so onPostExecute can dismiss it.
			dialog = ProgressDialog.show(TopTen.this, "",
					"Updating favorites...", true);
		}

	}

	// asynctask to pull the lists from the server (using user data parsed from
	// the database on the server)

	private class LoadList extends AsyncTask<String, UserRecord, JSONArray> {
		/**
		 * Loads the views leaderboard into users; its onPreExecute starts LoadList2 and opens the
		 * loading dialog, and onPostExecute builds the section adapter and dismisses the dialog.
		 */
		String result = null;
		InputStream is = null;
		StringBuilder sb = null;
		JSONArray jArray;
		// store all of the data from each song in the top section of the json
		// object

		String[] displayname = null;
		String[] song_id = null;
		String[] song_name = null;
		String[] artist = null;
		String[] description = null;
		String[] genre = null;
		String[] custom_genre = null;
		String[] album = null;
		String[] timestamp = null;
		String[] avatar = null;
		String[] songurl;
		String[] viewss;
		String[] section = null;
		String[] plays = null;
		String[] downloads = null;
		String[] ratingcount = null;
		String[] stat;
		String[] commentcount = null;
		int[] dlFlag = null;
		String[] link1 = null;
		String[] link2 = null;
		String[] link3 = null;
		String[] link4 = null;
		String[] link5 = null;
		Float[] test_rating;
		UserRecord user5;
		
		/**
		 * Looked up when the task object is created, from the activity's current layout, and used
		 * in onPostExecute.
		 */
		ListView listView = (ListView) findViewById(R.id.ListViewId);

		@Override
		protected void onCancelled() {
			// The loading dialog is closed before the retry is scheduled so that it does not stay
			// on screen.
			if (dialog.isShowing())
				dialog.dismiss();
			Toast toast = Toast.makeText(getApplicationContext(),
					"Loading failed, trying again", Toast.LENGTH_LONG);
			toast.show();
			// no list yet on a first load that failed
			if (adapterz != null)
				adapterz.clear();
			adapter.notifyDataSetChanged();
			// A new LoadList is needed because a task instance runs only once; it is handed the
			// link saved in doInBackground.
			MainMenu.retryLater(TopTen.this, new LoadList(), linkurl);
		}

		@Override
		protected JSONArray doInBackground(String... link) {

			URI website = null;
			// parse the server address
			try {
				website = new URI(link[0]);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}

			// use http post to pass the user name and song id to database
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(website);
				// The posted fields are whatever nameValuePairs holds now, which after a row tap
				// includes that song's userview and id.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();

			} catch (Exception e) {
				Log.e("log_tag", "Error in http connection" + e.toString());
			}

			// convert response to string
			try {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, "UTF-8"), 8);
				sb = new StringBuilder();
				// An empty body appends the text "null" here, JSONArray rejects it, and the list
				// stays empty without any retry.
				sb.append(reader.readLine() + "\n");
				String line = "0";
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				result = sb.toString();
			} catch (Exception e) {
				Log.e("log_tag", "Error converting result " + e.toString());
			} finally {
				// the stream and its connection are released when the read fails too
				try {
					// Releases the response stream whether or not reading worked; a null stream's
					// exception is swallowed.
					is.close();
				} catch (Exception e) {
				}
			}
			// Only an unreadable body, not bad JSON, leads to cancel and the retry path.
			if (result == null) {
				linkurl = link[0];
				cancel(true);
			} else {
				// parse json data
				try {
					// Every per-field array is sized to the number of reply objects, for example
					// 10 slots for a top-ten reply.
					jArray = new JSONArray(result);
					// setup array to hold the object data
					displayname = new String[jArray.length()];
					song_name = new String[jArray.length()];
					artist = new String[jArray.length()];
					description = new String[jArray.length()];
					genre = new String[jArray.length()];
					custom_genre = new String[jArray.length()];
					album = new String[jArray.length()];
					timestamp = new String[jArray.length()];
					song_id = new String[jArray.length()];
					avatar = new String[jArray.length()];
					test_rating = new Float[jArray.length()];
					songurl = new String[jArray.length()];
					viewss = new String[jArray.length()];
					section = new String[jArray.length()];
					plays = new String[jArray.length()];
					downloads = new String[jArray.length()];
					ratingcount = new String[jArray.length()];
					stat = new String[jArray.length()];
					commentcount = new String[jArray.length()];
					dlFlag = new int[jArray.length()];
					link1 = new String[jArray.length()];
					link2 = new String[jArray.length()];
					link3 = new String[jArray.length()];
					link4 = new String[jArray.length()];
					link5 = new String[jArray.length()];
					for (int i = 0; i < jArray.length(); i++) {
						// getString throws for a missing key, which ends the loop at that object;
						// rows published before it stay in the list.
						JSONObject json_data = jArray.getJSONObject(i);
						// pull the song id and name from the list
						song_id[i] = json_data.getString("id");
						// songname, artist, customgenre and album are read but never placed in the
						// record.
						song_name[i] = json_data.getString("songname");
						// pull the artist from the list
						artist[i] = json_data.getString("artist");
						displayname[i] = json_data.getString("displayname");
						// pull the description from the list
						description[i] = json_data.getString("description");
						// pull the genre from the list
						genre[i] = json_data.getString("genre");
						custom_genre[i] = json_data.getString("customgenre");
						// pull the album name from the list
						album[i] = json_data.getString("album");
						// pull the time
						timestamp[i] = json_data.getString("format");
						// pull the image string
						avatar[i] = json_data.getString("image_url");
						// pull the song url
						songurl[i] = json_data.getString("song_url");
						// pull the custom rating as a float
						test_rating[i] = (float) (json_data.getDouble("rating"));
						// pull the view count
						viewss[i] = json_data.getString("views");
						// section is stored in the record but not shown by the row views.
						section[i] = json_data.getString("section");
						plays[i] = json_data.getString("plays");
						downloads[i] = json_data.getString("downloads");
						ratingcount[i] = json_data.getString("rating_count");
						// rank becomes statz, the number printed after "Views: " in this section's
						// rows.
						stat[i] = json_data.getString("rank");
						commentcount[i] = json_data.getString("comments");
						// downloadflag 0 later hides the download button for this song; any other
						// value shows it.
						dlFlag[i] = json_data.getInt("downloadflag");
						link1[i] = json_data.getString("link1");
						link2[i] = json_data.getString("link2");
						link3[i] = json_data.getString("link3");
						link4[i] = json_data.getString("link4");
						link5[i] = json_data.getString("link5");
						// The record is built from the values just read for index i.
						user5 = new UserRecord(genre[i], displayname[i], timestamp[i],
								test_rating[i], songurl[i], viewss[i],
								song_id[i], avatar[i], description[i],
								section[i], plays[i], downloads[i],
								ratingcount[i], stat[i], commentcount[i],
								dlFlag[i], link1[i], link2[i], link3[i],
								link4[i], link5[i]);
						// Each row reaches the UI thread separately, so the list fills while the
						// rest is still parsed.
						publishProgress(user5);
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				} catch (ParseException e1) {
					e1.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(UserRecord... progress) {
			// users is only changed on the UI thread.
			users.add(progress[0]);
			// the list on screen shows these rows while they load
			adapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(JSONArray jArray) {
			// adapterz wraps the same users list as the views section, so clearing it on a later
			// reload empties that section.
			adapterz = new UserItemAdapter(TopTen.this,
					android.R.layout.simple_list_item_1, users);
		    adapterz2 = new UserItemAdapter2(TopTen.this,
					android.R.layout.simple_list_item_1, users2);
		    adapterz3 = new UserItemAdapter3(TopTen.this,
					android.R.layout.simple_list_item_1, users3);

			
			// The three sections are added in the fixed order views, plays, downloads; the plays
			// and downloads sections fill as their tasks publish rows and notify the adapter.
			adapter.addSection("Top 10 Views", new UserItemAdapter(
					TopTen.this, android.R.layout.simple_list_item_1, users));
			adapter.addSection("Top 10 Plays", new UserItemAdapter2(
					TopTen.this, android.R.layout.simple_list_item_1, users2));
			adapter.addSection("Top 10 Downloads", new UserItemAdapter3(
					TopTen.this, android.R.layout.simple_list_item_1, users3));

			// The list gets the section adapter only after this first task finishes, so earlier
			// notifications affect nothing visible.
			listView.setAdapter(adapter);
						
			// dismiss the loading dialog
			if (dialog.isShowing())
				dialog.dismiss();
		}

		@Override
		protected void onPreExecute() {
			// LoadList2 is started here, before this task's own background work is submitted, so
			// the plays list loads without waiting for the views reply.
			if (!isNetworkAvailable()) {
				Toast toast = Toast.makeText(getApplicationContext(),
						"This app requires an internet connection",
						Toast.LENGTH_LONG);
				toast.show();
			} else {
				new LoadList2().execute(playstoday);
			}

			// Null before the first completed load, so the first run has nothing to clear.
			if (adapterz != null)
				adapterz.clear();
			adapter.notifyDataSetChanged();

			// Dismissed by onPostExecute on success or by onCancelled on failure.
			dialog = ProgressDialog.show(TopTen.this, "",
					"Loading. Please wait...", true);
		}
	}

	/**
	 * Loads the plays leaderboard into users2 with the same request, read and parse steps as
	 * LoadList, and starts LoadList3 when it finishes.
	 */
	private class LoadList2 extends AsyncTask<String, UserRecord, JSONArray> {
		String result = null;
		InputStream is = null;
		StringBuilder sb = null;
		JSONArray jArray;
		// store all of the data from each song in the top section of the json
		// object

		String[] displayname = null;
		String[] song_id = null;
		String[] song_name = null;
		String[] artist = null;
		String[] description = null;
		String[] genre = null;
		String[] custom_genre = null;
		String[] album = null;
		String[] timestamp = null;
		String[] avatar = null;
		String[] songurl;
		String[] viewss;
		String[] section = null;
		String[] plays = null;
		String[] downloads = null;
		String[] ratingcount = null;
		String[] stat;
		String[] commentcount;
		int[] dlFlag = null;
		String[] link1 = null;
		String[] link2 = null;
		String[] link3 = null;
		String[] link4 = null;
		String[] link5 = null;

		Float[] test_rating;
		UserRecord user6;

		@Override
		protected void onCancelled() {
			// Toast, clear and retry mirror LoadList's onCancelled, without a dialog to close.
			Toast toast = Toast.makeText(getApplicationContext(),
					"Loading failed, trying again", Toast.LENGTH_LONG);
			toast.show();
			// no list yet on a first load that failed
			if (adapterz2 != null)
				adapterz2.clear();
			adapter.notifyDataSetChanged();

			// A cancelled run never reaches onPostExecute, so LoadList3 is not started from this
			// run.
			MainMenu.retryLater(TopTen.this, new LoadList2(), linkurl2);
		}

		@Override
		protected JSONArray doInBackground(String... link) {

			URI website2 = null;
			// parse the server address
			try {
				website2 = new URI(link[0]);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}

			// use http post to pass the user name and song id to database
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(website2);
				// Posts the same nameValuePairs as the views task.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();

			} catch (Exception e) {
				Log.e("log_tag", "Error in http connection" + e.toString());
			}

			// convert response to string
			try {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, "UTF-8"), 8);
				sb = new StringBuilder();
				// An empty body turns into the text "null" and fails JSON parsing, leaving the
				// plays section empty.
				sb.append(reader.readLine() + "\n");
				String line = "0";
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				result = sb.toString();
			} catch (Exception e) {
				Log.e("log_tag", "Error converting result " + e.toString());
			} finally {
				// the stream and its connection are released when the read fails too
				try {
					is.close();
				} catch (Exception e) {
				}
			}
			// The link is saved only for an unreadable body, which is the only case that retries.
			if (result == null) {
				linkurl2 = link[0];
				cancel(true);
			} else {

				// parse json data
				try {
					// Per-field arrays get one slot per reply object.
					jArray = new JSONArray(result);
					// setup array to hold the object data
					displayname = new String[jArray.length()];
					song_name = new String[jArray.length()];
					artist = new String[jArray.length()];
					description = new String[jArray.length()];
					genre = new String[jArray.length()];
					custom_genre = new String[jArray.length()];
					album = new String[jArray.length()];
					timestamp = new String[jArray.length()];
					song_id = new String[jArray.length()];
					avatar = new String[jArray.length()];
					test_rating = new Float[jArray.length()];
					songurl = new String[jArray.length()];
					viewss = new String[jArray.length()];
					section = new String[jArray.length()];
					plays = new String[jArray.length()];
					downloads = new String[jArray.length()];
					ratingcount = new String[jArray.length()];
					stat = new String[jArray.length()];
					commentcount = new String[jArray.length()];
					dlFlag = new int[jArray.length()];
					link1 = new String[jArray.length()];
					link2 = new String[jArray.length()];
					link3 = new String[jArray.length()];
					link4 = new String[jArray.length()];
					link5 = new String[jArray.length()];

					for (int i = 0; i < jArray.length(); i++) {
						
							// A missing key ends the loop here, and the plays rows published
							// before it stay.
							JSONObject json_data = jArray.getJSONObject(i);
							// pull the song id and name from the list
							song_id[i] = json_data.getString("id");
							song_name[i] = json_data.getString("songname");
							// pull the artist from the list
							artist[i] = json_data.getString("artist");
							displayname[i] = json_data
									.getString("displayname");
							// pull the description from the list
							description[i] = json_data.getString("description");
							// pull the genre from the list
							genre[i] = json_data.getString("genre");
							custom_genre[i] = json_data
									.getString("customgenre");
							// pull the album name from the list
							album[i] = json_data.getString("album");
							// pull the time
							timestamp[i] = json_data.getString("format");
							// pull the image string
							avatar[i] = json_data.getString("image_url");
							// pull the song url
							songurl[i] = json_data.getString("song_url");
							// pull the custom rating as a float
							test_rating[i] = (float) (json_data
									.getDouble("rating"));
							// pull the view count
							viewss[i] = json_data.getString("views");
							section[i] = json_data.getString("section");
							plays[i] = json_data.getString("plays");
							downloads[i] = json_data.getString("downloads");
							ratingcount[i] = json_data
									.getString("rating_count");
							// rank becomes statz, printed after "Plays: " in this section.
							stat[i] = json_data.getString("rank");
							commentcount[i] = json_data.getString("comments");
							// downloadflag decides whether the download button appears for this
							// song.
							dlFlag[i] = json_data.getInt("downloadflag");
							link1[i] = json_data.getString("link1");
							link2[i] = json_data.getString("link2");
							link3[i] = json_data.getString("link3");
							link4[i] = json_data.getString("link4");
							link5[i] = json_data.getString("link5");
							user6 = new UserRecord(genre[i], displayname[i],
									timestamp[i], test_rating[i], songurl[i],
									viewss[i], song_id[i], avatar[i],
									description[i], section[i], plays[i],
									downloads[i], ratingcount[i], stat[i],
									commentcount[i], dlFlag[i], link1[i],
									link2[i], link3[i], link4[i], link5[i]);
							// Each row reaches the UI thread as it is parsed.
							publishProgress(user6);
						
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				} catch (ParseException e1) {
					e1.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(UserRecord... progress) {
			// users2 is only changed on the UI thread.
			users2.add(progress[0]);
			// the list on screen shows these rows while they load
			adapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(JSONArray jArray) {

			// The downloads task starts only after plays finishes, so the two leaderboards load
			// one after the other.
			if (!isNetworkAvailable()) {
				Toast toast = Toast.makeText(getApplicationContext(),
						"This app requires an internet connection",
						Toast.LENGTH_LONG);
				toast.show();
			} else {
				new LoadList3().execute(downloadstoday);
			}
		}

		@Override
		protected void onPreExecute() {
			// Null until LoadList.onPostExecute has created it, so the first run skips the clear.
			if (adapterz2 != null)
				adapterz2.clear();
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Loads the downloads leaderboard into users3 and is the last task in the chain; its
	 * onPostExecute has nothing left to do because the rows are notified as they arrive.
	 */
	private class LoadList3 extends AsyncTask<String, UserRecord, JSONArray> {
		String result = null;
		InputStream is = null;
		StringBuilder sb = null;
		JSONArray jArray;
		// store all of the data from each song in the top section of the json
		// object

		String[] displayname = null;
		String[] song_id = null;
		String[] song_name = null;
		String[] artist = null;
		String[] description = null;
		String[] genre = null;
		String[] custom_genre = null;
		String[] album = null;
		String[] timestamp = null;
		String[] avatar = null;
		String[] songurl;
		String[] viewss;
		String[] section = null;
		String[] plays = null;
		String[] downloads = null;
		String[] ratingcount = null;
		String[] stat;
		String[] commentcount;
		int[] dlFlag = null;
		String[] link1 = null;
		String[] link2 = null;
		String[] link3 = null;
		String[] link4 = null;
		String[] link5 = null;

		Float[] test_rating;
		UserRecord user7;

		@Override
		protected void onCancelled() {
			// Retries like the other list tasks, with a new instance and the link saved in
			// linkurl3.
			Toast toast = Toast.makeText(getApplicationContext(),
					"Loading failed, trying again", Toast.LENGTH_LONG);
			toast.show();
			// no list yet on a first load that failed
			if (adapterz3 != null)
				adapterz3.clear();
			adapter.notifyDataSetChanged();

			MainMenu.retryLater(TopTen.this, new LoadList3(), linkurl3);
		}

		@Override
		protected JSONArray doInBackground(String... link) {

			URI website2 = null;
			// parse the server address
			try {
				website2 = new URI(link[0]);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}

			// use http post to pass the user name and song id to database
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(website2);
				// Posts the same nameValuePairs as the other two list tasks.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();

			} catch (Exception e) {
				Log.e("log_tag", "Error in http connection" + e.toString());
			}

			// convert response to string
			try {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, "UTF-8"), 8);
				sb = new StringBuilder();
				// An empty body becomes the text "null" and leaves the downloads section empty.
				sb.append(reader.readLine() + "\n");
				String line = "0";
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				result = sb.toString();
			} catch (Exception e) {
				Log.e("log_tag", "Error converting result " + e.toString());
			} finally {
				// the stream and its connection are released when the read fails too
				try {
					is.close();
				} catch (Exception e) {
				}
			}
			// Only an unreadable body cancels and retries.
			if (result == null) {
				linkurl3 = link[0];
				cancel(true);
			} else {

				// parse json data
				try {
					// One slot per reply object in each array.
					jArray = new JSONArray(result);
					// setup array to hold the object data
					displayname = new String[jArray.length()];
					song_name = new String[jArray.length()];
					artist = new String[jArray.length()];
					description = new String[jArray.length()];
					genre = new String[jArray.length()];
					custom_genre = new String[jArray.length()];
					album = new String[jArray.length()];
					timestamp = new String[jArray.length()];
					song_id = new String[jArray.length()];
					avatar = new String[jArray.length()];
					test_rating = new Float[jArray.length()];
					songurl = new String[jArray.length()];
					viewss = new String[jArray.length()];
					section = new String[jArray.length()];
					plays = new String[jArray.length()];
					downloads = new String[jArray.length()];
					ratingcount = new String[jArray.length()];
					stat = new String[jArray.length()];
					commentcount = new String[jArray.length()];
					dlFlag = new int[jArray.length()];
					link1 = new String[jArray.length()];
					link2 = new String[jArray.length()];
					link3 = new String[jArray.length()];
					link4 = new String[jArray.length()];
					link5 = new String[jArray.length()];

					for (int i = 0; i < jArray.length(); i++) {
						
							JSONObject json_data = jArray.getJSONObject(i);
							// pull the song id and name from the list
							song_id[i] = json_data.getString("id");
							song_name[i] = json_data.getString("songname");
							// pull the artist from the list
							artist[i] = json_data.getString("artist");
							displayname[i] = json_data
									.getString("displayname");
							// pull the description from the list
							description[i] = json_data.getString("description");
							// pull the genre from the list
							genre[i] = json_data.getString("genre");
							custom_genre[i] = json_data
									.getString("customgenre");
							// pull the album name from the list
							album[i] = json_data.getString("album");
							// pull the time
							timestamp[i] = json_data.getString("format");
							// pull the image string
							avatar[i] = json_data.getString("image_url");
							// pull the song url
							songurl[i] = json_data.getString("song_url");
							// pull the custom rating as a float
							test_rating[i] = (float) (json_data
									.getDouble("rating"));
							// pull the view count
							viewss[i] = json_data.getString("views");
							section[i] = json_data.getString("section");
							plays[i] = json_data.getString("plays");
							downloads[i] = json_data.getString("downloads");
							ratingcount[i] = json_data
									.getString("rating_count");
							// rank becomes statz, printed after "Downloads: " in this section.
							stat[i] = json_data.getString("rank");
							commentcount[i] = json_data.getString("comments");
							// downloadflag later decides whether the download button shows.
							dlFlag[i] = json_data.getInt("downloadflag");
							link1[i] = json_data.getString("link1");
							link2[i] = json_data.getString("link2");
							link3[i] = json_data.getString("link3");
							link4[i] = json_data.getString("link4");
							link5[i] = json_data.getString("link5");
							user7 = new UserRecord(genre[i], displayname[i],
									timestamp[i], test_rating[i], songurl[i],
									viewss[i], song_id[i], avatar[i],
									description[i], section[i], plays[i],
									downloads[i], ratingcount[i], stat[i],
									commentcount[i], dlFlag[i], link1[i],
									link2[i], link3[i], link4[i], link5[i]);
							// Each row reaches the UI thread as soon as it is parsed.
							publishProgress(user7);
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				} catch (ParseException e1) {
					e1.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(UserRecord... progress) {
			// users3 is only changed on the UI thread.
			users3.add(progress[0]);
			// the list on screen shows these rows while they load
			adapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(JSONArray jArray) {

		}

		@Override
		protected void onPreExecute() {
			// Null until LoadList.onPostExecute has created it.
			if (adapterz3 != null)
				adapterz3.clear();
			adapter.notifyDataSetChanged();
		}
	}

	// asynctask for submitting the users rating of the selected song
	private class SubmitRating extends
			AsyncTask<String, UserRecord, JSONArray> {
		/**
		 * Sends the star rating through nameValuePairs behind a progress dialog and reads back
		 * whether the song had already been rated; an unreadable reply cancels and retries.
		 */
		InputStream is2 = null;
		StringBuilder sb2 = null;
		JSONArray jArray2;
		String resulttt = null;

		@Override
		protected void onCancelled() {
			// The dialog is closed before a new SubmitRating is scheduled with the saved link.
			if (dialog.isShowing())
				dialog.dismiss();
			MainMenu.retryLater(TopTen.this, new SubmitRating(), submitratinglink);
		}

		@Override
		protected JSONArray doInBackground(String... link) {
			URI website = null;
			// parse the server address
			try {
				website = new URI(link[0]);
			} catch (URISyntaxException e2) {
				e2.printStackTrace();
			}
			// use http post to pass the user name and song id to database
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(website);
				// The posted list holds songid, user_name and rating from the rating tap on top of
				// the tapped song's userview and id.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();
				is2 = entity.getContent();

			} catch (Exception e) {
				Log.e("log_tag", "Error in http connection" + e.toString());
			}
			// convert response to string
			try {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is2, "UTF8"), 8);
				sb2 = new StringBuilder();
				// An empty body becomes the text "null" and fails parsing, which leaves rateresult
				// null.
				sb2.append(reader.readLine() + "\n");
				String line2 = "0";
				while ((line2 = reader.readLine()) != null) {
					sb2.append(line2 + "\n");
				}
				resulttt = sb2.toString();
			} catch (Exception e) {
				Log.e("log_tag", "Error converting result " + e.toString());
			} finally {
				// the stream and its connection are released when the read fails too
				try {
					is2.close();
				} catch (Exception e) {
				}
			}
			// a reply that can't be parsed leaves no earlier rating's result behind
			rateresult = null;
			// parse json data
			if (resulttt == null) {
				// Only an unreadable body cancels; a JSON error falls through to onPostExecute
				// with rateresult null.
				submitratinglink = link[0];
				this.cancel(true);
			} else
				try {
					// For example [{"rated":1}] gives rateresult {1} and the Rating updated toast,
					// [{"rated":0}] gives Rating submitted, and [] gives length 0 and the failure
					// toast.
					jArray2 = new JSONArray(resulttt);
					// setup array to hold the object data
					rateresult = new int[jArray2.length()];
					for (int i = 0; i < jArray2.length(); i++) {
						JSONObject json_data = jArray2.getJSONObject(i);
						// pull whether the song was already rated
						rateresult[i] = json_data.getInt("rated");
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				} catch (ParseException e1) {
					e1.printStackTrace();
				}
			return null;
		}

		@Override
		protected void onProgressUpdate(UserRecord... progress) {

		}

		@Override
		protected void onPostExecute(JSONArray jArray) {
			// The dialog is closed before any result toast.
			if (dialog.isShowing())
				dialog.dismiss();
			if (rateresult == null || rateresult.length == 0) {
				Toast toast = Toast.makeText(getApplicationContext(),
						"Failed to submit.. try again", Toast.LENGTH_LONG);
				toast.show();
			} else if (rateresult[0] == 1) {
				// Only the first value decides the message; other elements are ignored.
				Toast toast = Toast.makeText(getApplicationContext(),
						"Rating updated", Toast.LENGTH_LONG);
				toast.show();
			} else {
				Toast toast = Toast.makeText(getApplicationContext(),
						"Rating submitted", Toast.LENGTH_LONG);
				toast.show();
			}
		}

		@Override
		protected void onPreExecute() {
			// Stored in the shared dialog field so onPostExecute or onCancelled can close it.
			dialog = ProgressDialog.show(TopTen.this, "",
					"Submitting rating...", true);
		}
	}

	/**
	 * Downloads one song to the download folder of external storage, shows its progress in an
	 * ongoing notification with id 7, and then counts the download in preferences.
	 */
	public class DownloadFile2 extends AsyncTask<String, Integer, String> {
		/**
		 * Notification updated in onProgressUpdate and removed in onPostExecute.
		 */
		Notification notification3;
		NotificationManager notificationManager2;
		/**
		 * Folder path set in doInBackground and quoted in the final toast.
		 */
		String SDCardRoot;

		/**
		 * downloadFlag is set to 1 here, before the background work starts, so every download tap
		 * is refused until onPostExecute sets it back to 0.
		 */
		@Override
		protected void onPreExecute() {
			// set the download flag to running
			MainMenu.downloadFlag = 1;
			// set up the notification for the download
			Intent notificationIntent2 = new Intent(TopTen.this, Favorites.class);
			// Tapping the notification opens the Favorites activity, not this screen.
			PendingIntent contentIntent2 = PendingIntent.getActivity(
					TopTen.this,0, notificationIntent2, 0);
			notification3 = new Notification(
					R.drawable.notificon,
					"DOWNLOADING: " + songdownload_name,
					System.currentTimeMillis());
			// FLAG_ONGOING_EVENT keeps the user from clearing the notification, so it stays until
			// onPostExecute cancels id 7.
			notification3.flags |= Notification.FLAG_ONGOING_EVENT;
			// A custom RemoteViews layout carries the percentage text, status text and progress
			// bar that the task updates.
			notification3.contentView = new RemoteViews(getApplicationContext()
					.getPackageName(), R.layout.download_progress);
			notification3.contentIntent = contentIntent2;
			notification3.contentView.setTextViewText(R.id.percentage, "0%");
			notification3.contentView.setTextViewText(R.id.status_text,
					"DOWNLOADING: " + songdownload_name);
			// Maximum 100 and value 0, so the bar takes whole percents.
			notification3.contentView.setProgressBar(R.id.status_progress, 100,
					0, false);
			notificationManager2 = (NotificationManager) getApplicationContext()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Id 7 is reused by every update and by the final cancel, so only one download
			// notification exists.
			notificationManager2.notify(7, notification3);
		}

		@Override
		protected String doInBackground(String... songurl) {
			// kept out here so that a failed download releases them too
			HttpURLConnection urlConnection = null;
			FileOutputStream fileOutput = null;
			InputStream inputStream = null;
			try {
				// execute intent
				URL url = new URL(songurl[0]);
				// openConnection is cast to HttpURLConnection, so the song address must be http or
				// https.
				urlConnection = (HttpURLConnection) url
						.openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.setDoInput(true);
				// connect
				urlConnection.connect();
				// set the path where we want to save the file
				SDCardRoot = Environment.getExternalStorageDirectory()
						+ "/download/";
				File downloadDir = new File(SDCardRoot);
				// The file name is the song's display name plus .mp3.
				File file = new File(downloadDir, songdownload_name + ".mp3");
				// The canonical path must lie inside the download folder; a name such as "../x"
				// resolves outside it, throws, and ends in the failed result.
				if (!file.getCanonicalPath().startsWith(
						downloadDir.getCanonicalPath() + File.separator)) {
					urlConnection.disconnect();
					throw new IOException("Invalid file name: "
							+ songdownload_name);
				}
				fileOutput = new FileOutputStream(file);
				// The response body is read only after the output file has been opened.
				inputStream = urlConnection.getInputStream();
				// getContentLength returns -1 when the server sends no length; then every ratio is
				// negative and no progress is published.
				int totalSize = urlConnection.getContentLength();
				int downloadedSize = 0;
				// Copies in 1024-byte chunks until read returns -1 at the end of the stream.
				byte[] buffer = new byte[1024];
				int bufferLength = 0;
				int myProgress = 0;
				int previousProgress = 0;
				while ((bufferLength = inputStream.read(buffer)) > 0) {
					fileOutput.write(buffer, 0, bufferLength);
					downloadedSize += bufferLength;

					// For example 500000 of 2000000 bytes gives 25.
					myProgress = ((int) ((double) downloadedSize / (double) totalSize * 100));
					// Each percent is published at most once, and 0 and 1 are never published,
					// which limits notification updates to about 99.
					if (myProgress > 1 && myProgress > previousProgress) {
						previousProgress = myProgress;
						publishProgress(Integer.valueOf(myProgress));
					}
				}
				// Closed before the media scanner broadcast so the scanner sees the whole file.
				fileOutput.close();
				// update the media scanner with the new file
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
						Uri.fromFile(file)));
				// the success string passed to onPostExecute
				return "success";

			} catch (MalformedURLException e) {
				// Malformed addresses and I/O failures are only logged and lead to the failed
				// result.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Closing an already closed FileOutputStream does nothing, so the close on the
				// success path and this one do not conflict.
				try {
					if (fileOutput != null)
						fileOutput.close();
					if (inputStream != null)
						inputStream.close();
				} catch (IOException e) {
				}
				// The connection is released on every path, including after the early disconnect
				// for a rejected name.
				if (urlConnection != null)
					urlConnection.disconnect();
			}
			// Reached only after a caught exception.
			return "failed";
		}

		protected void onProgressUpdate(Integer... progression) {
			// updates the notification bar with the download progress
			String percent = progression[0].toString();
			// Mirrors the percent into both the bar and the text, then reposts id 7 to refresh it.
			notification3.contentView.setProgressBar(R.id.status_progress, 100,
					progression[0], false);
			notification3.contentView.setTextViewText(R.id.percentage, percent
					+ "%");
			notificationManager2.notify(7, notification3);
		}

		@Override
		protected void onPostExecute(String result) {
			// DOWNLOAD_COUNT is incremented for each finished task and saved at once; the download
			// buttons refuse once it is above 9, for example the tenth finish brings it to 10 and
			// blocks later taps.
			MainMenu.DOWNLOAD_COUNT++;
			editor = settings.edit();
			editor.putInt("DOWNLOAD_COUNT", MainMenu.DOWNLOAD_COUNT).commit();
			// The ongoing notification is removed before the result toast.
			notificationManager2.cancel(7);
			// notification of download with path name, or of its failure
			Toast toast = Toast.makeText(getApplicationContext(),
					"success".equals(result) ? songdownload_name + " downloaded to: " + SDCardRoot
							: songdownload_name + " could not be downloaded.. try again",
					Toast.LENGTH_LONG);
			// The message depends only on whether the result equals "success".
			toast.show();
			// Clearing the flag lets the next download tap start a new task.
			MainMenu.downloadFlag = 0;
		}

	}
	
	/**
	 * Binds the comment rows of the detail page from the comments list it is given, reusing row
	 * views through their tags.
	 */
	public class UserItemAdapter5 extends ArrayAdapter<CommentRecord> {
		private Activity activity;
		ArrayList<CommentRecord> comments;
		public ImageManager imageManager;

		/**
		 * comments is the activity's list, so records CommentList adds show here after
		 * notification.
		 */
		public UserItemAdapter5(Activity a, int textViewResourceId,
				ArrayList<CommentRecord> comments) {

			super(a, textViewResourceId, comments);

			this.comments = comments;
			this.activity = a;
			imageManager = new ImageManager(activity.getApplicationContext());

		}

		/**
		 * Caches the three text views of a comment row so a recycled row skips findViewById.
		 */
		public class ViewHolder {
			public TextView username;
			public TextView message;
			public TextView date;
		}

		// override getview method to fill in views in the list
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;

			if (v == null) {
				// The inflater comes from the activity, the outer class.
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.comment_listitem, null);

				holder7 = new ViewHolder();

				holder7.username = (TextView) v.findViewById(R.id.cmUsername);
				holder7.message = (TextView) v.findViewById(R.id.cmMessage);
				holder7.date = (TextView) v.findViewById(R.id.cmDate);
				// The holder is stored as the row's tag so a recycled view can bind without
				// lookups.
				v.setTag(holder7);
			} else {
				holder7 = (ViewHolder) v.getTag();
			}

			// Reads from the list it was built over, the same one CommentList fills.
			final CommentRecord user = comments.get(position);
			if (user != null) {
				holder7.username.setText(user.userz);
				holder7.message.setText(user.commentz);
				holder7.date.setText(user.timez);
			}
			return v;
		}
	}
	
	/**
	 * Binds the views leaderboard rows from users; each bind also installs a click listener that
	 * turns the detail page into that song's page and rebinds all detail buttons to it.
	 */
	public class UserItemAdapter extends ArrayAdapter<UserRecord> {
		private Activity activity;
		ArrayList<UserRecord> users;
		public ImageManager imageManager;
		

		/**
		 * users is the activity's list that LoadList fills.
		 */
		public UserItemAdapter(Activity a, int textViewResourceId,
				ArrayList<UserRecord> users) {

			super(a, textViewResourceId, users);

			this.users = users;
			this.activity = a;
			imageManager = new ImageManager(activity.getApplicationContext());
		}
		
		/**
		 * Cached views of one leaderboard row; the progress bar is also passed to ImageManager for
		 * the large detail image.
		 */
		public class ViewHolder {
			public ImageView image;
			public TextView username;
			public TextView message;
			public TextView stats;
			public RatingBar ratingbar2;
			public TextView date2;
			public ImageView image2;
			public ProgressBar progress;
			public TextView tvComment;
		}

		// override getview method to fill in views in the list
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;

			// A row layout is inflated only when no recycled view is offered.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.listitem, null);

				holder2 = new ViewHolder();

				holder2.username = (TextView) v.findViewById(R.id.username);
				holder2.message = (TextView) v.findViewById(R.id.message);
				holder2.image = (ImageView) v.findViewById(R.id.avatar);
				holder2.progress= (ProgressBar) v.findViewById(R.id.progress_bar);
				holder2.stats = (TextView) v.findViewById(R.id.views);
				holder2.ratingbar2 = (RatingBar) v.findViewById(R.id.ratingbar);
				holder2.date2 = (TextView) v.findViewById(R.id.date);
				holder2.tvComment = (TextView) v.findViewById(R.id.listComments);
				v.setTag(holder2);
			} else {
				holder2 = (ViewHolder) v.getTag();
			}

			// Binding follows the position in users, so a recycled view shows the row now at that
			// position.
			final UserRecord user = users.get(position);
			if (user != null) {
				holder2.username.setText(user.genrez);
				holder2.message.setText(user.displaynamez);
				// The image view is tagged with the avatar address before ImageManager is asked to
				// fill it.
				holder2.image.setTag(user.avatarz);
				imageManager.displayImage(user.avatarz, activity, holder2.image, holder2.progress);
				// statz holds the reply's rank value, shown here after "Views: ".
				holder2.stats.setText("Views: " + user.statz);
				holder2.ratingbar2.setRating(user.test_ratingz);
				holder2.date2.setText(user.timestampz);
				holder2.tvComment.setText("Comments: " + user.commentcountz);
				// The listener is replaced on every bind and captures the current record, so a
				// recycled view acts on the song it now shows.
				v.setOnClickListener(new OnClickListener() {

					public void onClick(View arg0) {
						if (user.flagz == 0) { // set the download button to
												// gone if downloads are not
												// allowed
							downloadbutton.setVisibility(View.GONE);
						} else {
							// downloadflag other than 0 shows the button.
							downloadbutton.setVisibility(View.VISIBLE);
						}
						customrating.setRating((float) 0.00); // reset the
																// rating bar
						cmAdapterz.clear();// clear the comment list
						// the song's values, in place of an earlier song's
						nameValuePairs.clear();
						// nameValuePairs2 is reset too, so favorites calls go to this song.
						nameValuePairs2.clear();
						// USER_NAME is null for a logged-out user and is sent as such.
						nameValuePairs.add(new BasicNameValuePair("userview",
								MainMenu.USER_NAME));
						nameValuePairs.add(new BasicNameValuePair("id",
								user.songidz));
						nameValuePairs2.add(new BasicNameValuePair("userview",
								MainMenu.USER_NAME));
						nameValuePairs2.add(new BasicNameValuePair("id",
								user.songidz));
						// The detail page is shown before its fields are filled; the rest of this
						// method fills it.
						flipper.showNext();
						// The favorites check runs only for a logged-in user; otherwise the button
						// keeps its previous text.
						if (MainMenu.loggedIn == 1) {
							if (!isNetworkAvailable()) {
								Toast toast = Toast.makeText(
										getApplicationContext(),
										"This app requires an internet connection",
										Toast.LENGTH_LONG);
								toast.show();
							} else {
								new CheckFavorite()
										.execute(favoritesphp);
							}
						}
						if (!isNetworkAvailable()) {
							Toast toast = Toast.makeText(
									getApplicationContext(),
									"This app requires an internet connection",
									Toast.LENGTH_LONG);
							toast.show();
						} else {
							// Counts a view of this song on the server; the reply is ignored.
							new LoadView().execute(viewsphp);
						}
						if (!isNetworkAvailable()) {
							Toast toast = Toast.makeText(
									getApplicationContext(),
									"This app requires an internet connection",
									Toast.LENGTH_LONG);
							toast.show();
						} else {
							new CommentList().execute(commentlist);
						}

						// Kept for the rating button, which sends it as songid.
						songidd = user.songidz;
						// The header fields are found in header1, the header of the detail list.
						TextView songtime = (TextView) header1
								.findViewById(R.id.tvTime);
						TextView songname = (TextView) header1
								.findViewById(R.id.tvTrack);
						TextView songdesc = (TextView) header1
								.findViewById(R.id.tvDescription);
						TextView innersongview = (TextView) header1
								.findViewById(R.id.tvViews);
						TextView songplays = (TextView) header1
								.findViewById(R.id.tvPlays);
						TextView songdownloads = (TextView) header1
								.findViewById(R.id.tvDownloads);
						TextView songratings = (TextView) header1
								.findViewById(R.id.tvRatings);

						songname.setText(user.displaynamez);
						// getString turns a JSON null into the text "null", which these checks
						// treat as no link; link1 alone also decides whether the links heading and
						// its separators show.
						if (!"null".equals(user.linkz1)) {
							tvLink1.setVisibility(View.VISIBLE);
							viewLink1.setVisibility(View.VISIBLE);
							viewLink2.setVisibility(View.VISIBLE);
							tvLinker.setVisibility(View.VISIBLE);
							tvLink1.setText(user.linkz1);
						} else {
							tvLink1.setVisibility(View.GONE);
							viewLink1.setVisibility(View.GONE);
							viewLink2.setVisibility(View.GONE);
							tvLinker.setVisibility(View.GONE);
						}
						if (!"null".equals(user.linkz2)) {
							tvLink2.setVisibility(View.VISIBLE);
							tvLink2.setText(user.linkz2);
						} else {
							tvLink2.setVisibility(View.GONE);
						}
						if (!"null".equals(user.linkz3)) {
							tvLink3.setVisibility(View.VISIBLE);
							tvLink3.setText(user.linkz3);
						} else {
							tvLink3.setVisibility(View.GONE);
						}
						if (!"null".equals(user.linkz4)) {
							tvLink4.setVisibility(View.VISIBLE);
							tvLink4.setText(user.linkz4);
						} else {
							tvLink4.setVisibility(View.GONE);
						}
						// Each of link2 to link5 only toggles its own text view.
						if (!"null".equals(user.linkz5)) {
							tvLink5.setVisibility(View.VISIBLE);
							tvLink5.setText(user.linkz5);
						} else {
							tvLink5.setVisibility(View.GONE);
						}

						songtime.setText(user.timestampz);
						// A "null" description hides the description text together with its
						// separators and caption.
						if ("null".equals(user.descriptionz)) {
							songdesc.setVisibility(View.GONE);
							v1.setVisibility(View.GONE);
							v2.setVisibility(View.GONE);
							tv1.setVisibility(View.GONE);
						} else {
							songdesc.setVisibility(View.VISIBLE);
							songdesc.setText(user.descriptionz);
							v1.setVisibility(View.VISIBLE);
							v2.setVisibility(View.VISIBLE);
							tv1.setVisibility(View.VISIBLE);
						}
						// The detail counters come from views, plays, downloads and rating_count,
						// not from the rank value shown in the list row.
						innersongview.setText("Views: " + user.viewz);
						songplays.setText("Plays: " + user.playz);
						songdownloads.setText("Downloads: " + user.downloadz);
						songratings.setText("Ratings: " + user.ratingz);
						songComments.setText("Comments: "
								+ user.commentcountz);

						ImageView songimage = (ImageView) header1
								.findViewById(R.id.imageView1);
						// The detail image is made square at the screen width, for example 480 by
						// 480 pixels on a 480-pixel-wide screen.
						int screenWidth = getResources().getDisplayMetrics().widthPixels;
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								screenWidth, screenWidth);
						songimage.setLayoutParams(params);
						// The progress bar of the tapped row's holder is passed in, so that row's
						// spinner is the one handed to ImageManager.
						imageManager.displayImage(user.avatarz, activity, songimage, ((ViewHolder) arg0.getTag()).progress);
						// SongList.drawable gets whatever drawable the image view holds right
						// after displayImage returns.
						SongList.drawable = songimage.getDrawable();
						// RGB_565 uses 2 bytes per pixel and has no alpha, so a 480-wide screen
						// gives a 480 by 480 bitmap of 460800 bytes.
						SongList.bitmap = Bitmap.createBitmap(screenWidth,
								screenWidth, Bitmap.Config.RGB_565);
						// The canvas draws the drawable into the new bitmap, scaled to the full
						// square by setBounds.
						Canvas canvas = new Canvas(SongList.bitmap);
						SongList.drawable.setBounds(0, 0, screenWidth,
								screenWidth);
						SongList.drawable.draw(canvas);

						// Each row tap replaces the listener, so a comment always goes to the song
						// opened last.
						addComment.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								// Comments require MainMenu.loggedIn to be 1; otherwise only a
								// toast is shown.
								if (MainMenu.loggedIn == 1) {
									commentString = editComment.getText()
											.toString();
									// The three comment fields are appended to nameValuePairs,
									// which still holds this song's userview and id.
									nameValuePairs.add(new BasicNameValuePair(
											"usercomment", MainMenu.USER_NAME));
									nameValuePairs.add(new BasicNameValuePair(
											"thecomment", commentString));
									nameValuePairs.add(new BasicNameValuePair(
											"thesong", user.songidz));
									// close the virtual keyboard
									InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
									// The keyboard is hidden before the post starts.
									imm.hideSoftInputFromWindow(
											editComment.getWindowToken(), 0);

									if (!isNetworkAvailable()) {
										Toast toast = Toast
												.makeText(
														getApplicationContext(),
														"This app requires an internet connection",
														Toast.LENGTH_LONG);
										toast.show();
									} else {
										new LoadComment().execute(addCommentPHP);
									}
								} else {
									Toast toast = Toast
											.makeText(
													getApplicationContext(),
													"You must be logged in to leave a comment!",
													Toast.LENGTH_SHORT);
									toast.show();
								}
							}
						});

						// Play starts MyService with the song address and name; if the service is
						// marked running it is stopped first so the new extras take effect.
						playbutton.setOnClickListener(new Button.OnClickListener() {
							public void onClick(View v) {
								// The screen's name is stored in SongList.theclass before playback
								// starts.
								SongList.theclass = "TopTen";
								String songplay_name = user.displaynamez;
								// play intent
								Intent i = new Intent(TopTen.this,
										MyService.class);
								i.putExtra("songURL", user.songurlz);
								i.putExtra("songNAME", songplay_name);
								// The player footer is shown as soon as playback is requested.
								topLayout.setVisibility(View.VISIBLE);
								if (MainMenu.serviceRunning == 1) {
									// radioFlag is set to 0 on both branches before the service
									// starts.
									stopService(i);
									MainMenu.radioFlag = 0;
									startService(i);
								} else {
									MainMenu.radioFlag = 0;
									startService(i);
								}
								if (!isNetworkAvailable()) {
									Toast toast = Toast.makeText(
											getApplicationContext(),
											"This app requires an internet connection",
											Toast.LENGTH_LONG);
									toast.show();
								} else {
									// Counts a play on the server; the reply is ignored.
									new LoadView().execute(playsphp);
								}

							}
						});
						downloadbutton
								.setOnClickListener(new Button.OnClickListener() {

									public void onClick(View v) {
										// A count of 10 or more refuses the download, whatever the
										// login state.
										if (MainMenu.DOWNLOAD_COUNT > 9) {
											Toast toast = Toast
													.makeText(
															getApplicationContext(),
															"You have exceeded 10 downloads, buy the $.99 paid app for unlimited downloads.",
															Toast.LENGTH_LONG);
											toast.show();
										} else
											// download code below
										{
											if (MainMenu.loggedIn == 1) {
												// A running download blocks another one until its
												// onPostExecute clears the flag.
												if (MainMenu.downloadFlag == 1) {
													Toast toast = Toast
															.makeText(
																	getApplicationContext(),
																	"Wait for current download to finish before starting another",
																	Toast.LENGTH_LONG);
													toast.show();
												} else {
													// Set before the task starts, because
													// DownloadFile2's onPreExecute reads it for the
													// notification.
													songdownload_name = user.displaynamez;
													if (!isNetworkAvailable()) {
														Toast toast = Toast
																.makeText(
																		getApplicationContext(),
																		"This app requires an internet connection",
																		Toast.LENGTH_LONG);
														toast.show();
													} else {
														// The file is fetched straight from the song
														// address.
														new DownloadFile2()
																.execute(user.songurlz);
													}
													if (!isNetworkAvailable()) {
														Toast toast = Toast
																.makeText(
																		getApplicationContext(),
																		"This app requires an internet connection",
																		Toast.LENGTH_LONG);
														toast.show();
													} else {
														// The server's download count is sent through a
														// separate post.
														new LoadView()
																.execute(downloadsphp);
													}
												}
											} else {
												Toast toast = Toast
														.makeText(
																getApplicationContext(),
																"You must be logged in to download songs",
																Toast.LENGTH_LONG);
												toast.show();
											}
										}
									}
								});

						favoritesbutton
								.setOnClickListener(new Button.OnClickListener() {

									public void onClick(View v) {
										if (MainMenu.loggedIn == 1) {
											// The button's current text doubles as the favorite
											// state set by CheckFavorite and by the lines below.
											String favtext = (String) favoritesbutton
													.getText();
											// "Remove from Favorites" removes and "Add to
											// Favorites" adds; any other text, such as the blank
											// one during CheckFavorite, does nothing.
											if ("Remove from Favorites".equals(favtext)) {

												if (!isNetworkAvailable()) {
													Toast toast = Toast
															.makeText(
																	getApplicationContext(),
																	"This app requires an internet connection",
																	Toast.LENGTH_LONG);
													toast.show();
												} else {
													new RatingAction()
															.execute(removefavs);
													// The text flips as soon as the task starts, without
													// waiting for the server.
													favoritesbutton
															.setText("Add to Favorites");
												}
											} else if ("Add to Favorites".equals(favtext)) {

												if (!isNetworkAvailable()) {
													Toast toast = Toast
															.makeText(
																	getApplicationContext(),
																	"This app requires an internet connection",
																	Toast.LENGTH_LONG);
													toast.show();
												} else {
													new RatingAction()
															.execute(addfavs);
													favoritesbutton
															.setText("Remove from Favorites");
												}
											}
										} else {
											Toast toast = Toast
													.makeText(
															getApplicationContext(),
															"You must be logged in to add to favorites",
															Toast.LENGTH_LONG);
											toast.show();
										}
									}
								});
						ratingbutton
								.setOnClickListener(new Button.OnClickListener() {
									public void onClick(View v) {
										// Rating requires MainMenu.loggedIn to be 1.
										if (MainMenu.loggedIn == 1) {
											// songid, user_name and rating are appended after the
											// userview and id from the row tap, so all five go in
											// one post.
											nameValuePairs.add(new BasicNameValuePair(
													"songid", songidd));
											nameValuePairs.add(new BasicNameValuePair(
													"user_name",
													MainMenu.USER_NAME));
											custratingvalue = customrating
													.getRating();
											// getRating returns a float, for example 3.5 stars
											// sends "3.5", and an untouched bar sends "0.0" since
											// each row tap resets it.
											String finalrating = custratingvalue
													.toString();
											nameValuePairs
													.add(new BasicNameValuePair(
															"rating",
															finalrating));

											if (!isNetworkAvailable()) {
												Toast toast = Toast
														.makeText(
																getApplicationContext(),
																"This app requires an internet connection",
																Toast.LENGTH_LONG);
												toast.show();
											} else {
												new SubmitRating()
														.execute(ratedphp);
											}
										} else {
											Toast toast = Toast
													.makeText(
															getApplicationContext(),
															"You must be logged in to rate a song",
															Toast.LENGTH_LONG);
											toast.show();
										}
									}
								});

					}
				});

			}

			// The same view is returned whether it was recycled or inflated, now bound to this
			// position.
			return v;
		}
	}
	
	/**
	 * Binds the plays leaderboard rows from users2; a row tap sets up the same detail page as the
	 * views adapter, but it leaves the comment adapter for CommentList to clear, and it finds the
	 * header fields through the activity.
	 */
	public class UserItemAdapter2 extends ArrayAdapter<UserRecord> {
		private Activity activity;
		ArrayList<UserRecord> users2;
		public ImageManager imageManager;

		/**
		 * users2 is the activity's list that LoadList2 fills.
		 */
		public UserItemAdapter2(Activity a, int textViewResourceId,
				ArrayList<UserRecord> users2) {

			super(a, textViewResourceId, users2);

			this.users2 = users2;
			this.activity = a;
			imageManager = new ImageManager(activity.getApplicationContext());
		}

		/**
		 * Cached views of one plays row, stored as the row's tag.
		 */
		public class ViewHolder {
			public ImageView image;
			public TextView username;
			public TextView message;
			public TextView stats;
			public RatingBar ratingbar2;
			public TextView date2;
			public ImageView image2;
			public ProgressBar progress;
			public TextView tvComment;
		}

		// override getview method to fill in views in the list
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;

			// Inflated only when no recycled view is offered.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.listitem, null);
				holder = new ViewHolder();

				holder.username = (TextView) v.findViewById(R.id.username);
				holder.message = (TextView) v.findViewById(R.id.message);
				holder.image = (ImageView) v.findViewById(R.id.avatar);
				holder.progress = (ProgressBar) v.findViewById(R.id.progress_bar);
				holder.stats = (TextView) v.findViewById(R.id.views);
				holder.ratingbar2 = (RatingBar) v.findViewById(R.id.ratingbar);
				holder.date2 = (TextView) v.findViewById(R.id.date);
				holder.tvComment = (TextView) v.findViewById(R.id.listComments);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			// Binding follows the position in users2, so recycled views show the current row.
			final UserRecord user2 = users2.get(position);
			if (user2 != null) {
				holder.username.setText(user2.genrez);
				holder.message.setText(user2.displaynamez);
				holder.image.setTag(user2.avatarz);
				imageManager.displayImage(user2.avatarz, activity, holder.image, holder.progress);
				// statz holds the reply's rank value, printed here after "Plays: ".
				holder.stats.setText("Plays: " + user2.statz);
				holder.ratingbar2.setRating(user2.test_ratingz);
				holder.date2.setText(user2.timestampz);
				holder.tvComment.setText("Comments: " + user2.commentcountz);
				// Replaced on every bind so the captured record matches the row now shown.
				v.setOnClickListener(new OnClickListener() {

					public void onClick(View arg0) {
						// downloadflag 0 hides the download button on the detail page.
						if (user2.flagz == 0) { // set the download button to
												// gone if downloads are not
												// allowed
							downloadbutton.setVisibility(View.GONE);
						} else {
							downloadbutton.setVisibility(View.VISIBLE);
						}
						// The rating bar starts from 0 for each opened song.
						customrating.setRating((float) 0.00); // reset the
																// rating bar
						// the song's values, in place of an earlier song's
						nameValuePairs.clear();
						// Both form lists start over from this song's userview and id.
						nameValuePairs2.clear();
						nameValuePairs.add(new BasicNameValuePair("userview",
								MainMenu.USER_NAME));
						nameValuePairs.add(new BasicNameValuePair("id",
								user2.songidz));
						nameValuePairs2.add(new BasicNameValuePair("userview",
								MainMenu.USER_NAME));
						nameValuePairs2.add(new BasicNameValuePair("id",
								user2.songidz));
						// Flips to the detail page before its fields are filled.
						flipper.showNext();
						// The favorites check is skipped for a logged-out user.
						if (MainMenu.loggedIn == 1) {
							if (!isNetworkAvailable()) {
								Toast toast = Toast.makeText(
										getApplicationContext(),
										"This app requires an internet connection",
										Toast.LENGTH_LONG);
								toast.show();
							} else {
								new CheckFavorite()
										.execute(favoritesphp);
							}
						}
						// The view count and the comment list are started under one connection
						// check.
						if (!isNetworkAvailable()) {
							Toast toast = Toast.makeText(
									getApplicationContext(),
									"This app requires an internet connection",
									Toast.LENGTH_LONG);
							toast.show();
						} else {
							new LoadView().execute(viewsphp);
							new CommentList().execute(commentlist);
						}

						// Kept for the rating button's songid field.
						songidd = user2.songidz;
						// These header fields are found through the activity's findViewById rather
						// than through header1.
						TextView songtime = (TextView) findViewById(R.id.tvTime);
						TextView songname = (TextView) findViewById(R.id.tvTrack);
						TextView songdesc = (TextView) findViewById(R.id.tvDescription);
						TextView innersongview = (TextView) findViewById(R.id.tvViews);
						TextView songplays = (TextView) findViewById(R.id.tvPlays);
						TextView songdownloads = (TextView) findViewById(R.id.tvDownloads);
						TextView songratings = (TextView) findViewById(R.id.tvRatings);

						songname.setText(user2.displaynamez);
						// A "null" link1 hides the links heading and both separators along with
						// the first link.
						if (!"null".equals(user2.linkz1)) {
							tvLink1.setVisibility(View.VISIBLE);
							viewLink1.setVisibility(View.VISIBLE);
							viewLink2.setVisibility(View.VISIBLE);
							tvLinker.setVisibility(View.VISIBLE);
							tvLink1.setText(user2.linkz1);
						} else {
							tvLink1.setVisibility(View.GONE);
							viewLink1.setVisibility(View.GONE);
							viewLink2.setVisibility(View.GONE);
							tvLinker.setVisibility(View.GONE);
						}
						if (!"null".equals(user2.linkz2)) {
							tvLink2.setVisibility(View.VISIBLE);
							tvLink2.setText(user2.linkz2);
						} else {
							tvLink2.setVisibility(View.GONE);
						}
						if (!"null".equals(user2.linkz3)) {
							tvLink3.setVisibility(View.VISIBLE);
							tvLink3.setText(user2.linkz3);
						} else {
							tvLink3.setVisibility(View.GONE);
						}
						if (!"null".equals(user2.linkz4)) {
							tvLink4.setVisibility(View.VISIBLE);
							tvLink4.setText(user2.linkz4);
						} else {
							tvLink4.setVisibility(View.GONE);
						}
						// link2 to link5 each toggle only their own view.
						if (!"null".equals(user2.linkz5)) {
							tvLink5.setVisibility(View.VISIBLE);
							tvLink5.setText(user2.linkz5);
						} else {
							tvLink5.setVisibility(View.GONE);
						}

						songtime.setText(user2.timestampz);
						// A "null" description hides the description and its separators and
						// caption.
						if ("null".equals(user2.descriptionz)) {
							songdesc.setVisibility(View.GONE);
							v1.setVisibility(View.GONE);
							v2.setVisibility(View.GONE);
							tv1.setVisibility(View.GONE);
						} else {
							songdesc.setVisibility(View.VISIBLE);
							songdesc.setText(user2.descriptionz);
							v1.setVisibility(View.VISIBLE);
							v2.setVisibility(View.VISIBLE);
							tv1.setVisibility(View.VISIBLE);
						}
						// The header counters come from views, plays, downloads and rating_count.
						innersongview.setText("Views: " + user2.viewz);
						songplays.setText("Plays: " + user2.playz);
						songdownloads.setText("Downloads: " + user2.downloadz);
						songratings.setText("Ratings: " + user2.ratingz);
						songComments.setText("Comments: "
								+ user2.commentcountz);

						ImageView songimage = (ImageView) findViewById(R.id.imageView1);
						// The detail image is square at the screen width.
						int screenWidth = getResources().getDisplayMetrics().widthPixels;
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								screenWidth, screenWidth);
						songimage.setLayoutParams(params);
						// The tapped row's own progress bar is passed in for the large image.
						imageManager.displayImage(user2.avatarz, activity, songimage, ((ViewHolder) arg0.getTag()).progress);
						// The current drawable is copied into a new screen-width RGB_565 bitmap
						// held in SongList's static fields.
						SongList.drawable = songimage.getDrawable();
						SongList.bitmap = Bitmap.createBitmap(screenWidth,
								screenWidth, Bitmap.Config.RGB_565);
						Canvas canvas = new Canvas(SongList.bitmap);
						SongList.drawable.setBounds(0, 0, screenWidth,
								screenWidth);
						SongList.drawable.draw(canvas);

						// Replaced on every tap so comments go to this song.
						addComment.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								if (MainMenu.loggedIn == 1) {
									commentString = editComment.getText()
											.toString();
									// Appends the comment fields to the list that already holds
									// this song's userview and id.
									nameValuePairs.add(new BasicNameValuePair(
											"usercomment", MainMenu.USER_NAME));
									nameValuePairs.add(new BasicNameValuePair(
											"thecomment", commentString));
									nameValuePairs.add(new BasicNameValuePair(
											"thesong", user2.songidz));
									// close the virtual keyboard
									InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(
											editComment.getWindowToken(), 0);

									if (!isNetworkAvailable()) {
										Toast toast = Toast
												.makeText(
														getApplicationContext(),
														"This app requires an internet connection",
														Toast.LENGTH_LONG);
										toast.show();
									} else {
										new LoadComment().execute(addCommentPHP);
									}
								} else {
									Toast toast = Toast
											.makeText(
													getApplicationContext(),
													"You must be logged in to leave a comment!",
													Toast.LENGTH_SHORT);
									toast.show();
								}
							}
						});

						// Restarts MyService with this song when it is marked running, otherwise
						// just starts it.
						playbutton.setOnClickListener(new Button.OnClickListener() {
							public void onClick(View v) {
								SongList.theclass = "TopTen";
								String songplay_name = user2.displaynamez;
								// play intent
								Intent i = new Intent(TopTen.this,
										MyService.class);
								i.putExtra("songURL", user2.songurlz);
								i.putExtra("songNAME", songplay_name);
								topLayout.setVisibility(View.VISIBLE);
								// radioFlag is cleared on both branches before the service starts.
								if (MainMenu.serviceRunning == 1) {
									stopService(i);
									MainMenu.radioFlag = 0;
									startService(i);
								} else {
									MainMenu.radioFlag = 0;
									startService(i);
								}
								if (!isNetworkAvailable()) {
									Toast toast = Toast.makeText(
											getApplicationContext(),
											"This app requires an internet connection",
											Toast.LENGTH_LONG);
									toast.show();
								} else {
									// Counts a play of this song on the server.
									new LoadView().execute(playsphp);
								}

							}
						});
						downloadbutton
								.setOnClickListener(new Button.OnClickListener() {

									public void onClick(View v) {
										// At 10 or more counted downloads, the tap is refused.
										if (MainMenu.DOWNLOAD_COUNT > 9) {
											Toast toast = Toast
													.makeText(
															getApplicationContext(),
															"You have exceeded 10 downloads, buy the $.99 paid app for unlimited downloads.",
															Toast.LENGTH_LONG);
											toast.show();
										} else
											// download code below
										{
											if (MainMenu.loggedIn == 1) {
												// Only one download can run at a time, by the shared
												// flag.
												if (MainMenu.downloadFlag == 1) {
													Toast toast = Toast
															.makeText(
																	getApplicationContext(),
																	"Wait for current download to finish before starting another",
																	Toast.LENGTH_LONG);
													toast.show();
												} else {
													// Set first because the download task reads it in
													// onPreExecute.
													songdownload_name = user2.displaynamez;
													if (!isNetworkAvailable()) {
														Toast toast = Toast
																.makeText(
																		getApplicationContext(),
																		"This app requires an internet connection",
																		Toast.LENGTH_LONG);
														toast.show();
													} else {
														new DownloadFile2()
																.execute(user2.songurlz);
													}
													if (!isNetworkAvailable()) {
														Toast toast = Toast
																.makeText(
																		getApplicationContext(),
																		"This app requires an internet connection",
																		Toast.LENGTH_LONG);
														toast.show();
													} else {
														// Counts the download on the server separately from
														// the file transfer.
														new LoadView()
																.execute(downloadsphp);
													}
												}
											} else {
												Toast toast = Toast
														.makeText(
																getApplicationContext(),
																"You must be logged in to download songs",
																Toast.LENGTH_LONG);
												toast.show();
											}
										}
									}
								});

						favoritesbutton
								.setOnClickListener(new Button.OnClickListener() {

									public void onClick(View v) {
										if (MainMenu.loggedIn == 1) {
											// The button text is read as the favorite state.
											String favtext = (String) favoritesbutton
													.getText();
											// Any text other than the two labels leaves the tap
											// without effect.
											if ("Remove from Favorites".equals(favtext)) {

												if (!isNetworkAvailable()) {
													Toast toast = Toast
															.makeText(
																	getApplicationContext(),
																	"This app requires an internet connection",
																	Toast.LENGTH_LONG);
													toast.show();
												} else {
													new RatingAction()
															.execute(removefavs);
													// Flipped at once, before the server answers.
													favoritesbutton
															.setText("Add to Favorites");
												}
											} else if ("Add to Favorites".equals(favtext)) {

												if (!isNetworkAvailable()) {
													Toast toast = Toast
															.makeText(
																	getApplicationContext(),
																	"This app requires an internet connection",
																	Toast.LENGTH_LONG);
													toast.show();
												} else {
													new RatingAction()
															.execute(addfavs);
													favoritesbutton
															.setText("Remove from Favorites");
												}
											}
										} else {
											Toast toast = Toast
													.makeText(
															getApplicationContext(),
															"You must be logged in to add to favorites",
															Toast.LENGTH_LONG);
											toast.show();
										}
									}
								});
						ratingbutton
								.setOnClickListener(new Button.OnClickListener() {
									public void onClick(View v) {
										if (MainMenu.loggedIn == 1) {
											// The rating fields are appended after this song's
											// userview and id.
											nameValuePairs.add(new BasicNameValuePair(
													"songid", songidd));
											nameValuePairs.add(new BasicNameValuePair(
													"user_name",
													MainMenu.USER_NAME));
											custratingvalue = customrating
													.getRating();
											// The rating is sent as the float's text, for example
											// "4.0".
											String finalrating = custratingvalue
													.toString();
											nameValuePairs
													.add(new BasicNameValuePair(
															"rating",
															finalrating));

											if (!isNetworkAvailable()) {
												Toast toast = Toast
														.makeText(
																getApplicationContext(),
																"This app requires an internet connection",
																Toast.LENGTH_LONG);
												toast.show();
											} else {
												new SubmitRating()
														.execute(ratedphp);
											}
										} else {
											Toast toast = Toast
													.makeText(
															getApplicationContext(),
															"You must be logged in to rate a song",
															Toast.LENGTH_LONG);
											toast.show();
										}
									}
								});
					}
				});

			}

			// Returns the bound row view.
			return v;
		}
	}
	
	/**
	 * Binds the downloads leaderboard rows from users3; a row tap sets up the same detail page as
	 * the plays adapter.
	 */
	public class UserItemAdapter3 extends ArrayAdapter<UserRecord> {
		private Activity activity;
		ArrayList<UserRecord> users3;
		public ImageManager imageManager;

		/**
		 * users3 is the activity's list that LoadList3 fills.
		 */
		public UserItemAdapter3(Activity a, int textViewResourceId,
				ArrayList<UserRecord> users3) {

			super(a, textViewResourceId, users3);

			this.users3 = users3;
			this.activity = a;
			imageManager = new ImageManager(activity.getApplicationContext());
		}

		/**
		 * Cached views of one downloads row, stored as the row's tag.
		 */
		public class ViewHolder {
			public ImageView image;
			public TextView username;
			public TextView message;
			public TextView stats;
			public RatingBar ratingbar2;
			public TextView date2;
			public ImageView image2;
			public ProgressBar progress;
			public TextView tvComments;
		}

		// override getview method to fill in views in the list
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;

			// Inflated only when no recycled view is offered.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.listitem, null);

				holder3 = new ViewHolder();

				holder3.username = (TextView) v.findViewById(R.id.username);
				holder3.message = (TextView) v.findViewById(R.id.message);
				holder3.image = (ImageView) v.findViewById(R.id.avatar);
				holder3.progress = (ProgressBar) v.findViewById(R.id.progress_bar);
				holder3.stats = (TextView) v.findViewById(R.id.views);
				holder3.ratingbar2 = (RatingBar) v.findViewById(R.id.ratingbar);
				holder3.date2 = (TextView) v.findViewById(R.id.date);
				holder3.tvComments = (TextView) v.findViewById(R.id.listComments);
				v.setTag(holder3);
			} else {
				holder3 = (ViewHolder) v.getTag();
			}

			// Binding follows the position in users3.
			final UserRecord user3 = users3.get(position);
			if (user3 != null) {
				holder3.username.setText(user3.genrez);
				holder3.message.setText(user3.displaynamez);
				holder3.image.setTag(user3.avatarz);
				imageManager.displayImage(user3.avatarz, activity, holder3.image, holder3.progress);
				// statz holds the reply's rank value, printed here after "Downloads: ".
				holder3.stats.setText("Downloads: " + user3.statz);
				holder3.ratingbar2.setRating(user3.test_ratingz);
				holder3.date2.setText(user3.timestampz);
				holder3.tvComments.setText("Comments: " + user3.commentcountz);
				// Replaced on every bind so the captured record matches the row now shown.
				v.setOnClickListener(new OnClickListener() {

					public void onClick(View arg0) {
						// downloadflag 0 hides the download button for this song.
						if (user3.flagz == 0) { // set the download button to
												// gone if downloads are not
												// allowed
							downloadbutton.setVisibility(View.GONE);
						} else {
							downloadbutton.setVisibility(View.VISIBLE);
						}
						customrating.setRating((float) 0.00); // reset the
																// rating bar
						// the song's values, in place of an earlier song's
						nameValuePairs.clear();
						nameValuePairs2.clear();
						nameValuePairs.add(new BasicNameValuePair("userview",
								MainMenu.USER_NAME));
						nameValuePairs.add(new BasicNameValuePair("id",
								user3.songidz));
						nameValuePairs2.add(new BasicNameValuePair("userview",
								MainMenu.USER_NAME));
						nameValuePairs2.add(new BasicNameValuePair("id",
								user3.songidz));
						// Flips to the detail page before filling it.
						flipper.showNext();
						// Only a logged-in user triggers the favorites check.
						if (MainMenu.loggedIn == 1) {
							if (!isNetworkAvailable()) {
								Toast toast = Toast.makeText(
										getApplicationContext(),
										"This app requires an internet connection",
										Toast.LENGTH_LONG);
								toast.show();
							} else {
								new CheckFavorite()
										.execute(favoritesphp);
							}
						}
						// One connection check covers both the view count and the comment reload.
						if (!isNetworkAvailable()) {
							Toast toast = Toast.makeText(
									getApplicationContext(),
									"This app requires an internet connection",
									Toast.LENGTH_LONG);
							toast.show();
						} else {
							new LoadView().execute(viewsphp);
							new CommentList().execute(commentlist);
						}

						// Kept for the rating button's songid field.
						songidd = user3.songidz;
						// The header fields are found through the activity's findViewById.
						TextView songtime = (TextView) findViewById(R.id.tvTime);
						TextView songname = (TextView) findViewById(R.id.tvTrack);
						TextView songdesc = (TextView) findViewById(R.id.tvDescription);
						TextView innersongview = (TextView) findViewById(R.id.tvViews);
						TextView songplays = (TextView) findViewById(R.id.tvPlays);
						TextView songdownloads = (TextView) findViewById(R.id.tvDownloads);
						TextView songratings = (TextView) findViewById(R.id.tvRatings);

						songname.setText(user3.displaynamez);
						// link1 also controls the links heading and its two separators.
						if (!"null".equals(user3.linkz1)) {
							tvLink1.setVisibility(View.VISIBLE);
							viewLink1.setVisibility(View.VISIBLE);
							viewLink2.setVisibility(View.VISIBLE);
							tvLinker.setVisibility(View.VISIBLE);
							tvLink1.setText(user3.linkz1);
						} else {
							tvLink1.setVisibility(View.GONE);
							viewLink1.setVisibility(View.GONE);
							viewLink2.setVisibility(View.GONE);
							tvLinker.setVisibility(View.GONE);
						}
						if (!"null".equals(user3.linkz2)) {
							tvLink2.setVisibility(View.VISIBLE);
							tvLink2.setText(user3.linkz2);
						} else {
							tvLink2.setVisibility(View.GONE);
						}
						if (!"null".equals(user3.linkz3)) {
							tvLink3.setVisibility(View.VISIBLE);
							tvLink3.setText(user3.linkz3);
						} else {
							tvLink3.setVisibility(View.GONE);
						}
						if (!"null".equals(user3.linkz4)) {
							tvLink4.setVisibility(View.VISIBLE);
							tvLink4.setText(user3.linkz4);
						} else {
							tvLink4.setVisibility(View.GONE);
						}
						// link2 to link5 each toggle only their own view.
						if (!"null".equals(user3.linkz5)) {
							tvLink5.setVisibility(View.VISIBLE);
							tvLink5.setText(user3.linkz5);
						} else {
							tvLink5.setVisibility(View.GONE);
						}

						songtime.setText(user3.timestampz);
						// A "null" description hides the description block.
						if ("null".equals(user3.descriptionz)) {
							songdesc.setVisibility(View.GONE);
							v1.setVisibility(View.GONE);
							v2.setVisibility(View.GONE);
							tv1.setVisibility(View.GONE);
						} else {
							songdesc.setVisibility(View.VISIBLE);
							songdesc.setText(user3.descriptionz);
							v1.setVisibility(View.VISIBLE);
							v2.setVisibility(View.VISIBLE);
							tv1.setVisibility(View.VISIBLE);
						}
						// The header shows the views, plays, downloads and rating_count values of
						// this record.
						innersongview.setText("Views: " + user3.viewz);
						songplays.setText("Plays: " + user3.playz);
						songdownloads.setText("Downloads: " + user3.downloadz);
						songratings.setText("Ratings: " + user3.ratingz);
						songComments.setText("Comments: "
								+ user3.commentcountz);

						ImageView songimage = (ImageView) findViewById(R.id.imageView1);
						// The detail image is square at the screen width.
						int screenWidth = getResources().getDisplayMetrics().widthPixels;
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								screenWidth, screenWidth);
						songimage.setLayoutParams(params);
						// The tapped row's progress bar is handed over for the large image.
						imageManager.displayImage(user3.avatarz, activity, songimage, ((ViewHolder) arg0.getTag()).progress);
						// The image view's current drawable is drawn into a new screen-width
						// RGB_565 bitmap for SongList's static fields.
						SongList.drawable = songimage.getDrawable();
						SongList.bitmap = Bitmap.createBitmap(screenWidth,
								screenWidth, Bitmap.Config.RGB_565);
						Canvas canvas = new Canvas(SongList.bitmap);
						SongList.drawable.setBounds(0, 0, screenWidth,
								screenWidth);
						SongList.drawable.draw(canvas);

						// Replaced on every tap so comments go to this song.
						addComment.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								if (MainMenu.loggedIn == 1) {
									commentString = editComment.getText()
											.toString();
									// The comment fields are appended to this song's userview and
									// id.
									nameValuePairs.add(new BasicNameValuePair(
											"usercomment", MainMenu.USER_NAME));
									nameValuePairs.add(new BasicNameValuePair(
											"thecomment", commentString));
									nameValuePairs.add(new BasicNameValuePair(
											"thesong", user3.songidz));
									// close the virtual keyboard
									InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(
											editComment.getWindowToken(), 0);

									if (!isNetworkAvailable()) {
										Toast toast = Toast
												.makeText(
														getApplicationContext(),
														"This app requires an internet connection",
														Toast.LENGTH_LONG);
										toast.show();
									} else {
										new LoadComment().execute(addCommentPHP);
									}
								} else {
									Toast toast = Toast
											.makeText(
													getApplicationContext(),
													"You must be logged in to leave a comment!",
													Toast.LENGTH_SHORT);
									toast.show();
								}
							}
						});

						// Restarts MyService with this song's address and name.
						playbutton.setOnClickListener(new Button.OnClickListener() {
							public void onClick(View v) {
								SongList.theclass = "TopTen";
								String songplay_name = user3.displaynamez;
								// play intent
								Intent i = new Intent(TopTen.this,
										MyService.class);
								i.putExtra("songURL", user3.songurlz);
								i.putExtra("songNAME", songplay_name);
								topLayout.setVisibility(View.VISIBLE);
								// radioFlag is cleared on both branches before the service starts.
								if (MainMenu.serviceRunning == 1) {
									stopService(i);
									MainMenu.radioFlag = 0;
									startService(i);
								} else {
									MainMenu.radioFlag = 0;
									startService(i);
								}
								if (!isNetworkAvailable()) {
									Toast toast = Toast.makeText(
											getApplicationContext(),
											"This app requires an internet connection",
											Toast.LENGTH_LONG);
									toast.show();
								} else {
									// Counts a play on the server.
									new LoadView().execute(playsphp);
								}

							}
						});
						downloadbutton
								.setOnClickListener(new Button.OnClickListener() {

									public void onClick(View v) {
										// A count above 9 blocks any further download.
										if (MainMenu.DOWNLOAD_COUNT > 9) {
											Toast toast = Toast
													.makeText(
															getApplicationContext(),
															"You have exceeded 10 downloads, buy the $.99 paid app for unlimited downloads.",
															Toast.LENGTH_LONG);
											toast.show();
										} else
											// download code below
										{
											if (MainMenu.loggedIn == 1) {
												// Refused while another DownloadFile2 is running.
												if (MainMenu.downloadFlag == 1) {
													Toast toast = Toast
															.makeText(
																	getApplicationContext(),
																	"Wait for current download to finish before starting another",
																	Toast.LENGTH_LONG);
													toast.show();
												} else {
													// Set first because DownloadFile2's onPreExecute
													// reads it.
													songdownload_name = user3.displaynamez;
													if (!isNetworkAvailable()) {
														Toast toast = Toast
																.makeText(
																		getApplicationContext(),
																		"This app requires an internet connection",
																		Toast.LENGTH_LONG);
														toast.show();
													} else {
														new DownloadFile2()
																.execute(user3.songurlz);
													}
													if (!isNetworkAvailable()) {
														Toast toast = Toast
																.makeText(
																		getApplicationContext(),
																		"This app requires an internet connection",
																		Toast.LENGTH_LONG);
														toast.show();
													} else {
														// Counts the download on the server.
														new LoadView()
																.execute(downloadsphp);
													}
												}
											} else {
												Toast toast = Toast
														.makeText(
																getApplicationContext(),
																"You must be logged in to download songs",
																Toast.LENGTH_LONG);
												toast.show();
											}
										}
									}
								});

						favoritesbutton
								.setOnClickListener(new Button.OnClickListener() {

									public void onClick(View v) {
										if (MainMenu.loggedIn == 1) {
											// The button text serves as the favorite state.
											String favtext = (String) favoritesbutton
													.getText();
											// Neither label matching, as during a favorites check,
											// leaves the tap without effect.
											if ("Remove from Favorites".equals(favtext)) {

												if (!isNetworkAvailable()) {
													Toast toast = Toast
															.makeText(
																	getApplicationContext(),
																	"This app requires an internet connection",
																	Toast.LENGTH_LONG);
													toast.show();
												} else {
													new RatingAction()
															.execute(removefavs);
													// Flipped at once, before the server answers.
													favoritesbutton
															.setText("Add to Favorites");
												}
											} else if ("Add to Favorites".equals(favtext)) {

												if (!isNetworkAvailable()) {
													Toast toast = Toast
															.makeText(
																	getApplicationContext(),
																	"This app requires an internet connection",
																	Toast.LENGTH_LONG);
													toast.show();
												} else {
													new RatingAction()
															.execute(addfavs);
													favoritesbutton
															.setText("Remove from Favorites");
												}
											}
										} else {
											Toast toast = Toast
													.makeText(
															getApplicationContext(),
															"You must be logged in to add to favorites",
															Toast.LENGTH_LONG);
											toast.show();
										}
									}
								});
						ratingbutton
								.setOnClickListener(new Button.OnClickListener() {
									public void onClick(View v) {
										if (MainMenu.loggedIn == 1) {
											// Appends songid, user_name and rating after this
											// song's userview and id.
											nameValuePairs.add(new BasicNameValuePair(
													"songid", songidd));
											nameValuePairs.add(new BasicNameValuePair(
													"user_name",
													MainMenu.USER_NAME));
											custratingvalue = customrating
													.getRating();
											// Sent as the float's text, for example "2.5".
											String finalrating = custratingvalue
													.toString();
											nameValuePairs
													.add(new BasicNameValuePair(
															"rating",
															finalrating));

											if (!isNetworkAvailable()) {
												Toast toast = Toast
														.makeText(
																getApplicationContext(),
																"This app requires an internet connection",
																Toast.LENGTH_LONG);
												toast.show();
											} else {
												new SubmitRating()
														.execute(ratedphp);
											}
										} else {
											Toast toast = Toast
													.makeText(
															getApplicationContext(),
															"You must be logged in to rate a song",
															Toast.LENGTH_LONG);
											toast.show();
										}
									}
								});
					}
				});

			}

			// Returns the bound downloads row.
			return v;
		}
	}
}
