/*
 * Runs a "radio" screen that plays one random song at a time from a web server and lets a
 * logged-in user rate it, favorite it, download it and comment on it. LoadList posts to the radio
 * endpoint, parses the JSON reply into static parallel arrays whose index 0 is the current song,
 * fills the list header and restarts MyService with the song's URL and name. It then starts
 * CheckFavorite, which starts CommentList, so the favorite label and the comment rows follow each
 * new song. Views and song data sit in static fields so the static nested tasks can reach them.
 * onStop and onDestroy save the header's visibility and texts to SharedPreferences, and onCreate
 * puts them back when the saved preferenceFlag is 1.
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
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ParseException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.melvivik.musicvaultfree.R;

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
 * Most fields are static so the static tasks (LoadList, CommentList, CheckFavorite, LoadImage) and
 * the static click handlers can use them without an instance; every instance of this screen shares
 * and overwrites the same views, arrays and request lists.
 */
public class Radio extends Activity {
	
	/* Check if internet is available */
    private boolean isNetworkAvailable() {
        // Returns true only when there is an active network and it reports itself connected; with
        // no active network, as in airplane mode, getActiveNetworkInfo gives null and the result
        // is false. Each button handler calls this before starting a network task and shows a
        // toast instead when it is false.
        ConnectivityManager connectivityManager 
              = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
	
	/* Preferences */
	String savedTrack;
	/**
	 * These text snapshots of the header are written by onStop and onDestroy and read back in
	 * onCreate, under keys of the same name in "MyPrefsFile".
	 */
	String savedTime;
	String savedViews;
	String savedComments;
	String savedRatings;
	String savedPlays;
	String savedDownloads;
	String savedDescription;
	String savedLink1, savedLink2, savedLink3, savedLink4, savedLink5;
	SpannableString savedDescription2;
	SharedPreferences settings;
	SharedPreferences.Editor editor;
	/**
	 * Set to 1 when a snapshot has been saved; onCreate only restores the header when it reads 1,
	 * and the default 0 means a first run with nothing to restore.
	 */
	Integer preferenceFlag;
	
	/**
	 * Holds the link of a CheckFavorite that got no reply, so onCancelled can hand it on for
	 * another attempt.
	 */
	static String checkfavlink;
	static String commentlist;
	/**
	 * Holds the link of a CommentList that got no reply, for the same use in its onCancelled.
	 */
	static String commentlinkurl;
	static String favoritesphp;
	/**
	 * Footer bar of the radio layout; onCreate copies MainMenu.ll2's visibility onto it.
	 */
	static LinearLayout radioLayout;
	/**
	 * Static because the static onClickRadio, radioRepeat and LoadList need it without an activity
	 * instance.
	 */
	static String radioPHP;
	ImageButton playbutton;
	ImageButton pausebutton;
	static Drawable drawable2;
	/**
	 * Backing list of cmAdapterz; CommentList clears it through the adapter and adds one record
	 * per comment in the reply.
	 */
	static ArrayList<CommentRecord> comments;
	/**
	 * 1 after onClickPause, 0 after play or stop; onClickPlay resumes the service when it is 1 and
	 * fetches a new song otherwise.
	 */
	int isPaused;
	/**
	 * Song image downloaded on a background thread by LoadList or LoadImage and shown by their
	 * onPostExecute on the UI thread.
	 */
	static Bitmap bitmap;
	View header1;
	View footer1;
	/**
	 * The comment list; header1 above it holds the song details and footer1 below it the comment
	 * box.
	 */
	ListView cmListView;
	/**
	 * Spinner over the song image, shown while a song or its image loads and hidden once the image
	 * is set.
	 */
	static ProgressBar progressBar99;
	static ImageView songImage;
	/**
	 * Intent for MyService; LoadList adds the "songURL" and "songNAME" extras before each start,
	 * and onClickStop stops the service with it.
	 */
	static Intent i;
    /**
     * Link of a LoadList that got no reply, handed on by its onCancelled.
     */
    static String linkurl;
    /**
     * Spinner in the favorite area, shown while CheckFavorite runs and hidden when it reports a
     * count.
     */
    static ProgressBar progressBar;
    static RatingBar ratingBar;
    /**
     * Shared by the search dialog and the progress dialogs of RatingAction and SubmitRating, so
     * each one replaces the reference to the last.
     */
    static Dialog dialog;
    static RelativeLayout btnFavorites;
    static Button ratingButton;
    static String loadimageurl;
    static Button downloadButton;
    /**
     * Like the other song arrays, index 0 is the song on screen; the rest of the array is never
     * read here.
     */
    static String songurl[];
    /**
     * Set to the activity in onCreate so static tasks can start MyService, show toasts and pass an
     * Activity when asking for a retry.
     */
    static Context context;
    /**
     * Application context saved in onCreate; it outlives the activity.
     */
    static Context context2;
    static Button favoriteButton;
    static Button btnAddComment;
    static EditText etComment;
    static TextView tvTrack;
    static TextView tvViews;
    static TextView tvTime;
    static TextView tvComments;
    static TextView tvComments3;
    static TextView tvRatings;
    static TextView tvPlays;
    static TextView tvDownloads;
    static TextView tvDescription;
    static TextView tvLink1;
    static TextView tvLink2;
    static TextView tvLink3;
    static TextView tvLink4;
    static TextView tvLink5;
    static TextView Description;
    static TextView descriptionTitle;
    static View viewDesc;
    static View viewDesc2;
    static View viewDetails;
    static View viewDetails2;
    static TextView Links;
    static View viewlinks1;
    static View viewlinks2;
    static TextView rateTitle;
    static View viewRate;
    static View viewRate2;
    static View viewFavorite;
    static View viewFavorite2;
    static View viewComment;
    static View viewComment2;
    static TextView tvFavorite;
    /**
     * Parallel arrays filled by LoadList, one slot per element of the server reply, all sized to
     * the reply length; every reader here uses slot 0.
     */
    static String displayname[] = null;
    static String song_id[] = null;
    static String song_name[] = null;
    static String artist[] = null;
    static String description[] = null;
    static String genre[] = null;
    static String custom_genre[] = null;
    static String album[] = null;
    static String timestamp[] = null;
    static String avatar[] = null;
    static String section[] = null;
    static String plays[] = null;
    static String downloads[] = null;
    static String ratingcount[] = null;
    static String commentcount[] = null;
    static String link1[] = null;
    static String link2[] = null;
    static String link3[] = null;
    static String link4[] = null;
    static String link5[] = null;
    /**
     * Per song, 0 hides the download button and any other value shows it.
     */
    static int[] dlFlag = null;
    static String[] viewss;
    /**
     * Ratings parsed from the reply as floats; nothing here puts them on screen.
     */
    static Float test_rating[];
    // the tasks read these on their own threads while the screen adds to them
    static List<NameValuePair> nameValuePairs;
    /**
     * nameValuePairs2 holds "id" and "userview" for CheckFavorite and RatingAction; nameValuePairs
     * holds "songid", "user_name" and "id", plus any "rating" or comment fields the buttons add,
     * and feeds SubmitRating, LoadComment, CommentList and LoadView.
     */
    static List<NameValuePair> nameValuePairs2;
    /**
     * Popup opened by onClickGenre; its own buttons dismiss it through this field.
     */
    DemoPopupWindow dw;
    /**
     * Raw ArrayAdapter type so the static CommentList can call clear and notifyDataSetChanged on
     * it.
     */
    static ArrayAdapter cmAdapterz;
    /**
     * Link of a SubmitRating that got no reply, handed on by its onCancelled.
     */
    String submitratinglink;
    Float custratingvalue;
    /**
     * Parsed "rated" values from the rating reply; null when the reply could not be parsed, which
     * shows the failure toast.
     */
    int[] rateresult;
    /**
     * Row holder reused across getView calls; it is only valid for the row of the current call.
     */
    UserItemAdapter5.ViewHolder holder2;
    /**
     * Base name for the downloaded file and the notification text, copied from displayname[0] when
     * download is clicked, before DownloadFile2 starts.
     */
    String songdownload_name;
    String ratedphp;
    /**
     * Parsed favorite counter; a value above 0 means the song is already a favorite.
     */
    static int[] favresult;
    String addfavs; 
    String removefavs;
    String downloadsphp;
    String addCommentPHP;
    /**
     * Last text taken from the comment box when the add button was clicked.
     */
    static String commentString;
    
	// Saved visibility of the header views
	int vis1, vis2, vis3, vis4, vis5, vis6, vis7, vis8, vis9, vis10,
	vis11, vis12, vis13, vis14, vis15, vis16, vis17, vis18, vis19, vis20,
	vis21, vis22, vis23, vis24, vis25, vis26, vis27, vis28, vis29, vis30,
	vis31, vis32, vis33, vis34, vis35, vis36, vis37, vis38, vis39, vis40,
	vis41, vis42;
	
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// setContentView must run before any findViewById on the activity, and the header and
		// footer views must be found before listeners and the restore step use them.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.radio);

		/* PHP related */
		radioPHP = "http://musicsite.example/PHPFiles/radio.php";	
		// Instance endpoints used by the non-static tasks; the static ones (radioPHP,
		// favoritesphp, commentlist) are read by static tasks too.
		addfavs = "http://www.musicsite.example/PHPFiles/addfavorites.php";
		removefavs = "http://www.musicsite.example/PHPFiles/removefavorites.php";
		ratedphp = "http://musicsite.example/PHPFiles/rated.php";
		favoritesphp = "http://www.musicsite.example/PHPFiles/favoritesphp.php";
		downloadsphp = "http://musicsite.example/PHPFiles/downloads.php";
		addCommentPHP = "http://www.musicsite.example/PHPFiles/addcomment.php";
		commentlist = "http://www.musicsite.example/PHPFiles/commentlist.php";
		
		/* Saved preferences */
		settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
	    // One editor for the whole screen; its puts only reach storage on the commit calls in
	    // onStop, onDestroy, logout and DownloadFile2.onPostExecute.
	    editor = settings.edit();
	   	   
	    /*Download Limit restored */
		MainMenu.DOWNLOAD_COUNT = settings.getInt("DOWNLOAD_COUNT", 0);
		// DOWNLOAD_COUNT read above drives the download cap, and LOGGED_IN gates favorites,
		// ratings, downloads and comments; all three live in MainMenu statics so other screens see
		// them.
		MainMenu.loggedIn = settings.getInt("LOGGED_IN", 0);
		MainMenu.USER_NAME = settings.getString("USER_NAME", null);
	
		// Sized 10 so slot 0 can hold the restored song before any LoadList runs; LoadList then
		// replaces these arrays with ones sized to its reply.
		song_id = new String[10];
		avatar = new String[10];
		displayname = new String[10];
		songurl = new String[10];
		
		// Visibility of the header views
		vis1 = settings.getInt("vis1", vis1);
		// The default is the field's own value, 0 on a fresh instance, which is View.VISIBLE; with
		// no saved key every header view would be restored as visible.
		vis2 = settings.getInt("vis2", vis2);
		vis3 = settings.getInt("vis3", vis3);
		vis4 = settings.getInt("vis4", vis4);
		vis5 = settings.getInt("vis5", vis5);
		vis6 = settings.getInt("vis6", vis6);
		vis7 = settings.getInt("vis7", vis7); 
		vis8 = settings.getInt("vis8", vis8);
		vis9 = settings.getInt("vis9", vis9); 
		vis10 = settings.getInt("vis10", vis10);
		vis11 = settings.getInt("vis11", vis11);
		vis12 = settings.getInt("vis12", vis12);
		vis13 = settings.getInt("vis13", vis13);
		vis14 = settings.getInt("vis14", vis14);
		vis15 = settings.getInt("vis15", vis15);
		vis16 = settings.getInt("vis16", vis16);
		vis17 = settings.getInt("vis17", vis17);
		vis18 = settings.getInt("vis18", vis18);
		vis19 = settings.getInt("vis19", vis19);
		vis20 = settings.getInt("vis20", vis20);
		vis21 = settings.getInt("vis21", vis21);
		vis22 = settings.getInt("vis22", vis22);
		vis23 = settings.getInt("vis23", vis23);
		vis24 = settings.getInt("vis24", vis24);
		vis25 = settings.getInt("vis25", vis25);
		vis26 = settings.getInt("vis26", vis26);
		vis27 = settings.getInt("vis27", vis27);
		vis28 = settings.getInt("vis28", vis28); 
		vis29 = settings.getInt("vis29", vis29);
		vis30 = settings.getInt("vis30", vis30); 
		vis31 = settings.getInt("vis31", vis31); 
		vis32 = settings.getInt("vis32", vis32); 
		vis33 = settings.getInt("vis33", vis33);
		vis34 = settings.getInt("vis34", vis34);
		vis35 = settings.getInt("vis35", vis35); 
		vis36 = settings.getInt("vis36", vis36); 
		vis37 = settings.getInt("vis37", vis37); 
		vis38 = settings.getInt("vis38", vis38); 
		vis39 = settings.getInt("vis39", vis39); 
		vis40 = settings.getInt("vis40", vis40); 
		vis41 = settings.getInt("vis41", vis41); 
		vis42 = settings.getInt("vis42", vis42); 
		
		// A missing key gives null, and setText(null) later shows an empty label.
		savedTrack = settings.getString("savedTrack", null);
		savedTime = settings.getString("savedTime", null);
		savedViews = settings.getString("savedViews", null);
		savedComments = settings.getString("savedComments", null);
		savedRatings = settings.getString("savedRatings", null);
		savedPlays = settings.getString("savedPlays", null);
		savedDownloads = settings.getString("savedDownloads", null);
		savedDescription = settings.getString("savedDescription", null);
		savedLink1 = settings.getString("savedLink1", null);
		savedLink2 = settings.getString("savedLink2", null);
		savedLink3 = settings.getString("savedLink3", null);
		savedLink4 = settings.getString("savedLink4", null);
		savedLink5 = settings.getString("savedLink5", null);

		// Restore the current song's information
		song_id[0] = settings.getString("song_id", null);
		// Only slot 0 is restored; these values feed the request lists and the LoadImage call
		// below, and the download button needs song_url and displayName.
		avatar[0] = settings.getString("image_url", null);
		displayname[0] = settings.getString("displayName", null);
		songurl[0] = settings.getString("song_url", null);
		// getInt never gives null, so the outer null check below is always true and only the value
		// 1 matters.
		preferenceFlag = settings.getInt("preferenceFlag", 0);
	
		// Taken once here so code without an activity reference can use an application context.
		context2 = getApplicationContext(); 
	
	    /* Initialize Radio Song Intent */
	 	i = new Intent(this,MyService.class);
	 	
	 	/* ArrayList of songs and user information */
		nameValuePairs2 = new CopyOnWriteArrayList<NameValuePair>();
		// Copy-on-write lists let a task build its form entity from a snapshot while the UI thread
		// appends or clears; each add copies the whole list, which is cheap at these sizes.
		nameValuePairs = new CopyOnWriteArrayList<NameValuePair>();
		// A new list per onCreate; the adapter below wraps this same list, so both see the same
		// records.
		comments = new ArrayList<CommentRecord>();
		
		 /*Declare Header from lvheader xml */
		header1 = getLayoutInflater().inflate(R.layout.lvheader2, null,
		false);
		// Header and footer are inflated with no parent, so their views are only reachable through
		// header1 and footer1 until the list adds them.
		footer1 = getLayoutInflater().inflate(R.layout.lvfooter2, null,
		false);

		/* Declare variables for header */
		progressBar99 = (ProgressBar) header1
		.findViewById(R.id.progress_barr99);
		// Looked up on header1 rather than the activity because the header is not yet attached to
		// the window.
		tvTrack = (TextView) header1.findViewById(R.id.tvTrack);
		songImage = (ImageView) header1.findViewById(R.id.imageView1);
		playbutton = (ImageButton) header1.findViewById(R.id.playbutton);
		pausebutton = (ImageButton) header1.findViewById(R.id.pausebutton);
		ratingBar = (RatingBar) header1.findViewById(R.id.ratingbar2);
		ratingButton = (Button) header1.findViewById(R.id.ratingbutton999);
		favoriteButton = (Button) header1.findViewById(R.id.favoritebutton);
		progressBar = (ProgressBar) header1
		.findViewById(R.id.progress_bar5);
		tvTime = (TextView) header1.findViewById(R.id.tvTime);
		tvViews = (TextView) header1.findViewById(R.id.tvViews);
		tvComments = (TextView) header1.findViewById(R.id.tvComments3);
		tvRatings = (TextView) header1.findViewById(R.id.tvRatings);
		tvPlays = (TextView) header1.findViewById(R.id.tvPlays);
		tvDownloads = (TextView) header1.findViewById(R.id.tvDownloads);
		
		viewDesc = header1.findViewById(R.id.viewdesc1);
		viewDesc2 = header1.findViewById(R.id.viewdesc2);
		descriptionTitle = (TextView) header1
		.findViewById(R.id.Description2);
		tvDescription = (TextView) header1.findViewById(R.id.tvDescription);
		viewRate = header1.findViewById(R.id.viewRate);
		viewRate2 = header1.findViewById(R.id.viewRate2);
		rateTitle = (TextView) header1.findViewById(R.id.ratetitle);
		viewFavorite = header1.findViewById(R.id.viewFavorite);
		viewFavorite2 = header1.findViewById(R.id.viewFavorite2);
		tvFavorite = (TextView) header1.findViewById(R.id.favorite999);
		btnFavorites = (RelativeLayout) header1
		.findViewById(R.id.btnFavorites);
		viewDetails = header1.findViewById(R.id.viewDetails);
		viewDetails2 = header1.findViewById(R.id.viewDetails2);
		Description = (TextView) header1
		.findViewById(R.id.description999);
		
		viewlinks1 = header1.findViewById(R.id.viewlinks1);
		viewlinks2 = header1.findViewById(R.id.viewlinks2);
		Links = (TextView) header1.findViewById(R.id.Links);
		tvLink1 = (TextView) header1.findViewById(R.id.tvLink1);
		tvLink2 = (TextView) header1.findViewById(R.id.tvLink2);
		tvLink3 = (TextView) header1.findViewById(R.id.tvLink3);
		tvLink4 = (TextView) header1.findViewById(R.id.tvLink4);
		tvLink5 = (TextView) header1.findViewById(R.id.tvLink5);
		
		downloadButton = (Button) header1
		.findViewById(R.id.downloadbutton3);
		
		viewComment = header1.findViewById(R.id.viewComment);
		viewComment2 = header1.findViewById(R.id.viewComment2);
		tvComments3 = (TextView) header1.findViewById(R.id.tvComments);
		// The comment box and its button live in the footer, below the last comment row.
		etComment = (EditText) footer1.findViewById(R.id.etComment);
		btnAddComment = (Button) footer1.findViewById(R.id.btnAddComment);
		
		// Initialize The ListView
		cmListView = (ListView) findViewById(R.id.lvComments);
		// Older Android versions require header and footer views before setAdapter; the false flag
		// makes them not selectable as list items.
		cmListView.addHeaderView(header1,null,false);
		cmListView.addFooterView(footer1, null, false);
		
		// simple_list_item_1 is only passed to the superclass; getView inflates comment_listitem
		// for every row.
		cmAdapterz = new UserItemAdapter5(this,
				android.R.layout.simple_list_item_1, comments);
				cmListView.setAdapter(cmAdapterz);
		
		/* Set View After Paused */
		if (preferenceFlag != null) {
			// Restore happens only once per saved snapshot; otherwise the header keeps its layout
			// defaults until the radio button loads a song.
			if (preferenceFlag == 1) {
				
				tvTrack.setVisibility(vis1);
				songImage.setVisibility(vis2);
				
				// Play and pause follow the live service state rather than vis3 and vis4, so a
				// service that stopped while the screen was gone shows the play button.
				if (MainMenu.serviceRunning == 1)
				{playbutton.setVisibility(View.GONE);
				}
				else
				{playbutton.setVisibility(View.VISIBLE);
				}
				if (MainMenu.serviceRunning == 1)
				{pausebutton.setVisibility(View.VISIBLE);
				}
				else
				{pausebutton.setVisibility(View.GONE);
				}
				// Values come from View.getVisibility, so each is VISIBLE (0), INVISIBLE (4) or
				// GONE (8).
				ratingBar.setVisibility(vis5);
				ratingButton.setVisibility(vis6);
				favoriteButton.setVisibility(vis7);

				progressBar.setVisibility(vis8);
				tvTime.setVisibility(vis9);
				tvViews.setVisibility(vis10);
				tvComments.setVisibility(vis11);
				tvRatings.setVisibility(vis12);
				tvPlays.setVisibility(vis13);
				tvDownloads.setVisibility(vis14);
				viewDesc.setVisibility(vis15);
				viewDesc2.setVisibility(vis16);
				descriptionTitle.setVisibility(vis17);
				tvDescription.setVisibility(vis18);
				viewRate.setVisibility(vis19);
				viewRate2.setVisibility(vis20);
				rateTitle.setVisibility(vis21);
				viewFavorite.setVisibility(vis22);
				viewFavorite2.setVisibility(vis23);
				tvFavorite.setVisibility(vis24);
				btnFavorites.setVisibility(vis25);
				viewDetails.setVisibility(vis26);
				viewDetails2.setVisibility(vis27);
				Description.setVisibility(vis28);
				viewlinks1.setVisibility(vis29);
				viewlinks2.setVisibility(vis30);
				Links.setVisibility(vis31);
				tvLink1.setVisibility(vis32);
				tvLink2.setVisibility(vis33);
				tvLink3.setVisibility(vis34);
				tvLink4.setVisibility(vis35);
				tvLink5.setVisibility(vis36);
				downloadButton.setVisibility(vis37);
				viewComment.setVisibility(vis38);
				viewComment2.setVisibility(vis39);			
				tvComments3.setVisibility(vis40);			
				etComment.setVisibility(vis41);	
				btnAddComment.setVisibility(vis42);
				// Restored texts are the labels as shown, such as "Views: 12", not the raw server
				// values.
				tvTrack.setText(savedTrack);
				tvViews.setText(savedViews);
				tvTime.setText(savedTime);
				tvComments.setText(savedComments);
				tvRatings.setText(savedRatings);
				tvPlays.setText(savedPlays);
				tvDownloads.setText(savedDownloads);
				tvDescription.setText(savedDescription);
				tvLink1.setText(savedLink1);
				tvLink2.setText(savedLink2);
				tvLink3.setText(savedLink3);
				tvLink4.setText(savedLink4);
				tvLink5.setText(savedLink5);
				
				
				
				// The reset is only put into the editor; the next commit in onStop or onDestroy
				// writes 1 again, so reopening the screen restores again.
				preferenceFlag = 0;
				editor.putInt("preferenceFlag", preferenceFlag);
				
				// Request parameters for the restored song
				nameValuePairs2.add(new BasicNameValuePair("id", song_id[0]));
				// Same parameter set that LoadList builds for a new song, so favorites, rating,
				// comments and downloads post for the restored song.
				nameValuePairs2.add(new BasicNameValuePair("userview",
						MainMenu.USER_NAME));
				nameValuePairs.add(new BasicNameValuePair("songid",
						song_id[0]));
				nameValuePairs.add(new BasicNameValuePair("user_name",
						MainMenu.USER_NAME));
				nameValuePairs.add(new BasicNameValuePair("id", song_id[0]));
				
				// LoadImage downloads avatar[0]; its onPreExecute also starts CheckFavorite, which
				// in turn reloads the comment list.
				LoadImage task6 = new LoadImage();
				task6.execute(new String[] { avatar[0] });
			}
		}

		// Make the song image square, sized to the screen width
		context = this;
		// Width by width makes the image square: on a 720-pixel-wide screen it becomes 720 by 720.
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int screenWidth = metrics.widthPixels;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				screenWidth, screenWidth);
		songImage.setLayoutParams(params);

