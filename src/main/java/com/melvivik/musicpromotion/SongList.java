/*
 * Fetches a JSON array of songs from the server and lists them with an image, rating, views and
 * comment count; the intent's method extra chooses the request page and its form field. LoadList
 * posts on a background thread and hands each parsed song to the UI thread through progress
 * updates. When it finishes it sets a new adapter over the gathered list, and a fetch with no
 * reply text is cancelled and scheduled again through MainMenu. Tapping a row restarts MyService
 * with that song, shows the player footer and posts a play count. Login values are loaded from
 * preferences on creation and saved on stop and destroy.
 */
package com.melvivik.musicpromotion;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melvivik.musicvaultfree.R;
import com.mobclix.android.sdk.Mobclix;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;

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

// Lists songs: a search (method 55), a genre's songs (method 2) or all songs; a tap plays one.
public class SongList extends Activity {

	// footer that MyService shows and hides
	static LinearLayout ll;
	// the screen the playing notification reopens
	static String theclass;
	// the playing song's image for the notification
	static Bitmap bitmap;
	static Drawable drawable;

	/**
	 * These are the form fields sent with each request from this screen: the search or genre value
	 * set in onCreate, plus the id of each song tapped, appended one by one.
	 */
	ArrayList<NameValuePair> nameValuePairs;
	ArrayList<UserRecord> users;
	UserItemAdapter adapter;
	ListView listView;
	Dialog dialog;
	/**
	 * LoadList sets this to the link it used when a fetch gives no reply text, so onCancelled can
	 * schedule that same link again.
	 */
	String linkurl;
	/**
	 * This page counts plays and is posted by LoadView after a row tap.
	 */
	String playsphp;
	SharedPreferences settings;
	SharedPreferences.Editor editor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newsmain);

		settings = getSharedPreferences("MyPrefsFile", 0);
		MainMenu.loggedIn = settings.getInt("LOGGED_IN", 0);
		MainMenu.USER_NAME = settings.getString("USER_NAME", null);
		MainMenu.DOWNLOAD_COUNT = settings.getInt("DOWNLOAD_COUNT", 0);

		Mobclix.onCreate(this);

		listView = (ListView) findViewById(R.id.ListViewId);
		ll = (LinearLayout) findViewById(R.id.songfooter);
		// The footer mirrors MainMenu's footer visibility when that footer exists.
		if (MainMenu.ll2 != null)
			ll.setVisibility(MainMenu.ll2.getVisibility());

		Button playsong = (Button) findViewById(R.id.btnPlay);
		Button pause = (Button) findViewById(R.id.btnPause);
		pause.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (MainMenu.serviceRunning == 1)
					MyService.pauseSong();
			}
		});
		playsong.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (MainMenu.serviceRunning == 1)
					MyService.playSong();
			}
		});

		users = new ArrayList<UserRecord>();
		nameValuePairs = new ArrayList<NameValuePair>();
		playsphp = "http://tracksite.example/PHPFiles/plays.php";

		// the method extra picks the list: 55 a search, 2 a genre, anything else all songs
		String songsphp;
		int method = getIntent().getIntExtra("method", 0);
		if (method == 55) {
			songsphp = "http://tracksite.example/PHPFiles/search.php";
			nameValuePairs.add(new BasicNameValuePair("query", getIntent().getStringExtra("query")));
		} else if (method == 2) {
			songsphp = "http://tracksite.example/PHPFiles/genresongs.php";
			nameValuePairs.add(new BasicNameValuePair("genre", getIntent().getStringExtra("derived_genre")));
		} else {
			songsphp = "http://tracksite.example/PHPFiles/songlist.php";
		}

		// With no active connection no fetch starts, and the list stays empty until the screen is
		// created again.
		if (!isNetworkAvailable()) {
			Toast toast = Toast.makeText(getApplicationContext(), "This app requires an internet connection", Toast.LENGTH_LONG);
			toast.show();
		} else {
			new LoadList().execute(songsphp);
		}
	}

	// holds one song's values
	public class UserRecord {
		public String songidz;
		public String genrez;
		public String displaynamez;
		public String timestampz;
		public Float ratingz;
		public String songurlz;
		public String viewz;
		public String avatarz;
		public String commentcountz;

		public UserRecord(String songidz, String genrez, String displaynamez, String timestampz, Float ratingz,
				String songurlz, String viewz, String avatarz, String commentcountz) {
			this.songidz = songidz;
			this.genrez = genrez;
			this.displaynamez = displaynamez;
			this.timestampz = timestampz;
			this.ratingz = ratingz;
			this.songurlz = songurlz;
			this.viewz = viewz;
			this.avatarz = avatarz;
			this.commentcountz = commentcountz;
		}
	}

	// pulls the songs from the server
	private class LoadList extends AsyncTask<String, UserRecord, JSONArray> {
		/**
		 * These are fields rather than locals so the finally block can close is. result stays null
		 * when either the connection or the read fails.
		 */
		InputStream is = null;
		StringBuilder sb = null;
		String result = null;

		@Override
		protected JSONArray doInBackground(String... link) {
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(new URI(link[0]));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();
			} catch (Exception e) {
				Log.e("log_tag", "Error in http connection" + e.toString());
			}
			// convert response to string
			try {
				// If the connection failed, is is still null and building the reader throws. That
				// exception is caught below, so result stays null.
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
				sb = new StringBuilder();
				String line = null;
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
			// A null result means no reply text at all. Cancelling sends the task to onCancelled
			// instead of onPostExecute, and the link is saved first so the retry knows what to
			// fetch.
			if (result == null) {
				linkurl = link[0];
				cancel(true);
			} else {
				try {
					// Text that is not a JSON array, or an object missing a field, throws
					// JSONException. Rows already published are kept, and onPostExecute still
					// shows them.
					JSONArray jArray = new JSONArray(result);
					for (int i = 0; i < jArray.length(); i++) {
						JSONObject json_data = jArray.getJSONObject(i);
						// Each record goes through publishProgress, so users is only changed on
						// the UI thread, in onProgressUpdate.
						publishProgress(new UserRecord(json_data.getString("id"), json_data.getString("genre"),
								json_data.getString("displayname"), json_data.getString("format"),
								(float) json_data.getDouble("rating"), json_data.getString("song_url"),
								json_data.getString("views"), json_data.getString("image_url"),
								json_data.getString("comments")));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The return value is unused, because onPostExecute reads users.
			return null;
		}

		@Override
		protected void onProgressUpdate(UserRecord... progress) {
			users.add(progress[0]);
		}

		@Override
		protected void onPostExecute(JSONArray jArray) {
			// Each run makes a new adapter over the same users list, which now holds every record
			// published in this run.
			adapter = new UserItemAdapter(SongList.this, android.R.layout.simple_list_item_1, users);
			listView.setAdapter(adapter);
			if (dialog.isShowing())
				dialog.dismiss();
		}

		@Override
		protected void onPreExecute() {
			// ArrayAdapter.clear empties the users list it wraps, so a repeated load does not
			// duplicate rows. On the first load there is no adapter yet and users is already
			// empty.
			if (adapter != null)
				adapter.clear();
			// The dialog is indeterminate and is dismissed by either onPostExecute or onCancelled,
			// whichever ends the task.
			dialog = ProgressDialog.show(SongList.this, "", "Loading. Please wait...", true);
		}

		// retry with the link that failed, a little later while the screen is open
		@Override
		protected void onCancelled() {
			if (dialog.isShowing())
				dialog.dismiss();
			Toast toast = Toast.makeText(getApplicationContext(), "Loading failed, trying again", Toast.LENGTH_LONG);
			toast.show();
			// A new LoadList is passed because an AsyncTask instance can execute only once.
			MainMenu.retryLater(SongList.this, new LoadList(), linkurl);
		}
	}

	// counts the play of a song
	private class LoadView extends AsyncTask<String, UserRecord, JSONArray> {
		@Override
		protected JSONArray doInBackground(String... link) {
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(new URI(link[0]));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				httpclient.execute(httppost).getEntity().getContent().close();
			} catch (Exception e) {
				Log.e("log_tag", "Error in http connection" + e.toString());
			}
			return null;
		}
	}

	public class UserItemAdapter extends ArrayAdapter<UserRecord> {
		private Activity activity;
		ArrayList<UserRecord> users;
		public ImageManager imageManager;

		public UserItemAdapter(Activity a, int textViewResourceId, ArrayList<UserRecord> users) {
			super(a, textViewResourceId, users);
			this.users = users;
			this.activity = a;
			// Each adapter gets its own ImageManager, but the image cache is static and shared by
			// all of them.
			imageManager = new ImageManager(activity.getApplicationContext());
		}

		public class ViewHolder {
			public ImageView image;
			public ProgressBar progress;
			public TextView username;
			public TextView message;
			public TextView views;
			public RatingBar ratingbar;
			public TextView date;
			public TextView tvComment;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;
			if (v == null) {
				// A row is inflated once, and its child views are kept in a ViewHolder set as the
				// row's tag, so a recycled row skips the lookups.
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.listitem, null);
				holder = new ViewHolder();
				holder.username = (TextView) v.findViewById(R.id.username);
				holder.message = (TextView) v.findViewById(R.id.message);
				holder.image = (ImageView) v.findViewById(R.id.avatar);
				holder.progress = (ProgressBar) v.findViewById(R.id.progress_bar);
				holder.views = (TextView) v.findViewById(R.id.views);
				holder.ratingbar = (RatingBar) v.findViewById(R.id.ratingbar);
				holder.date = (TextView) v.findViewById(R.id.date);
				holder.tvComment = (TextView) v.findViewById(R.id.listComments);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			final UserRecord user = users.get(position);
			holder.username.setText(user.genrez);
			holder.message.setText(user.displaynamez);
			// Tagging the image view with this row's URL before the fetch lets ImageManager drop a
			// late image meant for the song that row showed before.
			holder.image.setTag(user.avatarz);
			imageManager.displayImage(user.avatarz, activity, holder.image, holder.progress);
			holder.views.setText("Views: " + user.viewz);
			holder.ratingbar.setRating(user.ratingz);
			holder.date.setText(user.timestampz);
			holder.tvComment.setText("Comments: " + user.commentcountz);

			// play the song
			v.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					theclass = "SongList";
					// this song's image, or none so that the notification shows the icon
					bitmap = ImageManager.cache.get(user.avatarz);
					Intent i = new Intent(SongList.this, MyService.class);
					i.putExtra("songURL", user.songurlz);
					i.putExtra("songNAME", user.displaynamez);
					// ll points at the footer of the SongList created most recently.
					ll.setVisibility(View.VISIBLE);
					MainMenu.radioFlag = 0;
					// When MainMenu marks the service as running, it is stopped before being
					// started again with the tapped song's URL and name.
					if (MainMenu.serviceRunning == 1)
						stopService(i);
					startService(i);
					// Each tap adds another id to the fields LoadView sends, which are the same
					// list LoadList uses.
					nameValuePairs.add(new BasicNameValuePair("id", user.songidz));
					if (!isNetworkAvailable()) {
						Toast toast = Toast.makeText(getApplicationContext(), "This app requires an internet connection", Toast.LENGTH_LONG);
						toast.show();
					} else {
						new LoadView().execute(playsphp);
					}
				}
			});
			return v;
		}
	}

	/**
	 * Returns true only when an active network exists and reports itself connected; a null active
	 * network counts as none.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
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

	/**
	 * The name and login state are written on stop and on destroy, so changes made while this
	 * screen was open reach the preferences that the next screen reads on creation.
	 */
	private void saveLogin() {
		editor = getSharedPreferences("MyPrefsFile", 0).edit();
		editor.putString("USER_NAME", MainMenu.USER_NAME);
		editor.putInt("LOGGED_IN", MainMenu.loggedIn);
		editor.commit();
	}
}
