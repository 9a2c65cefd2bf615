/*
 * Runs the sign-in screen: it posts the typed username and password as a form to a server script
 * on a background task and reads the JSON array reply. If the reply's first record has a counter
 * of 1, it marks the user logged in and opens the main menu. Login state lives in static fields of
 * MainMenu. It is copied from the MyPrefsFile preferences in onCreate and written back after a
 * login or logout and in onStop and onDestroy. A login whose reply can't be read is cancelled and
 * handed to MainMenu.retryLater with a fresh task. The screen also carries the shared menu actions
 * (home, search, share, an account popup with logout and contact) and play and pause for the music
 * service.
 */
package com.melvivik.musicpromotion;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ParseException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvivik.musicvaultfree.R;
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
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity{

	SharedPreferences settings;
	RelativeLayout mainLayout;
	TextView tvAdSpace;
	EditText username,password;
	String loginphp;
	ArrayList<NameValuePair> nameValuePairs;
	/**
	 * loginurl is set only when a login reply could not be read, and onCancelled hands it to the
	 * retry.
	 */
	String userstring,userpass,loginurl;
	/**
	 * Filled by the login task with one entry per JSON record in the reply, but only index 0
	 * decides whether the login succeeds.
	 */
	int[] loginresult;
	String[] theuser;

	/**
	 * Holds whichever dialog was created last, the search dialog or the login progress dialog, and
	 * the login task dismisses what it refers to.
	 */
	Dialog dialog;
	EditText edit;
	DemoPopupWindow dw;
	static LinearLayout loginLayout;
	SharedPreferences.Editor editor;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.login);

		//for storing info of username and if logged in (USED ACROSS ALL SCREENS)
		settings = getSharedPreferences("MyPrefsFile", 0);
		// Missing keys fall back to 0 and null, so a first run starts logged out with no user name
		// and a download count of 0.
		MainMenu.loggedIn = settings.getInt("LOGGED_IN", 0);
		MainMenu.USER_NAME = settings.getString("USER_NAME", null);
		MainMenu.DOWNLOAD_COUNT = settings.getInt("DOWNLOAD_COUNT", 0);
		Mobclix.onCreate(this); 

		loginLayout = (LinearLayout) findViewById(R.id.loginfooter);
		// The footer copies the visibility of MainMenu.ll2 only when that view exists, otherwise
		// it keeps its layout default.
		if (MainMenu.ll2!=null)
		{
			int vis = MainMenu.ll2.getVisibility();
			loginLayout.setVisibility(vis);
		}

		Button playsong = (Button)findViewById(R.id.btnPlay);
		Button pause = (Button)findViewById(R.id.btnPause);

		//login and register button
		Button login = (Button)findViewById(R.id.btnLogin);
		Button register = (Button)findViewById(R.id.btnRegister);
		
		//declare username and password variables
		username = (EditText)findViewById(R.id.username);
		password = (EditText)findViewById(R.id.password);

		//set up string of php file, declare name value pair ArrayList
		loginphp = "https://songhost.example/PHPFiles/loginn.php";
		nameValuePairs = new ArrayList<NameValuePair>();
		
		//perform actions when the login button is clicked
		login.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				//get the user input from the edittext username and userpass
				userstring = username.getText().toString();
				userpass = password.getText().toString();

				//add the varibles to the arraylist, in place of an earlier attempt's
				nameValuePairs.clear();
				nameValuePairs.add(new BasicNameValuePair("username", userstring));
				nameValuePairs.add(new BasicNameValuePair("userpass", userpass));

				//check for network connection
				if (!isNetworkAvailable()){
					Toast toast = Toast.makeText(getApplicationContext(),
							"This app requires an internet connection", Toast.LENGTH_LONG);
					toast.show();
				}
				else{
					// The task does not copy the credentials here; it posts whatever
					// nameValuePairs holds when its background step runs.
					new LoginProcess().execute(new String[] { loginphp});	    			
				}
			}
		});
		//when register button is clicked take to register screen
		register.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
				intent.putExtra("method", 22);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);			

			}
		});

		//pause and play buttons
		pause.setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						// The button does nothing unless serviceRunning is exactly 1.
						if (MainMenu.serviceRunning==1)
							MyService.pauseSong();
					}	
				}); 	 

		playsong.setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						if (MainMenu.serviceRunning==1)
							MyService.playSong();
					}
				});    	    	

	}
	//for when home menu option is clicked
	public void onClickHome( View v ) {
		Intent intent = new Intent(this,MainMenu.class);
		// NO_HISTORY on the main menu plus finish() here keeps neither screen on the back stack.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);
		finish();

	}
	//handles click for the search menu button
	public void onClickSearch( View v ) {
		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.search_dialog);
		dialog.setTitle("Search");
		dialog.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		edit = (EditText)dialog.findViewById(R.id.entry);
		Button go = (Button)dialog.findViewById(R.id.button111);
		dialog.show();

		go.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				InputMethodManager imm = (InputMethodManager)getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
				dialog.dismiss();
				String query = edit.getText().toString();
				// The query is uppercased before it reaches SongList, so typing "rock" sends
				// "ROCK".
				query = query.toUpperCase();
				Intent searchIntent = new Intent(LoginActivity.this,SongList.class);
				searchIntent.putExtra("query", query);
				searchIntent.putExtra("method", 55);
				searchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(searchIntent);
			}
		});	
	}
	//handles click for ACCOUNT MENU BUTTON
	public void onClickGenre( View v ) {
		dw = new DemoPopupWindow(v);
		dw.showLikePopDownMenu();
	}
	//handles click for the share menu button
	public void onClickShare( View v ){
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, "Music Vault on Android");
		intent.putExtra(Intent.EXTRA_TEXT, "This Android app allows you to submit your own music to it for user feedback: http://market.android.com/details?id=com.melvivik.musicvaultfree");
		Intent chooser = Intent.createChooser(intent, "Share this app");
		startActivity(chooser);
	}
	//create and display custom popup window when accounts menu button is clicked
	private class DemoPopupWindow extends BetterPopupWindow implements OnClickListener {

		public DemoPopupWindow(View anchor) {
			super(anchor);
		}

		@Override
		protected void onCreate() {
			// inflate layout
			LayoutInflater inflater =
				(LayoutInflater) this.anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewGroup root = (ViewGroup) inflater.inflate(R.layout.home_dropdown, null);

			Button logout = (Button)root.findViewById(R.id.homeone);
			logout.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					dw.dismiss();
					// Logout clears the statics and the preferences together, so a later onCreate
					// also reads a logged-out state.
					if (MainMenu.loggedIn==1){
						MainMenu.USER_NAME = null;
						MainMenu.loggedIn = 0;
						editor = settings.edit();
						editor.putString("USER_NAME", null).putInt("LOGGED_IN", 0).commit();
						Toast toast = Toast.makeText(getApplicationContext(),
								"You are now logged out", Toast.LENGTH_LONG);
						toast.show();
					} else {
						Toast toast = Toast.makeText(getApplicationContext(),
								"You were not logged in", Toast.LENGTH_LONG);
						toast.show();

					}
				}
			});
			Button contact = (Button)root.findViewById(R.id.homecontact);
			contact.setOnClickListener(new OnClickListener() {								
				public void onClick(View v) {
					dw.dismiss();
					final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "contact@songhost.example" });
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "App Inquiry");
					emailIntent.setType("plain/text");
					startActivity(Intent.createChooser(emailIntent, "Send email with:"));
				}
			});	     		     	             	        

			this.setContentView(root);

		}

		public void onClick(View v) {}
	}	

	@Override
	public void onStop() {
		// Only USER_NAME and LOGGED_IN are written back here; DOWNLOAD_COUNT is read in onCreate
		// but not saved.
		super.onStop();  // Always call the superclass method first

		// persist the login state so other screens can read it
		settings = getSharedPreferences("MyPrefsFile", 0);
		editor = settings.edit();
		editor.putString("USER_NAME", MainMenu.USER_NAME);
		editor.putInt("LOGGED_IN", MainMenu.loggedIn);
		editor.commit();
	}
	public void onDestroy() {
		super.onDestroy();  // Always call the superclass method first

		// persist the login state so other screens can read it
		settings = getSharedPreferences("MyPrefsFile", 0);
		editor = settings.edit();
		editor.putString("USER_NAME", MainMenu.USER_NAME);
		editor.putInt("LOGGED_IN", MainMenu.loggedIn);
		editor.commit();
	}
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager 
		= (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// Returns true only when there is an active network that reports itself connected; with no
		// active network the info is null and the result is false.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	//performs the check for login credentials during the login
	private class LoginProcess extends AsyncTask<String, SongList.UserRecord, JSONArray> {
		/**
		 * These fields belong to one task instance, so the fresh task passed to retryLater starts
		 * with is, sb and result empty.
		 */
		JSONArray jArray;	
		InputStream is = null;
		StringBuilder sb=null;
		String result = null;

		//retry the login a little later when no response could be read
		protected void onCancelled(){
			if (dialog.isShowing())
				dialog.dismiss();
			MainMenu.retryLater(LoginActivity.this, new LoginProcess(), loginurl);
		}

		/**
		 * Always returns null; the parsed outcome travels through the activity's loginresult and
		 * theuser fields, which onPostExecute reads.
		 */
		protected JSONArray doInBackground(String... link) {

			URI uri = null;
			try {
				uri = new URI(link[0]);
			} catch (URISyntaxException e2) {
				e2.printStackTrace();
			}
			//http post
			try{
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(uri);
				// The body is the URL-encoded form of the pairs, for example
				// username=x&userpass=y.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();
			}
			catch(Exception e){
				Log.e("log_tag", "Error in http connection"+e.toString());
			}
			//convert response to string
			try{
				// If the post failed, is is still null, so building the reader throws, the catch
				// logs it and result stays null.
				BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"),8);
				sb = new StringBuilder();
				sb.append(reader.readLine() + "\n");

				String line="0";
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				result=sb.toString();				
			}
			catch(Exception e){
				Log.e("log_tag", "Error converting result "+e.toString());
			}
			finally{
				//the stream and its connection are released when the read fails too
				try{
					// Closing a null stream throws here, and the empty catch swallows that.
					is.close();
				}catch(Exception e){
				}
			}
			if (result==null){
				loginurl = link[0];
				// After cancel(true), AsyncTask calls onCancelled on the UI thread instead of
				// onPostExecute, so the progress dialog is dismissed there and the retry is
				// scheduled.
				cancel(true);
			}
			else {
				//a reply that can't be parsed leaves no earlier attempt's result behind
				loginresult = null;
				//parsing data
				try{
					// For a reply [{"counter":1,"username":"x"}], loginresult becomes {1} and
					// theuser becomes {"x"}, which onPostExecute treats as a success.
					jArray = new JSONArray(result);
					loginresult = new int[jArray.length()];
					theuser = new String[jArray.length()];
					for (int i=0;i<jArray.length();i++){	    	    		

						JSONObject json_data = jArray.getJSONObject(i);

						// If a record lacks either key, getInt or getString throws partway, the
						// loop stops, and entries not yet set stay 0 or null.
						loginresult[i]=json_data.getInt("counter");
						theuser[i]=json_data.getString("username");

					}
				}catch(JSONException e1){
					e1.printStackTrace();
				}catch (ParseException e1){
					e1.printStackTrace();
				}	              	        
			}

			return null;
		}
		protected void onProgressUpdate(SongList.UserRecord... progress){
		}  
		/**
		 * The parameter is always null, since doInBackground returns null.
		 */
		protected void onPostExecute(JSONArray jArray){
			if (dialog.isShowing())
				dialog.dismiss();
			// Success needs a non-empty result whose first counter is 1; a reply of [] or
			// unparseable text leaves this false.
			if (loginresult != null && loginresult.length > 0 && loginresult[0]==1){
				MainMenu.loggedIn = 1;
				MainMenu.USER_NAME = theuser[0];
				// saved now, before the main screen that opens reads it
				editor = settings.edit();
				editor.putString("USER_NAME", MainMenu.USER_NAME).putInt("LOGGED_IN", 1).commit();

				Toast toast = Toast.makeText(getApplicationContext(),
						"Login successful! Welcome "+MainMenu.USER_NAME, Toast.LENGTH_LONG);       	    	
				toast.show();
				Intent intent = new Intent(LoginActivity.this, MainMenu.class);
				// NO_HISTORY keeps the main menu opened after login out of the back stack.
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intent);	
			}
			else {
				// Only LOGGED_IN is reset; the stored USER_NAME is left as it was.
				MainMenu.loggedIn = 0;
				editor = settings.edit();
				editor.putInt("LOGGED_IN", 0).commit();
				Toast toast = Toast.makeText(getApplicationContext(),
						"Login failed! Try again.", Toast.LENGTH_LONG);       	    	
				toast.show();	    			
			}
		}
		protected void onPreExecute(){
			// Assigning the progress dialog to dialog lets both onPostExecute and onCancelled
			// dismiss it, and the final true makes it an indeterminate spinner.
			dialog = ProgressDialog.show(LoginActivity.this, "", 
					"Checking login credentials...", true);
		}   
	}
}
