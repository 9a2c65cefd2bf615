/*
 * Runs the app's home screen. onCreate loads login state and the download count from the shared
 * preferences file into static fields. It then wires the footer's pause and play buttons to the
 * playback service's static methods, and starts a background fetch of ticker text whenever a
 * network is connected; onResume starts that fetch again. The public onClick methods each take the
 * clicked view and open another screen, a share or email chooser, a dialog or a popup. The static
 * loggedIn and USER_NAME fields are shared with MyService and are written back to preferences on
 * stop, on destroy and on logout.
 */
package com.melvivik.musicpromotion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ParseException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvivik.musicvaultfree.R;
import com.bugsense.trace.BugSenseHandler;
import com.mobclix.android.sdk.Mobclix;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainMenu extends Activity {

	/**
	 * Popup built by onClickGenre; its button listeners dismiss it through this field, so it must
	 * be set before any of them can fire.
	 */
	DemoPopupWindow dw;
	RelativeLayout mainLayout;
	Dialog dialog;
	Editable editable;
	EditText edit;
	String query;
	TextView ticker;
	String tickerphp;
	/**
	 * Filled by the ticker task on its worker thread from the fetched JSON array; only the first
	 * entry is ever shown.
	 */
	String[] tickertext;
	/**
	 * URL of the last fetch that returned no text, read by onCancelled to start the retry on the
	 * same address.
	 */
	String tickerurl;


	public static final String PREFS_NAME = "MyPrefsFile";
	SharedPreferences.Editor editor;
	/**
	 * 1 means logged in, anything else means logged out; it is static so MyService can persist it
	 * and the favorites button can check it.
	 */
	static int loggedIn = 0;
	static String USER_NAME;
	/**
	 * Loaded in onCreate but not written back by this class; onStop and onDestroy save only the
	 * name and login flag.
	 */
	static int DOWNLOAD_COUNT = 0;
	static int downloadFlag;
	/**
	 * Set to 1 by MyService.onCreate and back to 0 by its onDestroy; the footer buttons check it
	 * before touching the service's static player.
	 */
	static int serviceRunning = 0;
	SharedPreferences prefs2;
	SharedPreferences settings;
	/**
	 * Never filled here, so each ticker POST goes out with an empty form body.
	 */
	ArrayList<NameValuePair> nameValuePairs;
	/**
	 * Footer bar kept static so MyService can show it when playback starts and hide it when the
	 * service is destroyed.
	 */
	static LinearLayout ll2;
	/**
	 * Not set in this class; when it equals 1, MyService skips its toast and footer reveal and
	 * takes the notification image from Radio.
	 */
	static int radioFlag;
	TextView tvAdSpace;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main); 
    		
		Mobclix.onCreate(this);
		// Mode 0 is private mode; missing keys fall back to the defaults given, so a first launch
		// reads logged out, no name and zero downloads.
		settings = getSharedPreferences(PREFS_NAME, 0);
		loggedIn = settings.getInt("LOGGED_IN", 0);
		USER_NAME = settings.getString("USER_NAME", null);
		DOWNLOAD_COUNT = settings.getInt("DOWNLOAD_COUNT", 0);
		// Crash reporting is set up only if a network is connected at launch; starting offline
		// leaves it unset for this activity instance.
		if (isNetworkAvailable())
		    BugSenseHandler.setup(this, "YOUR_BUGSENSE_API_KEY");
		nameValuePairs = new ArrayList<NameValuePair>();
		
		// Reset on every creation of the screen.
		downloadFlag = 0;
		AppRater.app_launched(this);
		ll2 = (LinearLayout)findViewById(R.id.footer);
		Button pause = (Button)findViewById(R.id.btnPause);
		Button playsong = (Button)findViewById(R.id.btnPlay);
		ticker = (TextView)findViewById(R.id.newsticker);
		tickerphp = "http://songhub.example/PHPFiles/ticker.php";
		ticker.setSelected(true);
        // onResume always follows onCreate, so on a first launch with a network this fetch and the
        // one in onResume both run.
        if (!isNetworkAvailable()) {
        	Toast toast = Toast.makeText(getApplicationContext(), "This app requires an internet connection", Toast.LENGTH_LONG);
    		toast.show();
        }
        else {
        	new TickerText().execute(tickerphp);
        }
        
		pause.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The static pause and play methods use the service's player and notification,
				// which exist only once the service has been created, so the flag guards against
				// calling them earlier.
				if (serviceRunning == 1) {
					MyService.pauseSong();
				}
			}
		});
		
		playsong.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (serviceRunning == 1) {
					MyService.playSong();
				}
			}
		});
	}

	public void onClickShare(View v) {
		// A plain-text send intent wrapped in a chooser, so the user picks the target app every
		// time instead of a stored default.
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Music Vault on Android");
		shareIntent.putExtra(Intent.EXTRA_TEXT, "This Android app allows you to submit your own music to it for user feedback: http://market.android.com/details?id=com.melvivik.musicvaultfree");
		Intent chooser = Intent.createChooser(shareIntent, "Share this app");
		startActivity(chooser);
	}

	public void onClickRadio(View v) {
		// Opens AppWall with class 0; SINGLE_TOP reuses an AppWall already at the top of the stack
		// instead of stacking a second one.
		Intent i = new Intent(this, AppWall.class);
		i.putExtra("class", 0);
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);

	}

	public void onClickRemove(View v) {
		// Opens the store listing through a market: URI; startActivity throws if no installed app
		// handles that scheme.
		Intent adsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.melvivik.musicvault"));
		startActivity(adsIntent);
	}
	
	public void onClickTopApps(View v) {
		Intent i = new Intent(this, AppWall.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		

	}
	
	/**
	 * Two dialogs in sequence: accepting the first opens the second, and confirming the second
	 * opens an email chooser prefilled with a submission template. Neither dialog is cancelable,
	 * so back does not close it and the user must press a button.
	 */
	public void onClickAdd(View v) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("By clicking accept you are confirming that you are submitting music that you rightfully own or music that has been approved to be submitted by the copyright owner.")
		.setCancelable(false)
		.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();

				AlertDialog.Builder builder2 = new AlertDialog.Builder(MainMenu.this);
				builder2.setMessage("When submitting music to the app you must include artist name, song name, and genre. You can optionally include an image, song description, and up to 5 website links.")
				.setTitle("Adding Music")
				.setCancelable(false)
				.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"submissions@songhub.example"});
						emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Song Submission");
						emailIntent.setType("plain/text");
						emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Artist Name: \nSong Name: \nGenre: \nDon't forget to attach your song file or image if desired.");
						startActivity(Intent.createChooser(emailIntent, "Send email in:"));
					}});
				AlertDialog alert2 = builder2.create();
				alert2.show();}})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void onClickMusic(View v) {
		// AppWall receives class 1 here, 2 for leaderboards and 3 for favorites; CLEAR_TOP drops
		// any screens above an existing AppWall.
		Intent i = new Intent(this, AppWall.class);
		i.putExtra("class", 1);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}
	
	public void onClickLeaderboards(View v) {
		
		Intent i = new Intent(this, AppWall.class);
		i.putExtra("class", 2);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}
	
	public void onClickFavorites(View v) {

		// The check reads the static flag, which reflects the value restored in onCreate or
		// changed by logout in the popup.
		if (loggedIn==1) {
			Intent i = new Intent(this, AppWall.class);
			i.putExtra("class", 3);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
		else {
			Toast toast = Toast.makeText(getApplicationContext(), "Please login to use the favorites feature", Toast.LENGTH_LONG);
			toast.show();
		}
	}

	public void onClickFAQ(View v) {

		Intent intent = new Intent(this, faq.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	public void onClickLogin(View v) {
		Intent loginIntent = new Intent(this, LoginActivity.class);
		loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(loginIntent);
	}

	public void onClickRegister(View v) {
		Intent intent = new Intent(this, RegisterActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	public void onClickGenre(View v) {

		// A new popup is built on every click and stored in dw, replacing the reference to any
		// earlier one.
		dw = new DemoPopupWindow(v);
		dw.showLikePopDownMenu();

	}

	public void onClickGenre2(View v) {

		Intent genreIntent = new Intent(this, GenreClass.class);
		genreIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(genreIntent);
	}

	public void onClickSearch(View v) {

		// The dialog and its text field are stored in fields because the Go listener reads both
		// after this method has returned.
		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.search_dialog);
		dialog.setTitle("Search");
		// Widens the dialog to the full screen width after its content is set; height still wraps
		// the content.
		dialog.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		edit = (EditText)dialog.findViewById(R.id.entry);
		Button go = (Button)dialog.findViewById(R.id.button111);

		dialog.show();

		go.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				// The keyboard is hidden before dismissing so it does not stay open over the
				// screen beneath.
				imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
				dialog.dismiss();
				String query = edit.getText().toString();
				// The query is sent upper-cased, so "rock" becomes "ROCK"; an empty entry still
				// launches the search with an empty string.
				query = query.toUpperCase();						

				Intent searchIntent = new Intent(MainMenu.this, SongList.class);
				searchIntent.putExtra("query", query);
				// The query is passed to SongList together with a fixed method code.
				searchIntent.putExtra("method", 55);
				searchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(searchIntent);
			}
		});

	}

	/**
	 * Refreshes the ticker every time the screen comes back to the front, or reminds the user that
	 * a connection is needed.
	 */
	public void onResume() {
		super.onResume();
		if (!isNetworkAvailable()) {
        	Toast toast = Toast.makeText(getApplicationContext(), "This app requires an internet connection", Toast.LENGTH_LONG);
    		toast.show();
        }
        else {
        	new TickerText().execute(tickerphp);
        }
	}

	/**
	 * The popup's content is built in the overridden onCreate; its own onClick is empty, so only
	 * the listeners set on the two buttons act.
	 */
	private class DemoPopupWindow extends BetterPopupWindow implements View.OnClickListener {

		public DemoPopupWindow(View anchor) {
			super(anchor);
		}

		@Override
		protected void onCreate() {
			// inflate layout
			LayoutInflater inflater = (LayoutInflater) anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);              
			// Inflated with no parent, so the root view is handed to the popup as its content.
			ViewGroup root = (ViewGroup) inflater.inflate(R.layout.home_dropdown, null);

			Button logout = (Button) root.findViewById(R.id.homeone);
			logout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dw.dismiss();
					// Logging out clears the static fields and saves the cleared state at once,
					// so the next screen reads it back.
					if (loggedIn==1) {
						USER_NAME = null;
						loggedIn = 0;
						editor = settings.edit();
						editor.putString("USER_NAME", null).putInt("LOGGED_IN", 0).commit();
						Toast toast = Toast.makeText(getApplicationContext(), "You are now logged out", Toast.LENGTH_LONG);
						toast.show();
					}
					else {
						Toast toast = Toast.makeText(getApplicationContext(), "You were not logged in", Toast.LENGTH_LONG);
						toast.show();
					}

				}
			});
						
			// Opens an email chooser addressed to the contact inbox after closing the popup.
			Button contact = (Button) root.findViewById(R.id.homecontact);
			contact.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dw.dismiss();
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"contact@songhub.example"});
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "App Inquiry");
					emailIntent.setType("plain/text");
					startActivity(Intent.createChooser(emailIntent, "Send email with:"));
					
				}
			});
			

			// set the inflated view as what we want to display
			setContentView(root);
		}

		@Override
		public void onClick(View v) {

		}

	}  

	

	/**
	 * Fetches ticker text off the main thread: onPreExecute shows a placeholder, doInBackground
	 * posts to the link, reads the body and parses it into the outer tickertext field, and
	 * onPostExecute shows the first entry. The returned JSONArray is always null; results pass
	 * only through tickertext. Each instance runs once, so every retry builds a new one.
	 */
	private class TickerText extends AsyncTask<String, SongList.UserRecord, JSONArray> {

		/**
		 * Per-task state; since each retry builds a fresh task, nothing here carries over between
		 * attempts.
		 */
		InputStream is2 = null;
		StringBuilder sb2=null;
		JSONArray jArray2;
		String resulttt=null;

		// retry loading the ticker after a failed download
		@Override
		protected void onCancelled () {
			// When a download yields no text, doInBackground stores the failed URL in tickerurl
			// and cancels, so this starts a fresh task on that same URL a few seconds later; the
			// retries continue for as long as each attempt returns nothing and the screen is open.
			retryLater(MainMenu.this, new TickerText(), tickerurl);
		}

		@Override
		protected JSONArray doInBackground(String... link) {

			URI uri = null;
			try {
				uri = new URI(link[0]);
			} catch (URISyntaxException e2) {
				e2.printStackTrace();
			}
			try{
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(uri);
				// Sends the shared empty list as a URL-encoded form body.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs)); 
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();
				// If the request throws, is2 stays null; the InputStreamReader constructor then
				// throws on the null stream, that is caught below, and resulttt stays null, so a
				// connection failure also leads to a retry.
				is2 = entity.getContent();       
			}catch(Exception e){
				Log.e("log_tag", "Error in http connection"+e.toString());
			}
			//convert response to string
			try {
				// Reads the body as UTF-8, one line at a time.
				BufferedReader reader = new BufferedReader(new InputStreamReader(is2,"UTF-8"),8);
				sb2 = new StringBuilder();

				String line = null;
				// The first line is appended outside the loop, so the result always ends with a
				// newline. An empty body is no text, so the result stays null and is retried.
				String first = reader.readLine();
				sb2.append(first + "\n");
				while ((line = reader.readLine()) != null) {
					sb2.append(line + "\n");
				}

				if (first != null)
					resulttt = sb2.toString();

			} catch (Exception e) {
				Log.e("log_tag", "Error converting result "+e.toString());
			} finally {
				// the stream and its connection are released when the read fails too
				try {
					is2.close();
				} catch (Exception e) {
				}
			}
			// Cancelling from inside doInBackground makes AsyncTask call onCancelled instead of
			// onPostExecute once this method returns, and onCancelled starts the retry.
			if(resulttt==null){
				tickerurl = link[0];
				cancel(true);
			}
			else
			{
				try {

					// Expects an array of objects that each have a "tickertext" string; for
					// example [{"tickertext":"A"},{"tickertext":"B"}] yields {"A","B"}. A body
					// that is not an array leaves the previous tickertext in place, while a
					// missing key stops the loop and leaves that slot and later ones null.
					jArray2 = new JSONArray(resulttt);
					tickertext = new String[jArray2.length()];

					//parsing once we know it is of required format
					for(int i=0;i<jArray2.length();i++){
						JSONObject json_data = jArray2.getJSONObject(i);

						tickertext[i] = json_data.getString("tickertext");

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
		protected void onProgressUpdate(SongList.UserRecord... progress) {


		}

		@Override
		protected void onPostExecute(JSONArray jArray) {
			// Only the first entry is shown; when it is null, the length check does not catch it
			// and null is passed to setText.
			if (tickertext != null && tickertext.length > 0) 
				ticker.setText(tickertext[0]);



		}

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before the fetch, so the ticker shows this text until
			// onPostExecute replaces it; after a failed fetch it stays until a retry succeeds.
			ticker.setText("Loading...");

		}
	}


	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager 
		= (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// Only an active network that is connected counts.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	// Starts a failed request again a few seconds later, unless its screen is closing by then.
	static void retryLater(final Activity screen, final AsyncTask<String, ?, ?> task, final String link) {
		// The Handler is bound to the looper of the calling thread; onCancelled runs on the main
		// thread, so the delayed run does too, 5000 ms later. The task passed in must be unused,
		// as an AsyncTask can be executed only once.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (!screen.isFinishing())
					task.execute(link);
			}
		}, 5000);
	}

	/**
	 * Saves the name and login flag so a service or screen that reads preferences sees the current
	 * state; onDestroy writes the same values again.
	 */
	public void onStop() {
		super.onStop();

		settings = getSharedPreferences(PREFS_NAME, 0);
		editor = settings.edit();
		editor.putString("USER_NAME", USER_NAME);
		editor.putInt("LOGGED_IN", loggedIn);
		editor.commit();
	}
	
	public void onDestroy() {
		super.onDestroy();

		settings = getSharedPreferences(PREFS_NAME, 0);
		editor = settings.edit();
		editor.putString("USER_NAME", USER_NAME);
		editor.putInt("LOGGED_IN", loggedIn);
		editor.commit();
	}
}
