/*
 * Shows a registration form, checks its email, username and password fields on the device, and
 * posts them as a URL-encoded form through the RegisterProcess background task. The task reads the
 * whole reply as text, parses it as a JSON array and stores each element's "usercount" in
 * regresult, which onPostExecute then reads on the UI thread to choose a failure, success or
 * name-taken message. If no reply text can be read, the task cancels itself and onCancelled hands
 * a new task to MainMenu.retryLater. The rest of the screen has the app's shared parts: footer
 * play and pause, a search dialog, a drop-down menu with logout and contact, and login state saved
 * to preferences on stop and destroy.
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
import android.text.TextUtils;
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

public class RegisterActivity extends Activity{
	
	/**
	 * Filled by doInBackground on the worker thread and read by onPostExecute; null or empty means
	 * the reply could not be used, and element 0 holds the server's usercount for the submitted
	 * name.
	 */
	int[] regresult;	
	EditText edit;
	/**
	 * Holds both the search dialog and the registration progress dialog, so whichever was opened
	 * last is the one onPostExecute and onCancelled dismiss.
	 */
	Dialog dialog;
	DemoPopupWindow dw;
	RelativeLayout mainLayout;
    EditText regEmail;
	EditText regUser;
	EditText regPassword;
	static LinearLayout registerLayout;
	/**
	 * Form fields for the POST, rebuilt on each Register tap and read by RegisterProcess on its
	 * worker thread.
	 */
	ArrayList<NameValuePair> nameValuePairs;
	String registerphp;
	/**
	 * Set by doInBackground only when no reply text could be read, so onCancelled can retry the
	 * same address.
	 */
	String registerurl;
	SharedPreferences settings;
	SharedPreferences.Editor editor;
	String userString;
	String passwordString;
	String emailString;
	TextView tvAdSpace;
	
	@Override
	    public void onConfigurationChanged(Configuration newConfig) {
	      super.onConfigurationChanged(newConfig);
	    }
	
	public void onCreate(Bundle savedInstanceState) {
	     super.onCreate(savedInstanceState);  
	     setContentView(R.layout.register);
	     
	     //Restore preferences
	     settings = getSharedPreferences("MyPrefsFile", 0);
	     // Login state lives in static MainMenu fields; reloading them here keeps this screen in
	     // step with what other screens last saved to the same preference file.
	     MainMenu.loggedIn = settings.getInt("LOGGED_IN", 0);
	     MainMenu.USER_NAME = settings.getString("USER_NAME", null);
	     MainMenu.DOWNLOAD_COUNT = settings.getInt("DOWNLOAD_COUNT", 0);
	     
	     Mobclix.onCreate(this);
	     
		registerLayout = (LinearLayout)findViewById(R.id.registerfooter);
		// The footer copies the visibility of MainMenu.ll2 when that view exists; otherwise it
		// keeps the layout's own visibility.
		if(MainMenu.ll2 != null){
			int vis = MainMenu.ll2.getVisibility();
			registerLayout.setVisibility(vis);
		}
	     
		Button playsong = (Button)findViewById(R.id.btnPlay);
		final Button pause = (Button)findViewById(R.id.btnPause);
		Button register = (Button)findViewById(R.id.btnRegister);
		regEmail = (EditText)findViewById(R.id.regEmail);
		regUser = (EditText)findViewById(R.id.regUser);
		regPassword  = (EditText)findViewById(R.id.regPassword);
		
		registerphp = "https://songhub.example/PHPFiles/register.php";
		nameValuePairs = new ArrayList<NameValuePair>();
		
		register.setOnClickListener(new View.OnClickListener() {
		     public void onClick(View v) {
		    	 // Fields are read fresh on each tap and checked in the order email, username,
		    	 // password, so only the first failing field gets an error marker.
		    	 userString = regUser.getText().toString();
		    	 passwordString = regPassword.getText().toString();
		    	 emailString = regEmail.getText().toString();
		    	 
		    	//check that the email is not empty
		    	 if(TextUtils.isEmpty(emailString)){
		    		 regEmail.setError("Must be a valid email");
		    		 return;
		    	 }
		    	//check if username string is empty
		    	 if(TextUtils.isEmpty(userString)){
		    		 regUser.setError("Username cannot be empty");
		    		 return;
		    	 }
		    	//check if password length is below 5 characters
		    	 if(TextUtils.isEmpty(passwordString) || passwordString.length() < 5){
		    		 regPassword.setError("You must have at least 5 characters in your password");
		    		 return;
		    	 }
		    	 //in place of an earlier attempt's values
		    	 nameValuePairs.clear();
		    	 nameValuePairs.add(new BasicNameValuePair("username", userString));
		    	 nameValuePairs.add(new BasicNameValuePair("userpass", passwordString));
		    	 nameValuePairs.add(new BasicNameValuePair("email", emailString));
		    	 
		    	//check for network connection
		    	if (!isNetworkAvailable())
		        {
		 			// With no connected network the request is never started and the user only
		 			// sees this toast; otherwise RegisterProcess posts the pairs built above to
		 			// registerphp.
		 			Toast toast = Toast.makeText(getApplicationContext(), "This app requires an internet connection", Toast.LENGTH_LONG);
		 			toast.show();
		        } else {
		        	//call the user background task to check for users then register
		        	new RegisterProcess().execute(registerphp);
		        }
		     }
		   });
		
		pause.setOnClickListener(new View.OnClickListener() {
		     public void onClick(View v) {
		    	 
		    	 // Taps reach MyService only when MainMenu marks the service as running with 1;
		    	 // otherwise they are ignored.
		    	 if(MainMenu.serviceRunning == 1)
		    	 {
		    		 MyService.pauseSong();
		    		 
		    	 }
		     }
		   });
		
		
		 playsong.setOnClickListener(new View.OnClickListener() {
		     public void onClick(View v) {
		    	 if(MainMenu.serviceRunning == 1)
		    	 {
		    		 MyService.playSong();
		    	 }
		     }
		   });
	}

	public void onClickHome(View v) {
		Intent intent = new Intent(this, MainMenu.class);
		// NO_HISTORY keeps the menu out of the back stack, and finish removes this screen as well.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);
		finish();
	}
	
	public void onClickSearch(View v) {
		dialog = new Dialog(this);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.search_dialog);
		dialog.setTitle("Search");

		dialog.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
						 
	    edit = (EditText)dialog.findViewById(R.id.entry);
		Button go = (Button) dialog.findViewById(R.id.button111);
			
		dialog.show();
			
			
		go.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
						
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
					dialog.dismiss();
					String query = edit.getText().toString();
					// The upper-cased query goes to SongList with method code 55, and CLEAR_TOP
					// brings an existing SongList in the stack forward instead of stacking a new
					// one on top.
					query =  query.toUpperCase();
					
					Intent searchIntent = new Intent(RegisterActivity.this, SongList.class);
					searchIntent.putExtra("query", query);
					searchIntent.putExtra("method", 55);
					searchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(searchIntent);
					}	
				});
	}
	
	public void onClickGenre(View v) {
	dw = new DemoPopupWindow(v);
	dw.showLikePopDownMenu();
	}
	
	//Share a link to this app
		public void onClickShare(View v)
		{
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");

			// Add data to the intent, the receiving app will decide
			// what to do with it.
			intent.putExtra(Intent.EXTRA_SUBJECT, "Music Vault on Android");
			intent.putExtra(Intent.EXTRA_TEXT, "This Android app allows you to submit your own music to it for user feedback: http://market.android.com/details?id=com.melvivik.musicvaultfree");

			startActivity(Intent.createChooser(intent, "Share this app"));
		}
		
		@Override
		public void onStop(){
			 // Writes the static login fields back so the next screen's onCreate restores them;
			 // onDestroy repeats the same writes. DOWNLOAD_COUNT is read in onCreate but not
			 // written here.
			 super.onStop();
		    
			 
		   // We need an Editor object to make preference changes.
		   // All objects are from android.context.Context
		   settings = getSharedPreferences("MyPrefsFile", 0);
		   editor = settings.edit();
		   
		   editor.putString("USER_NAME", MainMenu.USER_NAME);
		   editor.putInt("LOGGED_IN", MainMenu.loggedIn);
		   
		   // Commit the edits!
		   editor.commit();
		 }
		
		@Override
		public void onDestroy(){
			 super.onDestroy();
		    
			 
		   // We need an Editor object to make preference changes.
		   // All objects are from android.context.Context
		   settings = getSharedPreferences("MyPrefsFile", 0);
		   editor = settings.edit();
		   
		   editor.putString("USER_NAME", MainMenu.USER_NAME);
		   editor.putInt("LOGGED_IN", MainMenu.loggedIn);
		   
		   // Commit the edits!
		   editor.commit();
		 }
		
		private boolean isNetworkAvailable() {
	        ConnectivityManager connectivityManager 
	              = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	        // True only when an active network exists and reports itself connected; a null
	        // NetworkInfo means there is no active network.
	        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	    }
		
		 /**
		  * Drop-down menu anchored to the tapped view; its onCreate inflates home_dropdown and
		  * wires the logout and contact buttons, while its own onClick does nothing.
		  */
		 private class DemoPopupWindow extends BetterPopupWindow implements View.OnClickListener {
			 
		        public DemoPopupWindow(View anchor) {
		            super(anchor);
		        }

				@Override
				protected void onCreate() {
			        // inflate layout
					LayoutInflater inflater =
			                (LayoutInflater) anchor.getContext()
			                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.home_dropdown, null);
			        
			        
			        Button logout = (Button) root.findViewById(R.id.homeone);
			        logout.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								dw.dismiss();
								// Logout clears the static fields and the stored preferences
								// together, so a later onStop writes the same logged-out values.
								if(MainMenu.loggedIn ==1)
								{
									MainMenu.USER_NAME = null;
									MainMenu.loggedIn = 0;
									editor = settings.edit();
									editor.putString("USER_NAME", null).putInt("LOGGED_IN", 0).commit();
									
									Toast toast = Toast.makeText(getApplicationContext(), "You are now logged out", Toast.LENGTH_LONG);
									toast.show();
								} else {
									Toast toast = Toast.makeText(getApplicationContext(), "You were not logged in", Toast.LENGTH_LONG);
									toast.show();
								}
							}
						});
			        
			        Button contact = (Button) root.findViewById(R.id.homecontact);
			        contact.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								dw.dismiss();
								Intent emailIntent = new Intent(Intent.ACTION_SEND);
								emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"contact@songhub.example"});
								emailIntent.putExtra(Intent.EXTRA_SUBJECT, "App Inquiry");
								emailIntent.setType("plain/text");
								startActivity(Intent.createChooser(emailIntent, "Send email with:"));
							}
						});
			        
		            setContentView(root);
		      
		        }

				@Override
				public void onClick(View v) {
					
				}
		    }
		 
		 // AsyncTask <type of the array elements, type of the progress units, type of the result>	
	 	private class RegisterProcess extends AsyncTask<String, SongList.UserRecord, JSONArray> {
	 		/**
	 		 * State for one run of the task; a new RegisterProcess is created for each attempt,
	 		 * retries included.
	 		 */
	 		InputStream is = null;
	 		StringBuilder sb=null;
	 	    String result = null;
	 	    JSONArray jArray;
	 	    JSONObject json_data = null;
	 	    
	 	    // retry the request a little later when no result could be read
	 	    @Override
	 	    protected void onCancelled() {
	 	        // Closes the progress dialog from onPreExecute before scheduling another try with
	 	        // the URL that doInBackground stored.
	 	        if(dialog.isShowing()){
	 	        	dialog.dismiss();
	 	        }
	 	        MainMenu.retryLater(RegisterActivity.this, new RegisterProcess(), registerurl);
	 	    }
	     
	         /**
	          * Runs on a worker thread: posts nameValuePairs, reads the body line by line into
	          * result, then parses it. It always returns null; its real output is the regresult
	          * field.
	          */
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
	             // A failure while connecting is only logged and leaves is null, so the read below
	             // fails too and result stays null.
	             httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	             HttpResponse response = httpclient.execute(httppost);
	             HttpEntity entity = response.getEntity();
	             is = entity.getContent();
	         }catch(Exception e){
	                 Log.e("log_tag", "Error in http connection"+e.toString());
	         }
	         try{
	                 BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"),8);
	                 sb = new StringBuilder();
	                 // The first readLine is appended even when it returns null, so an empty body
	                 // becomes the text "null\n", which then fails JSON parsing and leaves
	                 // regresult null.
	                 sb.append(reader.readLine() + "\n");

	                 String line="0";
	                 while ((line = reader.readLine()) != null)
	                 sb.append(line + "\n");
	                 result=sb.toString();
	         }catch(Exception e){
	                 Log.e("log_tag", "Error converting result "+e.toString());
	         }finally{
	                 //the stream and its connection are released when the read fails too
	                 try{
	                	 is.close();
	                 }catch(Exception e){
	                 }
	         }
	         
	       //if result is null the connection could not be established
	         if(result == null)
	         {
	        	 // No text at all is treated as a connection failure: the URL is kept for
	        	 // onCancelled, and cancel(true) makes AsyncTask call onCancelled instead of
	        	 // onPostExecute.
	        	 registerurl = link[0];
	        	 this.cancel(true);
	         } else {
	         //a reply that can't be parsed leaves no earlier attempt's result behind
	         regresult = null;
	 
	         try{
	                 // The reply is read as a JSON array of objects with an integer usercount; for
	                 // example, [{"usercount":0}] gives regresult {0}, and a reply that is not a
	                 // JSON array leaves regresult null.
	                 jArray = new JSONArray(result);
	                 json_data = null;
	                 
	                 regresult = new int[jArray.length()];
	                 
	                 for(int i=0;i<jArray.length();i++){
	                         json_data = jArray.getJSONObject(i);
	                         
	                         regresult[i] = json_data.getInt("usercount");
	                 }
	         }
	         catch (JSONException e1) {
	        	 e1.printStackTrace();
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
	         }
			return null;
	        }
	             
	        protected void onProgressUpdate(SongList.UserRecord... progress) {
	          
	        }
	             
	        protected void onPostExecute(JSONArray jArray) {
	        	// Runs on the UI thread after a reply was read. A null or empty regresult is a
	        	// failure, usercount 0 is treated as success and opens LoginActivity without
	        	// keeping it in history, and any other count means the name is taken.
	        	if(dialog.isShowing()){
	        		dialog.dismiss();
	        	}
	                 
	        	if(regresult == null || regresult.length == 0)
	        	{
	        		Toast toast = Toast.makeText(getApplicationContext(), "Registration failed, try again.", Toast.LENGTH_LONG);
					toast.show();
	        	} else if(regresult[0] == 0)
	        	{
	        		Toast toast = Toast.makeText(getApplicationContext(), "Your account has been created, you can login now.", Toast.LENGTH_LONG);
					toast.show();
					
					Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					startActivity(intent);

	        	} else {
	        		Toast toast = Toast.makeText(getApplicationContext(), "Username is already taken, try another one.", Toast.LENGTH_LONG);
					toast.show();
	        	}
	        	
			}
	             
	        protected void onPreExecute() {
	        	// Indeterminate progress dialog kept in the shared dialog field, which is the
	        	// field that onPostExecute and onCancelled close.
	        	dialog = ProgressDialog.show(RegisterActivity.this, "", "Checking username...", true);
	        }
	    }
}