		radioLayout = (LinearLayout) findViewById(R.id.radiofooter);

		// Mirrors MainMenu's ll2 bar only when that view exists; otherwise the layout's own
		// visibility stays.
		if (MainMenu.ll2 != null) {
			int vis = (MainMenu.ll2.getVisibility());
			radioLayout.setVisibility(vis);
		}

		/* Buttons */
		Button playsong = (Button) findViewById(R.id.btnPlay);
		Button pause = (Button) findViewById(R.id.btnPause);

		// Pause and play in the footer only act on a running service; they never load a song.
		pause.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (MainMenu.serviceRunning == 1)
					MyService.pauseSong();
			}
		});

		playsong.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {

				if (MainMenu.serviceRunning == 1)
					MyService.playSong();

			}
		});		
		
		/* Button clicks */
		favoriteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				
				// The favorite button's label is its state: "Remove from Favorites" means the song
				// is a favorite. While CheckFavorite runs the label is empty, matching neither
				// branch, so a click then does nothing.
				if (MainMenu.loggedIn == 1) {
					String favtext = (String) favoriteButton.getText();
					if ("Remove from Favorites".equals(favtext)) {
						
						if (isNetworkAvailable() == false) {
							Context context = getApplicationContext();
							CharSequence text = "This app requires an internet connection";
							int duration = Toast.LENGTH_LONG;

							Toast toast = Toast.makeText(context, text, duration);
							toast.show();
							} else {
								new RatingAction().execute(new String[] { removefavs });
				
								// The label flips as soon as the request starts, without waiting
								// for the server's answer.
								favoriteButton.setText("Add to Favorites");
							}
					}

					else if ("Add to Favorites".equals(favtext)) {

						if (isNetworkAvailable() == false) {
							Context context = getApplicationContext();
							CharSequence text = "This app requires an internet connection";
							int duration = Toast.LENGTH_LONG;

							Toast toast = Toast.makeText(context, text, duration);
							toast.show();
							} else {
							new RatingAction().execute(new String[] { addfavs });						

							favoriteButton.setText("Remove from Favorites");
							}
					}

				} else {

					Context context = getApplicationContext();
					CharSequence text = "You must be logged in to add to favorites";
					int duration = Toast.LENGTH_LONG;

					Toast toast = Toast.makeText(context, text, duration);
					toast.show();
				}
			}
		});
		ratingButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (MainMenu.loggedIn == 1) {
					
					// The bar's value is posted as text; a rating of three and a half stars gives
					// "3.5".
					custratingvalue = ratingBar.getRating();					
					String finalrating = custratingvalue.toString();
					
					// Appended to the shared list, so the rating travels with the song's ids in
					// SubmitRating's post.
					nameValuePairs
					.add(new BasicNameValuePair("rating", finalrating));
					
					if (isNetworkAvailable() == false) {
						Context context = getApplicationContext();
						CharSequence text = "This app requires an internet connection";
						int duration = Toast.LENGTH_LONG;

						Toast toast = Toast.makeText(context, text, duration);
						toast.show();
						} else {

							new SubmitRating().execute(new String[] { ratedphp });						
							}
				
				} else {

					Context context = getApplicationContext();
					CharSequence text = "You must be logged in to rate a song";
					int duration = Toast.LENGTH_LONG;

					Toast toast = Toast.makeText(context, text, duration);
					toast.show();
				}
			}
		});
		
		/* Download Button */
		downloadButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Check Download Count Here
				if (MainMenu.DOWNLOAD_COUNT > 9) {
					Context context = getApplicationContext();
					CharSequence text = "You have exceeded 10 downloads, buy the $.99 paid app for unlimited downloads.";
					int duration = Toast.LENGTH_LONG;

					Toast toast = Toast.makeText(context, text, duration);
					toast.show();
				} else {

					if (MainMenu.loggedIn == 1) {
						// downloadFlag is 1 from DownloadFile2.onPreExecute until its
						// onPostExecute, so only one download runs at a time.
						if (MainMenu.downloadFlag == 1) {
							Context context = getApplicationContext();
							CharSequence text = "Wait for current download to finish before starting another";
							int duration = Toast.LENGTH_LONG;

							Toast toast = Toast.makeText(context, text,
									duration);
							toast.show();
						} else {

							// Set before the task starts because onPreExecute builds the
							// notification from this name.
							songdownload_name = displayname[0];

							if (isNetworkAvailable() == false) {
								Context context = getApplicationContext();
								CharSequence text = "This app requires an internet connection";
								int duration = Toast.LENGTH_LONG;

								Toast toast = Toast.makeText(context, text,
										duration);
								toast.show();
							} else {

								// The file download and the download-count post below are separate
								// tasks, each behind its own network check.
								new DownloadFile2().execute(new String[] { songurl[0] });
							}

							if (isNetworkAvailable() == false) {
								Context context = getApplicationContext();
								CharSequence text = "This app requires an internet connection";
								int duration = Toast.LENGTH_LONG;

								Toast toast = Toast.makeText(context, text,
										duration);
								toast.show();
							} else {

								// LoadView posts nameValuePairs to the downloads endpoint and
								// ignores the reply.
								new LoadView().execute(new String[] { downloadsphp });
							}
						}
					} else {
						Context context = getApplicationContext();
						CharSequence text = "You must be logged in to download songs";
						int duration = Toast.LENGTH_LONG;

						Toast toast = Toast.makeText(context, text,
								duration);
						toast.show();
					}
				}
			}
		});
		
		/* Add Comment Button */
		btnAddComment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {

				if (MainMenu.loggedIn == 1) {
					
					// The comment fields are added to nameValuePairs before the empty check, so
					// they stay in the list even when a blank comment is refused.
					commentString = etComment.getText().toString();
					
					nameValuePairs.add(new BasicNameValuePair("usercomment", MainMenu.USER_NAME));
					nameValuePairs.add(new BasicNameValuePair("thecomment", commentString));
					nameValuePairs.add(new BasicNameValuePair("thesong", song_id[0]));
					
					//Hides keyboard when button is clicked
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				    // Hides the keyboard before the post so the list and toasts are not covered.
				    imm.hideSoftInputFromWindow(etComment.getWindowToken(), 0);
				
					// The order is network first, then empty text; a blank box with no network
					// shows the network toast, not the field error.
					if (isNetworkAvailable() == false) {
						Context context = getApplicationContext();
						CharSequence text = "This app requires an internet connection";
						int duration = Toast.LENGTH_LONG;
						Toast toast = Toast.makeText(context, text, duration);
						toast.show();
						} else if (TextUtils.isEmpty(commentString)){
							etComment.setError("Cannot leave a blank comment");
						} else{
						new LoadComment().execute(new String[] { addCommentPHP });
						}
					}
					else{
						
						Context context = getApplicationContext();
						CharSequence text = "You must be logged in to leave a comment!";
						int duration = Toast.LENGTH_SHORT;

						Toast toast = Toast.makeText(context, text, duration);
						toast.show();
					}
			}
		});
		
	}
	
	/* Stop the radio */
	public void onClickStop(View v) 
	{
		// Sets the buttons and isPaused even when the service is not running, so the screen always
		// returns to its stopped state.
		playbutton.setVisibility(View.VISIBLE);
		pausebutton.setVisibility(View.GONE);
		isPaused = 0;
		if (MainMenu.serviceRunning == 1)
		stopService(i);
	}
	
	public void onClickPlay(View v) 
	{
		// After a pause the service just resumes; otherwise a new random song is fetched and the
		// service restarted by LoadList.
		if (isPaused != 1)
			{
			new LoadList().execute(new String[] { radioPHP });
		} else 
		{
			if (MainMenu.serviceRunning == 1)
			MyService.playSong();
		}
		
		playbutton.setVisibility(View.GONE);
		pausebutton.setVisibility(View.VISIBLE);
		isPaused = 0;
	}
	
	/* Loads a new random radio song */
	public static void onClickRadio(View v) 
	{
		// Static so it needs no instance; it does the same as onClickNext.
		new LoadList().execute(new String[] { radioPHP });
	}
	
	/* Load Next Song */
	public void onClickNext(View v) 
	{
		new LoadList().execute(new String[] { radioPHP });
	}
	
	/* Pause */
	public void onClickPause(View v) 
	{
		if (MainMenu.serviceRunning == 1)
		MyService.pauseSong();
		playbutton.setVisibility(View.VISIBLE);
		pausebutton.setVisibility(View.GONE);
		isPaused = 1;
	}
	
	/**
	 * Static entry point for other classes to load the next random song without a reference to
	 * this screen.
	 */
	public static void radioRepeat()
	{new LoadList().execute(new String[] { radioPHP });
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
	}
		
	/* Share Button */
	public void onClickShare(View v) {
		// Sends a plain-text share message through the chooser, so the user picks the app.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, "Music Vault on Android");
		intent.putExtra(
				Intent.EXTRA_TEXT,
				"This Android app allows you to submit your own music to it for user feedback: http://market.android.com/details?id=com.melvivik.musicvault");
		startActivity(Intent.createChooser(intent, "Share this app"));
	}
	
	/* Search */
	EditText edit;

    public void onClickSearch(View v)
    {
    	// The dialog goes into the static field shared with the progress dialogs; a later progress
    	// dialog replaces this reference.
    	dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.search_dialog);
		dialog.setTitle("Search");
		// Full width and content height, since a title-less dialog otherwise wraps to its content.
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		edit = (EditText) dialog.findViewById(R.id.entry);
		Button go = (Button) dialog.findViewById(R.id.button111) ;

		dialog.show();

		go.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//Hides keyboard when button is clicked
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
				
				// Dismissed before SongList starts so it does not outlive this activity's window.
				if (dialog.isShowing())
					dialog.dismiss();
				
				String query = edit.getText().toString();
				// The query is upper-cased before it is sent, so "rock" and "Rock" both search as
				// "ROCK".
				query = query .toUpperCase();
				Intent searchIntent = new Intent(Radio.this, SongList.class);
		        searchIntent.putExtra("query", query);
				// SongList reads "query" and "method"; CLEAR_TOP reuses an existing SongList in
				// the task instead of stacking another.
				searchIntent.putExtra("method", 55);
		        searchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(searchIntent);
			}
	       });
    }

    /* Go back to the main menu */
    public void onClickHome(View v) {
     	Intent intent = new Intent(this, MainMenu.class);
     	startActivity(intent);
    	// finish removes this screen, so back from MainMenu does not return here.
    	finish();
    }
    
    public void onClickGenre(View v) {

	    // A new popup per tap, kept in dw so its buttons can dismiss it.
	    dw = new DemoPopupWindow(v);
	    dw.showLikePopDownMenu();
	}
    
	private class DemoPopupWindow extends BetterPopupWindow implements
	OnClickListener {
	/**
	 * The anchor is the tapped view; BetterPopupWindow calls onCreate below to build the content.
	 */
	public DemoPopupWindow(View anchor) {
		super(anchor);
	}
	@Override
protected void onCreate() {
// inflate layout
        LayoutInflater inflater =
                (LayoutInflater) anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because it becomes the popup's whole content through
        // setContentView at the end.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.home_dropdown, null);
 // setup button events
        Button logout = (Button) root.findViewById(R.id.homeone);
        logout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                        dw.dismiss();
                        // Logout clears the static login and its saved keys together, so the next
                        // onCreate also reads the user as logged out.
                        if (MainMenu.loggedIn == 1)
                        { MainMenu.USER_NAME = null;
                  MainMenu.loggedIn = 0;
                        	// Committed at once here because, unlike other changes, logout must
                        	// persist even if the screen is never stopped normally.
                        	editor.putString("USER_NAME", null).putInt("LOGGED_IN", 0).commit();
                        	Context context = getApplicationContext();
                		        CharSequence text = "You are now logged out";
                	            int duration = Toast.LENGTH_LONG;
                 
                	            Toast toast = Toast.makeText(context, text, duration);
                	            toast.show();  
                        }
                        else
                        {	Context context = getApplicationContext();
        		        CharSequence text = "You were not logged in";
        	            int duration = Toast.LENGTH_LONG;
        	 
        	            Toast toast = Toast.makeText(context, text, duration);
        	            toast.show();
                	
                        }
       }
      });
  Button contact = (Button) root.findViewById(R.id.homecontact);
 contact.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                                dw.dismiss();
                                // Builds an email intent to the fixed address and lets the user
                                // pick a mail app through the chooser.
                                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                                                                                  new String[] {"contact@musicsite.example"});
                                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "App Inquiry");
                                emailIntent.setType("plain/text");
                                startActivity(Intent.createChooser(emailIntent, "Send email with:"));
        }
       });
  //set the inflated view as what we want to display
        this.setContentView(root);
              }
       /**
        * Required by OnClickListener; each popup button has its own listener instead.
        */
       @Override
 public void onClick(View v) {
 }
}
	// Download File
	public class DownloadFile2 extends AsyncTask<String, Integer, String> {
		/**
		 * Notification state shared by onPreExecute, onProgressUpdate and onPostExecute, all on
		 * the UI thread; every call uses notification id 7, so each notify replaces the last.
		 */
		Notification notification;
		NotificationManager notificationManager;
		String SDCardRoot;

		@Override
		protected void onPreExecute() {
			// Set on the UI thread before the background work begins, so a second click sees it at
			// once.
			MainMenu.downloadFlag = 1;
			// Prepare notification stuff
			Intent intent = new Intent(Radio.this,
					SongList.class);

			// Tapping the notification opens SongList.
			PendingIntent pendingIntent = PendingIntent.getActivity(
					Radio.this, 0, intent, 0);
			// The ticker text shows the song name when the notification first appears.
			notification = new Notification(R.drawable.notificon,
					"DOWNLOADING: " + songdownload_name,
					System.currentTimeMillis());

			// An ongoing notification cannot be swiped away, so it stays until onPostExecute
			// cancels it.
			notification.flags |= Notification.FLAG_ONGOING_EVENT;

			notification.contentView = new RemoteViews(
					getApplicationContext().getPackageName(),
					R.layout.download_progress);

			notification.contentIntent = pendingIntent;
			notification.contentView.setTextViewText(R.id.percentage, "0%");
			notification.contentView.setTextViewText(R.id.status_text,
			"DOWNLOADING: " + songdownload_name);
			// Maximum 100 matches the whole-number percentages published from doInBackground.
			notification.contentView.setProgressBar(R.id.status_progress, 100, 0,
					false);

			Context ctx = getApplicationContext();
			notificationManager = (NotificationManager) ctx
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(7, notification);
		}

		@Override
		protected String doInBackground(String... songurl) {

			// kept out here so that a failed download releases them too
			HttpURLConnection urlConnection = null;
			FileOutputStream fileOutput = null;
			InputStream inputStream = null;
			try {

				// The single argument is songurl[0] as passed by the download click.
				URL url = new URL(songurl[0]);

				urlConnection = (HttpURLConnection) url
						.openConnection();

				// A plain GET; the file body is the song itself.
				urlConnection.setRequestMethod("GET");
				urlConnection.setDoInput(true);

				// connect
				urlConnection.connect();

				// set the path where we want to save the file
                SDCardRoot = Environment
                        .getExternalStorageDirectory() + "/download/";


				// create a new file, specifying the path, and the filename
				// which we want to save the file as.
				File file = new File(SDCardRoot, songdownload_name + ".mp3");
				// Canonical paths resolve ".." and links, so a name such as "../x" lands outside
				// /download/ and is refused; the separator suffix also refuses a sibling folder
				// such as "/downloadX".
				File downloadDir = new File(SDCardRoot).getCanonicalFile();
				if (!file.getCanonicalPath().startsWith(
						downloadDir.getPath() + File.separator)) {
					// Thrown as IOException so the catch below logs it and the method returns
					// "failed".
					urlConnection.disconnect();
					throw new IOException("Invalid file name: "
							+ songdownload_name);
				}

				// this will be used to write the downloaded data into the
				// file we created
				fileOutput = new FileOutputStream(file);

				// this will be used in reading the data from the internet
				inputStream = urlConnection.getInputStream();

				// this is the total size of the file
				int totalSize = urlConnection.getContentLength();

				// variable to store total downloaded bytes
				int downloadedSize = 0;

				// create a buffer...
				byte[] buffer = new byte[1024];

				// Holds the count of bytes the last read put in the buffer; a read of -1 at end of
				// stream ends the loop.
				int bufferLength = 0; // used to store a temporary size of the
										// buffer

				int previousProgress = 0;
				// Percent is truncated to a whole number: 51,200 of 5,120,000 bytes gives 1, and
				// 102,400 gives 2.
				int myProgress = 0;

				// now, read through the input buffer and write the contents to
				// the file
				while ((bufferLength = inputStream.read(buffer)) > 0) {
					// add the data in the buffer to the file in the file output
					// stream (the file on the sd card)

					fileOutput.write(buffer, 0, bufferLength);
					// add up the size so we know how much is downloaded
					downloadedSize += bufferLength;
					// report the progress as a percentage
					myProgress = (int) ((double) downloadedSize / (double) totalSize * 100);

					// Publishes only above 1 percent and only when it rises, so a 5 MB file read
					// in about 4,900 chunks sends at most about 98 updates. When the length is
					// unknown, getContentLength gives -1, the percentage is negative and nothing
					// is published.
					if (myProgress > 1 && myProgress > previousProgress) {
						// invoke publishProgress.... this is what calls
						// onProgressUpdate
						previousProgress = myProgress;
						publishProgress(myProgress);
					}

				}
				// close the output stream when complete //
				fileOutput.close();
				// ask the media scanner to add the new file
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));

				// Reached only after every byte is written; any exception above skips to the
				// "failed" return.
				return "success";

			} catch (final MalformedURLException e) {
				e.printStackTrace();
			} catch (final IOException e) {
				e.printStackTrace();
			} finally {
				// Runs on both paths, so streams and the connection are released after a failure
				// too.
				try {
					if (fileOutput != null)
						fileOutput.close();
					if (inputStream != null)
						inputStream.close();
				} catch (IOException e) {
				}
				if (urlConnection != null)
					urlConnection.disconnect();
			}

			// Reached only after a caught exception; onPostExecute turns this into the retry
			// message.
			return "failed";
		}

		protected void onProgressUpdate(Integer... progression) {

			// One value is published at a time, so only the first element is read.
			String percent = progression[0].toString();
			notification.contentView.setProgressBar(R.id.status_progress, 100,
					progression[0], false);
			notification.contentView.setTextViewText(R.id.percentage,
					percent + "%");

			// Re-posting id 7 with the changed RemoteViews is what makes the bar move.
			notificationManager.notify(7, notification);
		}

		@Override
		protected void onPostExecute(String result) {
			// The count rises whatever the result, so a failed attempt also uses one of the ten;
			// it is committed at once so a crash cannot undo it.
			MainMenu.DOWNLOAD_COUNT++;
			editor.putInt("DOWNLOAD_COUNT", MainMenu.DOWNLOAD_COUNT).commit();
			// Cancelling id 7 removes the ongoing notification before the result toast.
			notificationManager.cancel(7);
			Context ctx = getApplicationContext();
			// "success" is the only string doInBackground returns for a finished file; anything
			// else shows the retry message.
			CharSequence text = "success".equals(result) ? songdownload_name + " downloaded to: "
					+ SDCardRoot : songdownload_name + " could not be downloaded.. try again";
			final int duration = Toast.LENGTH_LONG;
			Toast toast = Toast.makeText(ctx, text, duration);
			toast.show();
			// Cleared last, after the count is saved, to allow the next download.
			MainMenu.downloadFlag = 0;

		}
	}
	
	/* Posts a comment */
    private class LoadComment extends AsyncTask<String, SongList.UserRecord, JSONArray> {
    	
        /**
         * Posts the comment fields in nameValuePairs to the add-comment endpoint; the reply body
         * is not read, so any answer from the server counts as success.
         */
        InputStream is = null;
        @Override
        protected JSONArray doInBackground(final String... link) {
            // http post
        	
        	URI linkurl = null;
			try {
				linkurl = new URI(link[0]);
			} catch (URISyntaxException e1) {
				e1.printStackTrace();
			}
			
            try {
            	HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(linkurl);
                // The whole list is encoded, so the song ids from LoadList go with "usercomment",
                // "thecomment" and "thesong".
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                is = entity.getContent();
            
            // Closed straight away because nothing in the body is used.
            is.close();
            
            } catch (Exception e) {
            Log.e("log_tag", "Error in http connection" + e.toString());
            // the comment was not sent: it stays in the box and nobody is thanked
            cancel(true);
            }
            
            
			return null;
           
        }

        @Override
        protected void onCancelled() {
			// Runs instead of onPostExecute after cancel, so on a failed post the thank-you, the
			// box clearing and the list refresh all skip.
			Toast toast = Toast.makeText(getApplicationContext(), "Failed to post comment.. try again", Toast.LENGTH_LONG);
			toast.show();
        }



        @Override
        protected void onProgressUpdate(final SongList.UserRecord... progress) {
               
        }

        @Override
    	protected void onPostExecute(JSONArray jArray)
        {
        	// Reloads the comments so the new one appears, but only with a network; the box is
        	// cleared and the user thanked either way.
        	if (isNetworkAvailable() == false) {
				Context context = getApplicationContext();
				CharSequence text = "This app requires an internet connection";
				int duration = Toast.LENGTH_LONG;

				Toast toast = Toast.makeText(context, text, duration);
				toast.show();
				} else {
					new CommentList().execute(new String[] { commentlist });
				}
       
	    	// Cleared only after a successful post, so a failed one keeps the text for another
	    	// try.
	    	etComment.setText("");
	    	
			Context context = getApplicationContext();
	        CharSequence text = "Thank you for your feedback!";
	        int duration = Toast.LENGTH_SHORT;
	 
	        Toast toast = Toast.makeText(context, text, duration);
	        toast.show();
			
		}

        @Override
        protected void onPreExecute() {
        }
    }
	
	/* Loads the comment list */
	private static class CommentList extends
	AsyncTask<String, CommentRecord, JSONArray> {
		/**
		 * Per-task parse state; being static, the class reaches only the static fields, such as
		 * comments and cmAdapterz.
		 */
		JSONArray jArray;
		String result = null;
		InputStream is = null;
		StringBuilder sb = null;
		// comment fields
		String[] user = null;
		String[] user_comment = null;
		String[] comment_date = null;
		
		CommentRecord user_comments;

		@Override
		protected void onCancelled() {
			// context was set to the activity in onCreate, so the cast holds; the retry gets a
			// fresh task because an AsyncTask runs only once.
			MainMenu.retryLater((Activity) context, new CommentList(), commentlinkurl);
		}

		protected JSONArray doInBackground(String... link) {
			URI linkurl = null;
			try {
				linkurl = new URI(link[0]);
			} catch (URISyntaxException e1) {
				e1.printStackTrace();
			}

			// http post
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(linkurl);
				// The post carries the song's "songid" and "id" from nameValuePairs, which pick
				// which song's comments come back.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();
			} catch (Exception e) {
				Log.e("log_tag", "Error in http connection" + e.toString());
			}

			try {
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, "UTF8"), 8);
				sb = new StringBuilder();
				// The first line is appended even when readLine gives null; an empty body becomes
				// "null\n", which fails JSON parsing, so no comments are added and no retry
				// happens.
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
					// If the post failed, is is null and close throws; the empty catch swallows
					// that.
					is.close();
				} catch (Exception e) {
				}
			}
			// parse json data
			if (result == null) {
				// result stays null only when reading threw, as with a null stream from a failed
				// post; the link is kept and cancel leads to onCancelled.
				commentlinkurl = link[0];
				cancel(true);
			} else {
				try {
					// The reply must be a JSON array of objects with "user_id", "comment" and
					// "format"; a missing key throws and stops at that element, keeping those
					// already published.
					jArray = new JSONArray(result);

					user = new String[jArray.length()];
					user_comment = new String[jArray.length()];
					comment_date = new String[jArray.length()];

					JSONObject json_data;
					// Each element becomes one CommentRecord, so a reply of three objects gives
					// three rows.
					for (int i = 0; i < jArray.length(); i++) {
						json_data = jArray.getJSONObject(i);

						user[i] = json_data.getString("user_id");
						user_comment[i] = json_data.getString("comment");
						comment_date[i] = json_data.getString("format");

						// Create an array of records.
				user_comments = new CommentRecord(user[i],
				user_comment[i], comment_date[i]);

				// publishProgress hands each record to the UI thread, where onProgressUpdate adds
				// it; the list is only told to redraw once, at the end.
				publishProgress(user_comments);

					}
					
				} catch (JSONException e) {
					e.printStackTrace();

				} catch (ParseException e1) {
					e1.printStackTrace();
				}

			}
			return null;
		}

		@Override
		protected void onProgressUpdate(CommentRecord... progress) {
			// Runs on the UI thread, so the adapter's list is only changed from that thread.
			comments.add(progress[0]);

		}

		protected void onPostExecute(JSONArray jArray) {
			// One refresh after all records are added, so the rows appear together.
			cmAdapterz.notifyDataSetChanged();
		}

		protected void onPreExecute() {
			// Runs before the background work, so the last song's comments are gone before this
			// song's arrive.
			cmAdapterz.clear();
		}
	}
	
	/* A single comment */
	public static class CommentRecord {
		/**
		 * Plain holder of one comment's author, text and date as strings from the reply.
		 */
		public String userz;
		public String commentz;
		public String timez;

		public CommentRecord(String userz, String commentz, String timez) 
		{
			this.userz = userz;
			this.commentz = commentz;
			this.timez = timez;
		}
	}
	
	/* UserItemAdapter5 Class for comments */
	public class UserItemAdapter5 extends ArrayAdapter<CommentRecord> {
		/**
		 * The same list passed to the superclass, so get(position) here and the adapter's count
		 * agree.
		 */
		ArrayList<CommentRecord> comments;
		private Activity activity;
		public ImageManager imageManager;

		public UserItemAdapter5(Activity activity, int textViewResourceId,
				ArrayList<CommentRecord> comments) {

			super(activity, textViewResourceId, comments);
			this.comments = comments;
			this.activity = activity;
			imageManager = new ImageManager(this.activity.getApplicationContext());
		}

		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {

			// A non-null convertView is a recycled row that already carries its ViewHolder in its
			// tag.
			View v = convertView;

			// Inflate a new row if there is no view to recycle.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.comment_listitem, null);

				// Looking up the three text views once per inflated row saves findViewById on
				// every scroll.
				holder2 = new ViewHolder();

				holder2.username = (TextView) v.findViewById(R.id.cmUsername);
				holder2.message = (TextView) v.findViewById(R.id.cmMessage);
				holder2.date = (TextView) v
						.findViewById(R.id.cmDate);

				v.setTag(holder2);
			} else {
				// Recycled rows reuse the holder stored by the inflate branch, so they must come
				// from this adapter.
				holder2 = (ViewHolder) v.getTag();
			}

			// Set data to the view.
			CommentRecord comment = comments.get(position);

			// A null record leaves the recycled row's old texts in place.
			if (comment != null) {	
				holder2.username.setText(comment.userz);
				holder2.message.setText(comment.commentz);
				holder2.date.setText(comment.timez);
			}

			return v;
		}

		// Holds the text views of a comment row.
		public class ViewHolder {

			/**
			 * Filled once when a row is inflated and kept in the row's tag.
			 */
			public TextView username;
			public TextView message;
			public TextView date;

		}
	}
	
	/* Loads a random radio song */
	public static class LoadList extends AsyncTask<String, SongList.UserRecord, JSONArray> {
		/**
		 * Per-task parse state; the parsed song goes into Radio's static arrays.
		 */
		JSONArray jArray;
        String result = null;
        InputStream is = null;
        StringBuilder sb = null;

        protected JSONArray doInBackground(final String... link) {
               
            // The local URI declared next shadows the static linkurl, which is why the failure
            // branch writes Radio.linkurl.
            linkurl = link[0];
            
            URI linkurl = null;
			try {
				linkurl = new URI(link[0]);
			} catch (URISyntaxException e2) {
				e2.printStackTrace();
			}
		
            
            //http post
            try{
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpPost httppost = new HttpPost(linkurl);
                    // No form entity: the radio endpoint needs no parameters to return a song.
                    HttpResponse response = httpclient.execute(httppost);
                    HttpEntity entity = response.getEntity();
                    is = entity.getContent();
                    
            }catch(Exception e){
                    Log.e("log_tag", "Error in http connection"+e.toString());
            }

            try{
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF8"),8);
                    sb = new StringBuilder();
                    sb.append(reader.readLine() + "\n");

                    String line="0";
                    while ((line = reader.readLine()) != null) {
                                  sb.append(line + "\n");
                    }
                    result=sb.toString();
            }catch(Exception e){
                    Log.e("log_tag", "Error converting result "+e.toString());
            }finally{
                    // the stream and its connection are released when the read fails too
                    try{
                            is.close();
                    }catch(Exception e){
                    }
            }
 
          
            // parse data
            if(result==null){
                    // Saved for onCancelled, which hands it on together with a fresh LoadList.
                    Radio.linkurl = link[0];
                    cancel(true);
            }else{
                    try{
                            jArray = new JSONArray(result);
                            
                            // Every array is replaced at the reply's length, so an earlier song's
                            // values never mix with this one. Slot 0 is read afterwards, so the
                            // reply must hold at least one song.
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
                            commentcount = new String[jArray.length()];
                            dlFlag = new int[jArray.length()];
                            link1 = new String[jArray.length()];
                            link2 = new String[jArray.length()];
                            link3 = new String[jArray.length()];
                            link4 = new String[jArray.length()];
                            link5 = new String[jArray.length()];
                            
                            JSONObject json_data;
                            for(int i=0; i<jArray.length(); i++){
                                    json_data = jArray.getJSONObject(i);
                                    
                                    // Each key must be present in every element; a missing one
                                    // throws JSONException, and the fields already set stay in
                                    // place.
                                    song_id[i] = json_data.getString("id");
                                    song_name[i] = json_data.getString("songname");
                                    artist[i] = json_data.getString("artist");
                                    displayname[i] = json_data.getString("displayname");
                                    description[i] = json_data.getString("description");
                                    genre[i] = json_data.getString("genre");
                                    custom_genre[i] = json_data.getString("customgenre");
                                    album[i] = json_data.getString("album");
                                    timestamp[i] = json_data.getString("format");
                                    avatar[i] = json_data.getString("image_url");		
                                    songurl[i] = json_data.getString("song_url");		
                                    // getDouble accepts a number or a numeric string and is
                                    // narrowed to float here.
                                    test_rating[i] = (float) json_data.getDouble("rating");
                                    viewss[i] = json_data.getString("views");		
                                    section[i] = json_data.getString("section");		
                                    plays[i] = json_data.getString("plays");
                                    downloads[i] = json_data.getString("downloads");
                                    ratingcount[i] = json_data.getString("rating_count");
                                    commentcount[i] = json_data.getString("comments");
                                    // 0 later hides the download button for this song.
                                    dlFlag[i] = json_data.getInt("downloadflag");
                                    link1[i] = json_data.getString("link1");
                                    link2[i] = json_data.getString("link2");
                                    link3[i] = json_data.getString("link3");
                                    link4[i] = json_data.getString("link4");
                                    link5[i] = json_data.getString("link5");
                            }
                            
                    } catch(JSONException e1){  
                            e1.printStackTrace();
                    } catch (ParseException e1) {
                            e1.printStackTrace();
                    }
            }			

           	// Fetched here on the background thread because it opens a network connection;
           	// onPostExecute only sets it on the image view.
           	bitmap = getBitmap(avatar[0]);    
           
        return null;
        }

        @Override
        protected void onProgressUpdate(final SongList.UserRecord... progress) {
               
        }

        @Override
    	protected void onPostExecute(JSONArray jArray)
		{
    		// The service reads the song from these extras, so they are set before any start
    		// below.
    		i.putExtra("songURL", songurl[0]);
    		i.putExtra("songNAME", displayname[0]);
    		
        	
            // the new song's values, in place of an earlier song's
            nameValuePairs2.clear();
            nameValuePairs.clear();
            nameValuePairs2.add(new BasicNameValuePair("id", song_id[0]));
            nameValuePairs2.add(new BasicNameValuePair("userview", MainMenu.USER_NAME) );
            nameValuePairs.add(new BasicNameValuePair("songid", song_id[0]));
            nameValuePairs.add(new BasicNameValuePair("user_name", MainMenu.USER_NAME)); 
    	    nameValuePairs.add(new BasicNameValuePair("id", song_id[0]));
    		// Started after both lists are rebuilt, because it posts nameValuePairs2 and then
    		// starts CommentList, which posts nameValuePairs.
    		new CheckFavorite().execute(new String[] { favoritesphp });

	        songImage.setImageBitmap(bitmap);
	        
            // Tells SongList which screen is active.
            SongList.theclass = "Radio";
			// 0 is View.VISIBLE and 8 is View.GONE in the calls below.
			viewRate.setVisibility(0);
			viewRate2.setVisibility(0);
			rateTitle.setVisibility(0);
			ratingBar.setVisibility(0);
			ratingButton.setVisibility(0);
			viewFavorite.setVisibility(0);
			viewFavorite2.setVisibility(0);		
			btnFavorites.setVisibility(0);
			viewDetails.setVisibility(0);
			viewDetails2.setVisibility(0);
			Description.setVisibility(0);
			tvTime.setVisibility(0);
			tvViews.setVisibility(0);
			tvComments.setVisibility(0);
			tvRatings.setVisibility(0);
			tvPlays.setVisibility(0);
			tvDownloads.setVisibility(0);
			viewlinks1.setVisibility(0);
			viewlinks2.setVisibility(0);
			Links.setVisibility(0);
			tvLink1.setVisibility(0);
			tvLink2.setVisibility(0);
			tvLink3.setVisibility(0);
			tvLink4.setVisibility(0);
			tvLink5.setVisibility(0);
			tvFavorite.setVisibility(0);
			
			viewComment.setVisibility(0);
			viewComment2.setVisibility(0);
			tvComments3.setVisibility(0);
			etComment.setVisibility(0);
			btnAddComment.setVisibility(0);
			
			// The download button is hidden (8) when the song's flag is 0 and shown otherwise.
			if (dlFlag[0] == 0)
				downloadButton.setVisibility(8);
			else
				downloadButton.setVisibility(0);

			// Tells MainMenu that the radio is playing.
			MainMenu.radioFlag = 1;

			// A running service is stopped first, so it starts fresh with the new extras instead
			// of being handed them while still playing.
			if (MainMenu.serviceRunning == 1) {
				context.stopService(i);
				context.startService(i);
			} else {
				context.startService(i);
			}

			// With genre "Rock" and name "Band - Song" the label reads "(Rock) Band - Song".
			tvTrack.setText("(" + genre[0] + ") " + displayname[0]);
			progressBar99.setVisibility(8);
			tvTime.setText("Added: " + timestamp[0]);
			tvViews.setText("Views: " + viewss[0]);
			tvComments.setText("Comments: " + commentcount[0]);
			tvRatings.setText("Ratings: " + ratingcount[0]);
			tvPlays.setText("Plays: " + plays[0]);
			tvDownloads.setText("Downloads: " + downloads[0]);
			// The bar is cleared so the last song's stars are not sent for this one.
			ratingBar.setRating(0);

			// A JSON null comes back from getString as the text "null", so both it and an empty
			// description hide the whole description block.
			if (!"null".equals(description[0]) && !"".equals(description[0])){
				viewDesc.setVisibility(0);
				descriptionTitle.setVisibility(0);
				tvDescription.setVisibility(0);
				tvDescription.setText(description[0]);
				viewDesc2.setVisibility(0);
				}
				else{
				viewDesc.setVisibility(8);
				viewDesc2.setVisibility(8);
				descriptionTitle.setVisibility(8);
				tvDescription.setVisibility(8);
				}
			
			//check if links exist
			if (!"null".equals(link1[0])){
				// Link 1 also controls the "Links" heading and its dividers, so with no link 1 the
				// heading is hidden.
				tvLink1.setVisibility(0);
				viewlinks1.setVisibility(0);
				viewlinks2.setVisibility(0);
				Links.setVisibility(0);
				tvLink1.setText(link1[0]);
				}
			else{
				tvLink1.setVisibility(8);
				viewlinks1.setVisibility(8);
				viewlinks2.setVisibility(8);
				Links.setVisibility(8);
			}
			
			// Links 2 to 5 only control their own rows, so a song with link 2 but no link 1 shows
			// link 2 without the heading.
			if (!"null".equals(link2[0])){
				tvLink2.setVisibility(0);
				tvLink2.setText(link2[0]);
				}
			else{
				tvLink2.setVisibility(8);
			}
			if (!"null".equals(link3[0])){
				tvLink3.setVisibility(0);
				tvLink3.setText(link3[0]);
				}
			else{
				tvLink3.setVisibility(8);
			}
			
			if (!"null".equals(link4[0])){
				tvLink4.setVisibility(0);
				tvLink4.setText(link4[0]);
				}
			else{
				tvLink4.setVisibility(8);
			}
			
			if (!"null".equals(link5[0])){
				tvLink5.setVisibility(0);
				tvLink5.setText(link5[0]);
				}
			else{
				tvLink5.setVisibility(8);
			}
			
		}

		protected void onCancelled() {
	
	    // Runs instead of onPostExecute after cancel, so the header keeps the last song.
	    Toast toast = Toast.makeText(context,"Loading failed, trying again", Toast.LENGTH_LONG);
	    toast.show();
	
	    // a little later, while the radio screen is open
	    MainMenu.retryLater((Activity) context, new LoadList(), linkurl);
		}


        @Override
        protected void onPreExecute() {
        	
           // Spinner shown before the request, hidden in onPostExecute once the new song's image
           // is set.
           progressBar99.setVisibility(0);
        }
	}
	
	/* Convert Image URL into Bitmap */
	public static Bitmap getBitmap(String url) {
		// Returns null on any failure, such as a bad URL, a network error or data BitmapFactory
		// cannot decode; callers then set a null bitmap.
		Bitmap bmp = null;

		// A 16 KB scratch buffer given to the decoder as temporary storage.
		byte[] temp2 = new byte[16384];
		BitmapFactory.Options ops = new BitmapFactory.Options();
		ops.inPurgeable = true;
		// A sample size of 2 halves each side, so an 800 by 800 image decodes as 400 by 400, a
		// quarter of the memory.
		ops.inSampleSize = 2;
		ops.inTempStorage = temp2;

		InputStream in = null;
		try {
			URL aURL = new URL(url);
			in = aURL.openConnection().getInputStream();
			// Decodes straight from the connection stream, with no copy kept.
			bmp = BitmapFactory.decodeStream(in, null, ops);
		} catch (Exception e) {
			Log.e("log_tag", "Error loading image " + e.toString());
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
		}
		// The stream is closed in finally above before returning, whether or not decoding worked.
		return bmp;
	}
	
	/* Load Image */
	private static class LoadImage extends
	AsyncTask<String, CommentRecord, JSONArray> {

		@Override
		protected JSONArray doInBackground(String... link) {
			// Runs off the UI thread because getBitmap opens a network connection.
			bitmap = getBitmap(link[0]);
			return null;
		}

		protected void onProgressUpdate(CommentRecord... progress) {
		}

		protected void onPostExecute(JSONArray jArray) {
	
			// Hides the spinner LoadImage showed in onPreExecute.
			progressBar99.setVisibility(8);
			songImage.setImageBitmap(bitmap);
			// The service's notification only exists while the service runs, so the image is only
			// copied there then.
			if (MainMenu.serviceRunning == 1)
			MyService.notification.contentView.setImageViewBitmap(R.id.notifimage, bitmap);
			
		}

		@Override
		protected void onPreExecute() {
			progressBar99.setVisibility(0);
			// Started from onPreExecute, so the favorite check runs alongside the image download
			// rather than after it.
			new CheckFavorite().execute(new String[] { favoritesphp });

		}
	}
	
	/* Check favorite */
	private static class CheckFavorite extends AsyncTask<String, SongList.UserRecord, JSONArray> {

		/**
		 * Per-task parse state; results go into the static favresult.
		 */
		JSONArray jArray;
        InputStream is = null;
        StringBuilder sb = null;
        String result = null;

		@Override
		protected JSONArray doInBackground(String... link) {

			URI linkurl = null;
			try {
				linkurl = new URI(link[0]);
			} catch (URISyntaxException e2) {
				e2.printStackTrace();
			}
		
			//http post
			try
			{
				HttpClient httpclient = new DefaultHttpClient();
	            HttpPost httppost = new HttpPost(linkurl);
	            // Posts "id" and "userview" from nameValuePairs2, so the answer is for this user
	            // and song.
	            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs2));
	            HttpResponse response = httpclient.execute(httppost);
	            HttpEntity entity = response.getEntity();
	            is = entity.getContent();
			}
	    catch(Exception e){
	    	Log.e("log_tag", "Error in http connection"+e.toString());
	    }
	            
			//convert response to string
			try{
					BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF8"),8);
					sb = new StringBuilder();
					// As in CommentList, an empty body becomes "null\n" and fails parsing rather
					// than cancelling.
					sb.append(reader.readLine() + "\n");
	        
					String line="0";
					while ((line = reader.readLine()) != null) {
	                      sb.append(line + "\n");
					}
					result=sb.toString();  
			}
			catch(Exception e)
			{
					Log.e("log_tag", "Error converting result "+e.toString());
			}
			finally
			{
					// the stream and its connection are released when the read fails too
					try {
						is.close();
					} catch (Exception e) {
					}
			}
	    
			// parse data
			if(result==null){
				// No reply at all: the link is kept for onCancelled and onPostExecute does not
				// run.
				checkfavlink = link[0];
				cancel(true);
			}
			else{
			// a reply that can't be parsed leaves no earlier song's result behind
			favresult = null;
			try
			{
				jArray = new JSONArray(result);
				// Sized to the reply, but only slot 0 is written, so the last element's counter is
				// the one used; [{"counter":2}] gives 2 and the "Remove" label.
				favresult = new int[jArray.length()];
    
				for(int i=0;i<jArray.length();i++)
				{
					JSONObject json_data = jArray.getJSONObject(i);
					favresult[0] = json_data.getInt("counter");
					}
				}	catch (JSONException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}

			return null;
		}


			protected void onProgressUpdate(final SongList.UserRecord... progress) {

			}

			@Override
			protected void onPostExecute(JSONArray jArray) {
				
				// Started first in every case, so comments reload even when the favorite result is
				// missing.
				new CommentList().execute(new String[] { commentlist });
	
				// With no parsed result the label stays empty and the spinner keeps showing, which
				// also leaves the favorite button inert.
				if (favresult != null && favresult.length != 0)
				{
				if (favresult[0] > 0)
				{
				favoriteButton.setText("Remove from Favorites");
					progressBar.setVisibility(8);
				}
				else
				{
				favoriteButton.setText("Add to Favorites");
					progressBar.setVisibility(8);
				}
			} 
			}


			@Override
			protected void onCancelled() {

			// context is the activity set in onCreate; the retry gets a fresh task since an
			// AsyncTask runs only once.
			MainMenu.retryLater((Activity) context, new CheckFavorite(), checkfavlink);
			}

	    
			protected void onPreExecute() {
				// Blanking the label during the check keeps a click from picking a branch on a
				// stale label.
				progressBar.setVisibility(0);
				favoriteButton.setText("");
			progressBar.setVisibility(0);
			}
		}
	
	/* Load View - Download Button */
	private class LoadView extends AsyncTask<String, SongList.UserRecord, JSONArray> {
		/**
		 * Posts nameValuePairs to the downloads endpoint and reads nothing back, and its UI
		 * callbacks are empty.
		 */
		InputStream is = null;
		
		protected JSONArray doInBackground(String... link) {		
			
			URI linkurl = null;
			try {
				linkurl = new URI(link[0]);
			} catch (URISyntaxException e1) {
				e1.printStackTrace();
			}
				
				// http post
				try {
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(linkurl);
					// The song's "songid", "user_name" and "id" from nameValuePairs go with this
					// post.
					httppost.setEntity(new UrlEncodedFormEntity(
							nameValuePairs));
					HttpResponse response = httpclient.execute(httppost);
					HttpEntity entity = response.getEntity();
					is = entity.getContent();
	
					// Closed at once because the reply is not used.
					is.close();
				} catch (Exception e) {
					Log.e("log_tag", "Error in http connection"
							+ e.toString());
				}
	
				return null;
			
		}

		protected void onProgressUpdate(SongList.UserRecord... progress) {
		}

		protected void onPostExecute(JSONArray jArray) {
		}

		protected void onPreExecute() {
		}
	}
	
	/* Favorites update */
	private class RatingAction extends
	AsyncTask<String, SongList.UserRecord, JSONArray> {
		/**
		 * Posts "id" and "userview" from nameValuePairs2 to whichever endpoint the favorite button
		 * passed, add or remove.
		 */
		InputStream is = null;
		
		protected JSONArray doInBackground(String... link) {		
			
			URI linkurl = null;
			try {
				linkurl = new URI(link[0]);
			} catch (URISyntaxException e1) {
				e1.printStackTrace();
			}
				
				// http post
				try {
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(linkurl);
					// The same two parameters serve both endpoints; the link alone picks add or
					// remove.
					httppost.setEntity(new UrlEncodedFormEntity(
							nameValuePairs2));
					HttpResponse response = httpclient.execute(httppost);
					HttpEntity entity = response.getEntity();
					is = entity.getContent();
	
					is.close();
				} catch (Exception e) {
					Log.e("log_tag", "Error in http connection"
							+ e.toString());
				}
	
				return null;
			
		}

		protected void onProgressUpdate(SongList.UserRecord... progress) {
		}

		protected void onPostExecute(JSONArray jArray) {
			// The static dialog here is the progress dialog made in onPreExecute, unless another
			// dialog replaced it meanwhile.
			if (dialog.isShowing())
				dialog.dismiss();
			
			Context context = getApplicationContext();
	        CharSequence text = "Favorites updated";
	        int duration = Toast.LENGTH_LONG;
	        Toast toast = Toast.makeText(context, text, duration);
	        toast.show();
		}

		protected void onPreExecute() {
			// ProgressDialog.show creates and shows it at once; the true flag makes it
			// indeterminate.
			dialog = ProgressDialog.show(Radio.this,"","Updating favorites...", true);
		}
	}
	
	/* Rating Class */
	private class SubmitRating extends
	AsyncTask<String, SongList.UserRecord, JSONArray> {
		/**
		 * Parse state for one submission; the result goes into the activity's rateresult field.
		 */
		JSONArray jArray;
        InputStream is = null;
        StringBuilder sb = null;
        String result = null;

		@Override
		protected void onCancelled() {
			// A cancelled task skips onPostExecute, so the dialog must be closed here.
			if (dialog.isShowing())
				dialog.dismiss();
			// The retry gets a fresh task and the link saved in doInBackground.
			MainMenu.retryLater(Radio.this, new SubmitRating(), submitratinglink);
		}
		
		protected JSONArray doInBackground(String... link) {		
			URI linkurl = null;
			try {
				linkurl = new URI(link[0]);
			} catch (URISyntaxException e1) {
				e1.printStackTrace();
			}
				
				// http post
				try {
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(linkurl);
					// The "rating" added by the button rides along with the song's ids in
					// nameValuePairs.
					httppost.setEntity(new UrlEncodedFormEntity(
							nameValuePairs));
					HttpResponse response = httpclient.execute(httppost);
					HttpEntity entity = response.getEntity();
					is = entity.getContent();
				} catch (Exception e) {
					Log.e("log_tag", "Error in http connection"
							+ e.toString());
				}
				
				//convert response to string
				try{
						BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF8"),8);
						sb = new StringBuilder();
						sb.append(reader.readLine() + "\n");
	    
						String line="0";
						while ((line = reader.readLine()) != null) {
	                      sb.append(line + "\n");
						}
						result=sb.toString();
	    
				}catch(Exception e){
						Log.e("log_tag", "Error converting result "+e.toString());
				}finally{
						// the stream and its connection are released when the read fails too
						try {
							is.close();
						} catch (Exception e) {
						}
				}
				
				// parse data
				if(result==null){
					// No reply at all: the link is kept and cancel sends the task to onCancelled.
					submitratinglink = link[0];
					cancel(true);
				}else{
				// a reply that can't be parsed leaves no earlier rating's result behind
				rateresult = null;
				try
				{	
					jArray = new JSONArray(result);
					rateresult = new int[jArray.length()];
    
					for(int i=0;i<jArray.length();i++)				
					{							
						JSONObject json_data = jArray.getJSONObject(i);
						// Each element's "rated" value is stored; only slot 0 is read afterwards.
						rateresult[i] = json_data.getInt("rated");
		
					} 
    
				}catch (JSONException e) {
						e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
					}
				}
	
				return null;
			
		}

		protected void onProgressUpdate(SongList.UserRecord... progress) {
		}

		protected void onPostExecute(JSONArray jArray) {
			if (dialog.isShowing())
				dialog.dismiss();

			// A parse failure leaves null and an empty array leaves length 0; both give the
			// failure toast.
			if (rateresult != null && rateresult.length != 0)
				{
				// A reply [{"rated":1}] shows "Rating updated" and any other value, such as 0,
				// shows "Rating submitted".
				if (rateresult[0] == 1)
					{
		
				Context context = getApplicationContext();
		        CharSequence text = "Rating updated";
		        int duration = Toast.LENGTH_LONG;

		        Toast toast = Toast.makeText(context, text, duration);
		        toast.show();

				}			
				else
				{
					Context context = getApplicationContext();
		    		CharSequence text = "Rating submitted";
		    		int duration = Toast.LENGTH_LONG;

		    		Toast toast = Toast.makeText(context, text, duration);
		    		toast.show();
				}
				}
			else
			{
				Context context = getApplicationContext();
	    		CharSequence text = "Failed to submit.. try again";
	    		int duration = Toast.LENGTH_LONG;

	    		Toast toast = Toast.makeText(context, text, duration);
	    		toast.show();
			}
		}

		protected void onPreExecute() {
			// Stored in the static dialog so onPostExecute and onCancelled can close it.
			dialog = ProgressDialog.show(Radio.this,"","Submitting rating...", true);
			
		}
	}

	@Override
    public void onStop() {

		// Snapshots the header on every stop, so onCreate can rebuild it after the process or
		// activity goes away.
		super.onStop();
		
		// Visibility of the header views
		vis1 = tvTrack.getVisibility();
		// Captured in the same order as restored, so each vis number matches its view in onCreate.
		vis2 = songImage.getVisibility();
		vis3 = playbutton.getVisibility();
		vis4 = pausebutton.getVisibility();
		vis5 = ratingBar.getVisibility();
		vis6 = ratingButton.getVisibility();
		vis7 = favoriteButton.getVisibility();
		vis8 = progressBar.getVisibility();
		vis9 = tvTime.getVisibility(); 
		vis10 = tvViews.getVisibility();
		vis11 = tvComments.getVisibility();
		vis12 = tvRatings.getVisibility();
		vis13 = tvPlays.getVisibility();
		vis14 = tvDownloads.getVisibility();
		vis15 = viewDesc.getVisibility();
		vis16 = viewDesc2.getVisibility();
		vis17 = descriptionTitle.getVisibility();
		vis18 = tvDescription.getVisibility();
		vis19 = viewRate.getVisibility();
		vis20 = viewRate2.getVisibility();
		vis21 = rateTitle.getVisibility();
		vis22 = viewFavorite.getVisibility();
		vis23 = viewFavorite2.getVisibility();
		vis24 = tvFavorite.getVisibility();
		vis25 = btnFavorites.getVisibility();
		vis26 = viewDetails.getVisibility();
		vis27 = viewDetails2.getVisibility();
		vis28 = Description.getVisibility(); 
		vis29 = viewlinks1.getVisibility();
		vis30 = viewlinks2.getVisibility(); 
		vis31 = Links.getVisibility(); 
		vis32 = tvLink1.getVisibility(); 
		vis33 = tvLink2.getVisibility();
		vis34 = tvLink3.getVisibility();
		vis35 = tvLink4.getVisibility(); 
		vis36 = tvLink5.getVisibility(); 
		vis37 = downloadButton.getVisibility(); 
		vis38 = viewComment.getVisibility(); 
		vis39 = viewComment2.getVisibility(); 
		vis40 = tvComments3.getVisibility(); 
		vis41 = etComment.getVisibility();
		vis42 = btnAddComment.getVisibility();
		
		// Only the header labels are saved, not the comment rows; comments reload from the server.
		savedTrack = (String) tvTrack.getText();
		savedTime = (String) tvTime.getText();
		savedViews = (String) tvViews.getText();
		savedComments= (String) tvComments.getText();
		savedRatings = (String) tvRatings.getText();
		savedPlays = (String) tvPlays.getText();
		savedDownloads = (String) tvDownloads.getText();
		savedDescription = tvDescription.getText().toString();
		savedLink1 = tvLink1.getText().toString();
		savedLink2 = tvLink2.getText().toString();
		savedLink3 = tvLink3.getText().toString();
		savedLink4 = tvLink4.getText().toString();
		savedLink5 = tvLink5.getText().toString();
		
		// Marks that a snapshot exists, so the next onCreate restores it.
		preferenceFlag =1;
		// Save the current state
		editor.putString("USER_NAME", MainMenu.USER_NAME);
		// Login state is saved alongside, so logout and login from other screens persist here too.
		editor.putInt("LOGGED_IN", MainMenu.loggedIn);
		editor.putInt("vis1", vis1);
		editor.putInt("vis2", vis2);
		editor.putInt("vis3", vis3);
		editor.putInt("vis4", vis4);
		editor.putInt("vis5", vis5);
		editor.putInt("vis6", vis6);
		editor.putInt("vis7", vis7); 
		editor.putInt("vis8", vis8);
		editor.putInt("vis9", vis9); 
		editor.putInt("vis10", vis10);
		editor.putInt("vis11", vis11);
		editor.putInt("vis12", vis12);
		editor.putInt("vis13", vis13);
		editor.putInt("vis14", vis14);
		editor.putInt("vis15", vis15);
		editor.putInt("vis16", vis16);
		editor.putInt("vis17", vis17);
		editor.putInt("vis18", vis18);
		editor.putInt("vis19", vis19);
		editor.putInt("vis20", vis20);
		editor.putInt("vis21", vis21);
		editor.putInt("vis22", vis22);
		editor.putInt("vis23", vis23);
		editor.putInt("vis24", vis24);
		editor.putInt("vis25", vis25);
		editor.putInt("vis26", vis26);
		editor.putInt("vis27", vis27);
		editor.putInt("vis28", vis28); 
		editor.putInt("vis29", vis29);
		editor.putInt("vis30", vis30); 
		editor.putInt("vis31", vis31); 
		editor.putInt("vis32", vis32); 
		editor.putInt("vis33", vis33);
		editor.putInt("vis34", vis34);
		editor.putInt("vis35", vis35); 
		editor.putInt("vis36", vis36); 
		editor.putInt("vis37", vis37); 
		editor.putInt("vis38", vis38);
		editor.putInt("vis39", vis39);
		editor.putInt("vis40", vis40); 
		editor.putInt("vis41", vis41);
		editor.putInt("vis42", vis42);
		
		editor.putString("savedTrack", savedTrack);
		editor.putString("savedTime", savedTime);
		editor.putString("savedViews", savedViews);
		editor.putString("savedComments", savedComments);
		editor.putString("savedRatings", savedRatings);
		editor.putString("savedPlays", savedPlays);
		editor.putString("savedDownloads", savedDownloads);
		editor.putString("savedDescription", savedDescription);
		editor.putString("savedLink1", savedLink1);
		editor.putString("savedLink2", savedLink2);
		editor.putString("savedLink3", savedLink3);
		editor.putString("savedLink4", savedLink4);
		editor.putString("savedLink5", savedLink5);
		// Song fields come from slot 0, the song on screen, which onCreate reads back into slot 0.
		editor.putString("song_id", song_id[0]);
		editor.putString("displayName", displayname[0]);
		editor.putString("song_url", songurl[0]);
		editor.putInt("preferenceFlag", preferenceFlag);
		editor.putString("image_url", avatar[0]);
		editor.putInt("DOWNLOAD_COUNT", MainMenu.DOWNLOAD_COUNT);
		// commit writes synchronously, so the snapshot is stored before the activity is stopped.
		editor.commit();
			
		}

	@Override
    public void onDestroy() {

		// Repeats onStop's snapshot; the views are still held by the static fields after
		// super.onDestroy, so reading them still works.
		super.onDestroy();
		// Set before saving so the stored flag always marks this snapshot for onCreate.
		preferenceFlag = 1;

		// Visibility of the header views
		vis1 = tvTrack.getVisibility();
		vis2 = songImage.getVisibility();
		vis3 = playbutton.getVisibility();
		vis4 = pausebutton.getVisibility();
		vis5 = ratingBar.getVisibility();
		vis6 = ratingButton.getVisibility();
		vis7 = favoriteButton.getVisibility();
		vis8 = progressBar.getVisibility();
		vis9 = tvTime.getVisibility();
		vis10 = tvViews.getVisibility();
		vis11 = tvComments.getVisibility();
		vis12 = tvRatings.getVisibility();
		vis13 = tvPlays.getVisibility();
		vis14 = tvDownloads.getVisibility();
		vis15 = viewDesc.getVisibility();
		vis16 = viewDesc2.getVisibility();
		vis17 = descriptionTitle.getVisibility();
		vis18 = tvDescription.getVisibility();
		vis19 = viewRate.getVisibility();
		vis20 = viewRate2.getVisibility();
		vis21 = rateTitle.getVisibility();
		vis22 = viewFavorite.getVisibility();
		vis23 = viewFavorite2.getVisibility();
		vis24 = tvFavorite.getVisibility();
		vis25 = btnFavorites.getVisibility();
		vis26 = viewDetails.getVisibility();
		vis27 = viewDetails2.getVisibility();
		vis28 = Description.getVisibility();
		vis29 = viewlinks1.getVisibility();
		vis30 = viewlinks2.getVisibility();
		vis31 = Links.getVisibility();
		vis32 = tvLink1.getVisibility();
		vis33 = tvLink2.getVisibility();
		vis34 = tvLink3.getVisibility();
		vis35 = tvLink4.getVisibility();
		vis36 = tvLink5.getVisibility();
		vis37 = downloadButton.getVisibility();
		vis38 = viewComment.getVisibility();
		vis39 = viewComment2.getVisibility();
		vis40 = tvComments3.getVisibility();
		vis41 = etComment.getVisibility();
		vis42 = btnAddComment.getVisibility();

		savedTrack = (String) tvTrack.getText();
		savedTime = (String) tvTime.getText();
		savedViews = (String) tvViews.getText();
		savedComments = (String) tvComments.getText();
		savedRatings = (String) tvRatings.getText();
		savedPlays = (String) tvPlays.getText();
		savedDownloads = (String) tvDownloads.getText();
		savedDescription = tvDescription.getText().toString();
		savedLink1 = tvLink1.getText().toString();
		savedLink2 = tvLink2.getText().toString();
		savedLink3 = tvLink3.getText().toString();
		savedLink4 = tvLink4.getText().toString();
		savedLink5 = tvLink5.getText().toString();

		// Save the current state
		editor.putString("USER_NAME", MainMenu.USER_NAME);
		editor.putInt("LOGGED_IN", MainMenu.loggedIn);
		editor.putInt("vis1", vis1);
		editor.putInt("vis2", vis2);
		editor.putInt("vis3", vis3);
		editor.putInt("vis4", vis4);
		editor.putInt("vis5", vis5);
		editor.putInt("vis6", vis6);
		editor.putInt("vis7", vis7);
		editor.putInt("vis8", vis8);
		editor.putInt("vis9", vis9);
		editor.putInt("vis10", vis10);
		editor.putInt("vis11", vis11);
		editor.putInt("vis12", vis12);
		editor.putInt("vis13", vis13);
		editor.putInt("vis14", vis14);
		editor.putInt("vis15", vis15);
		editor.putInt("vis16", vis16);
		editor.putInt("vis17", vis17);
		editor.putInt("vis18", vis18);
		editor.putInt("vis19", vis19);
		editor.putInt("vis20", vis20);
		editor.putInt("vis21", vis21);
		editor.putInt("vis22", vis22);
		editor.putInt("vis23", vis23);
		editor.putInt("vis24", vis24);
		editor.putInt("vis25", vis25);
		editor.putInt("vis26", vis26);
		editor.putInt("vis27", vis27);
		editor.putInt("vis28", vis28);
		editor.putInt("vis29", vis29);
		editor.putInt("vis30", vis30);
		editor.putInt("vis31", vis31);
		editor.putInt("vis32", vis32);
		editor.putInt("vis33", vis33);
		editor.putInt("vis34", vis34);
		editor.putInt("vis35", vis35);
		editor.putInt("vis36", vis36);
		editor.putInt("vis37", vis37);
		editor.putInt("vis38", vis38);
		editor.putInt("vis39", vis39);
		editor.putInt("vis40", vis40);
		editor.putInt("vis41", vis41);
		editor.putInt("vis42", vis42);

		editor.putString("savedTrack", savedTrack);
		editor.putString("savedTime", savedTime);
		editor.putString("savedViews", savedViews);
		editor.putString("savedComments", savedComments);
		editor.putString("savedRatings", savedRatings);
		editor.putString("savedPlays", savedPlays);
		editor.putString("savedDownloads", savedDownloads);
		editor.putString("savedDescription", savedDescription);
		editor.putString("savedLink1", savedLink1);
		editor.putString("savedLink2", savedLink2);
		editor.putString("savedLink3", savedLink3);
		editor.putString("savedLink4", savedLink4);
		editor.putString("savedLink5", savedLink5);
		editor.putInt("preferenceFlag", preferenceFlag);
		editor.putString("song_id", song_id[0]);
		editor.putString("image_url", avatar[0]);
		editor.putString("displayName", displayname[0]);
		editor.putString("song_url", songurl[0]);
		editor.putInt("DOWNLOAD_COUNT", MainMenu.DOWNLOAD_COUNT);
		// The second commit overwrites the keys onStop wrote with the same or newer values.
		editor.commit();
			
		}

}
