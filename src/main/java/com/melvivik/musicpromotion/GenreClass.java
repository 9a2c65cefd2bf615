/*
 * Lists music genres with their song counts, fetched as JSON from a server, and opens SongList for
 * the genre the user taps. onCreate restores login and download state from "MyPrefsFile" into
 * MainMenu's static fields, then starts LoadList. LoadList is an AsyncTask that posts to the genre
 * URL, parses the reply and feeds each row through publishProgress into the shared users list.
 * onPostExecute binds that list to the ListView through UserItemAdapter. A failed or unreadable
 * reply cancels the task, which asks MainMenu to retry with a fresh task.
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
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenreClass extends Activity{
	
	
	/**
	 * The URL of the load that failed, set just before cancel(true) so onCancelled can hand it to
	 * the retry.
	 */
	String linkurl;
	/**
	 * Built anew in each onPostExecute; it is null until the first load finishes, which the clear
	 * and notify calls check for.
	 */
	ArrayAdapter adapterz;
	/**
	 * The form body of the POST; nothing is ever added, so the request carries no parameters.
	 */
	ArrayList<NameValuePair> nameValuePairs;
	/**
	 * The backing list shared by every load and by the adapter, so clearing the adapter empties
	 * this list too.
	 */
	ArrayList<UserRecord> users;
	ListView lv;
	/**
	 * Holds either the search dialog or LoadList's progress dialog, whichever was set last;
	 * LoadList dismisses whatever it holds when it ends.
	 */
	Dialog dialog; 
	String genrephp;
	static LinearLayout ll3;
	Button refresh;
	SharedPreferences settings;
	SharedPreferences.Editor editor;
	  
	EditText edit;
    DemoPopupWindow dw; 
    RelativeLayout mainLayout;
    TextView tvAdSpace;
    
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	  super.onConfigurationChanged(newConfig);
	}

    @Override
    public void onCreate(final Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
         setContentView(R.layout.genremain);
         
         settings = this.getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
         // Restores login state and the download count before anything reads them; absent keys
         // give logged out, no user name and 0.
         MainMenu.loggedIn = settings.getInt("LOGGED_IN", 0);
         MainMenu.USER_NAME=settings.getString("USER_NAME", null);
         MainMenu.DOWNLOAD_COUNT = settings.getInt("DOWNLOAD_COUNT", 0);
         
        Mobclix.onCreate(this);
        
        lv = (ListView) findViewById(R.id.ListViewId);
        ll3 = (LinearLayout) findViewById(R.id.genrefooter);
        
        // The footer copies the main menu footer's visibility when that view exists, and keeps its
        // layout default otherwise.
        if(MainMenu.ll2 != null){
    		int vis = MainMenu.ll2.getVisibility();
    		ll3.setVisibility(vis);
    	}
        nameValuePairs = new ArrayList<NameValuePair>();
        users = new ArrayList<UserRecord>();
        

        final Button playsong = (Button) findViewById(R.id.btnPlay);
        final Button pause = (Button) findViewById(R.id.btnPause);
        
        genrephp = "http://tunes.example/PHPFiles/genrephp.php";
        
        
		  // Without a connection the list stays empty until the user picks refresh from the menu.
		  if(!isNetworkAvailable()){ 
				Toast toast = Toast.makeText(getApplicationContext(), "This app requires an internet connection", Toast.LENGTH_LONG);
				toast.show();
			}else{
        new LoadList().execute(genrephp);
			}
 
        pause.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                
                // Pausing is forwarded only while MainMenu reports the music service running (1);
                // otherwise the tap does nothing.
                if(MainMenu.serviceRunning == 1){
                MyService.pauseSong();    
                }
            }   
        });
        
        playsong.setOnClickListener(new OnClickListener(){
            public void onClick(View v){
                // Resume playback only if the music service is running
                if(MainMenu.serviceRunning == 1){
                MyService.playSong();
                }
            }   
        });

    }
    
    /** Called when the user clicks the Share button */
    public void onClickShare(View view) {
	   	 Intent sendIntent = new Intent();
	   	    sendIntent.setAction(Intent.ACTION_SEND);
	   	    sendIntent.setType("text/plain");
	   		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Music Vault on Android");
			sendIntent.putExtra(Intent.EXTRA_TEXT, "This Android app allows you to submit your own music to it for user feedback: http://market.android.com/details?id=com.melvivik.musicvaultfree");
			
			Intent chooserIntent = Intent.createChooser(sendIntent, "Share this app");
			this.startActivity(chooserIntent);
    }
    
    // Shows the drop-down menu below the clicked view.
        public void onClickGenre(View view) { 
        		dw = new DemoPopupWindow(view);
        		dw.showLikePopDownMenu();
              }
    
    /** Called when the user clicks the Search button */
    public void onClickSearch(View view) {
    		
		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); //This must go first!
		dialog.setContentView(R.layout.search_dialog);
		//set custom dialog components
		dialog.setTitle("Search");
		
		//set layout manually
		dialog.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		
		edit = (EditText) dialog.findViewById(R.id.entry);

		//get buttons using its id
		Button go = (Button)dialog.findViewById(R.id.button111);
		 
		//show the search dialog
		dialog.show();
		go.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    		imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
	    		
	    		dialog.dismiss();

            	// Upper-casing turns "jazz" into "JAZZ" before SongList receives it with method
            	// code 55.
            	String query = edit.getText().toString();
            	query = query.toUpperCase();
            	Intent msgIntent = new Intent(GenreClass.this, SongList.class);
            	msgIntent.putExtra("query", query);
            	msgIntent.putExtra("method", 55);
            	msgIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	startActivity(msgIntent);
            }
        });
	} 
    
    /** Called when the user clicks the Home button */
    public void onClickHome(View view) {
	   	 Intent intent = new Intent(this, MainMenu.class);
	   	 intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		 startActivity(intent);
		 finish();
    }
    
    /**
     * One list row: the genre name and its count, both kept as the strings the server sent.
     */
    public class UserRecord
	{
	    public String genrez;
	    public String genrecountz; 
	
	    public UserRecord(String genrez, String genrecountz)  
	    { 
	        this.genrez = genrez;  
	        this.genrecountz = genrecountz;
	    }
	}
    
    /**
     * Each instance runs one fetch, since an AsyncTask can execute only once. Progress values are
     * rows, and the result passed on is always null, so onPostExecute builds from users instead.
     */
    private class LoadList extends AsyncTask<String, UserRecord, JSONArray>{

		JSONArray jArray; 
		UserRecord user5;
		InputStream is = null;
		StringBuilder sb = null;
		String result = null;
		String[] genre = null;
		String[] genrecount = null;
		
		@Override
		protected void onCancelled() {
			if(dialog.isShowing()){
				dialog.dismiss();
			}
			// try again a little later, while the screen is open
			MainMenu.retryLater(GenreClass.this, new LoadList(), linkurl);
		  	  
		  	Toast toast = Toast.makeText(getApplicationContext(), "Loading failed, trying again", Toast.LENGTH_LONG);
            toast.show();
            
            if(adapterz != null){
            	adapterz.clear();
            }else{
            	// rows of a reply that failed partway are dropped before the retry
            	users.clear();
            }
		}
    	
		/**
		 * Works in three stages, each catching its own errors: POST to params[0], read the whole
		 * body into result, then parse. If the connection fails, is stays null, so the read throws
		 * and is caught. result then stays null, which sends the task to cancel and retry.
		 */
		protected JSONArray doInBackground(String... params) {
			
			//Executes a new HTTP Post to the given link
			  URI uri = null;
			  try {
				  uri = new URI(params[0]);
			  } catch (URISyntaxException e1) {
				  e1.printStackTrace();
			  }
			  try{
			      HttpClient httpclient = new DefaultHttpClient();
			      HttpPost httppost = new HttpPost(uri);
			      httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			      HttpResponse response = httpclient.execute(httppost);
			      HttpEntity entity = response.getEntity();
			      is = entity.getContent();
			  }catch(Exception e){
			      Log.e("log_tag", "Error in http connection: "+e.toString());
			      }
			  
			//Converts the returned Response from PHP into a string output
			  try{
			      BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"),8);
			      sb = new StringBuilder();
			      // The first line is read on its own. An empty body makes readLine return null,
			      // giving the text "null\n", which the JSON parse rejects, so this also leads to
			      // a retry.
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
			
			//Now we parse through the returned JSON from the PHP file
			  if(result == null){
		    		  // No text at all: remember the URL and cancel so that onCancelled retries
		    		  // it.
		    		  linkurl = params[0];
		    		  cancel(true);
		    	 }else{
		    	  	try{            
			         // The reply must be a JSON array of objects, each with "genre" and
			         // "genrecount". A missing key throws JSONException and takes the retry path
			         // below.
			         jArray = new JSONArray(result);
			         genre = new String[jArray.length()];
			         genrecount = new String[jArray.length()];	

			         for(int i=0;i<jArray.length();i++){

			         JSONObject json_data = jArray.getJSONObject(i);

			         genre[i] = json_data.getString("genre");   
			         genrecount[i] = json_data.getString("genrecount");    
			         
			         user5 = new UserRecord(genre[i], genrecount[i]);
					 
			         // Rows are published one at a time, so onProgressUpdate adds them on the UI
			         // thread; for [{"genre":"Rock","genrecount":"12"}] one Rock row is added.
			         publishProgress(user5);
			          }

			      }catch(JSONException e1){
			          e1.printStackTrace();
			          // a reply that can't be read is loaded again, as a failed download is
			          linkurl = params[0];
			          cancel(true);
			      } catch (ParseException e1) {
			          e1.printStackTrace();
			         }
		    	
		       }
		
			return null;
		}
		
		protected void onProgressUpdate(UserRecord... value) {
			users.add(value[0]);
			// the list on screen shows the old adapter until the load ends
			if(adapterz != null){
				adapterz.notifyDataSetChanged();
			}
		}

		protected void onPostExecute(JSONArray jArray) {
			// A fresh adapter over the same users list is set each time, so the rows added during
			// the load appear at once.
			adapterz = new UserItemAdapter(GenreClass.this, android.R.layout.simple_list_item_1, users);   
			lv.setAdapter(adapterz);
			
			if(dialog.isShowing()){
		           dialog.dismiss();
		        }
			
		}
		
		protected void onPreExecute() {
			// Clearing the adapter also empties users, so a reload starts from no rows; on the
			// first load there is no adapter and users is still empty.
			if(adapterz != null){
				adapterz.clear();
			}
			
			// Stored in the shared dialog field, which onPostExecute and onCancelled both dismiss.
			dialog = ProgressDialog.show(GenreClass.this, "", 
	                "Loading. Please wait...", true);

			
			}
		
	}
    
    /**
     * Row adapter over the activity's users list. Each row shows a genre and its count and opens
     * that genre's songs when tapped.
     */
    public class UserItemAdapter extends ArrayAdapter<UserRecord> {    
        private Activity activity;
        ArrayList<UserRecord> users;    
    
        public UserItemAdapter(Activity context, int textViewResourceId, ArrayList<UserRecord> users) {          
            super(context, textViewResourceId, users);  
  
            this.users = users; 
            activity = context;  
            imageManager = new ImageManager(activity.getApplicationContext());

        }  
    
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;        
            ViewHolder holder;                             
  
            // Recycles convertView when one is given: an inflated row keeps its two TextViews in a
            // ViewHolder tag, so later binds skip the findViewById lookups.
            if (v == null) {  
              LayoutInflater inflater = (LayoutInflater) getSystemService(
                  Context.LAYOUT_INFLATER_SERVICE);  
              v = inflater.inflate(R.layout.list_item, null);

              holder = new ViewHolder();
              
              holder.genre = (TextView) v.findViewById(R.id.genrelistview);
              holder.genrenumber = (TextView) v.findViewById(R.id.genrecount);
              
              v.setTag(holder);
            
            } else{
              holder = (ViewHolder) v.getTag();
            }   
            
            UserRecord user = users.get(position);  
            
            if (user != null) {
		         holder.genre.setText(user.genrez);
		         // The count is wrapped in parentheses, so "12" shows as (12).
		         holder.genrenumber.setText("("+user.genrecountz+")");
		         
		         
		         // The listener is set again on every bind, so a recycled row opens the genre it
		         // now shows, not the one it held before.
		         v.setOnClickListener(new OnClickListener() 
		         {
		             public void onClick(View v) 
			               { 
			            	   String selected_genre = user.genrez;
			            	   
			            	   Intent genreIntent = new Intent(GenreClass.this, SongList.class);
			          			// Method 2 with the derived_genre extra hands SongList the tapped
			          			// genre name; CLEAR_TOP removes any screens above an existing
			          			// SongList.
			          			genreIntent.putExtra("method", 2);
			          			genreIntent.putExtra("derived_genre",selected_genre);
			          			genreIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			          			startActivity(genreIntent); 
		             }
		         }
		     );
              } 
            
            return v;
        }   

        public class ViewHolder{
            public TextView genre;
            public TextView genrenumber;
         }

        public ImageManager imageManager;
    }
    private boolean isNetworkAvailable() {
		// Reports false when getActiveNetworkInfo returns null because no network is active, or
		// when that network isn't connected.
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo(); 
		    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
    
    @Override
    public void onStop() {
    	super.onStop();
    // Saves login state from MainMenu's statics each time the screen stops, so a logout made here
    // persists.
    settings = this.getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
    editor = settings.edit();
    editor.putString("USER_NAME", MainMenu.USER_NAME);
    editor.putInt("LOGGED_IN", MainMenu.loggedIn);
    editor.commit();
    }
    
    @Override
    public void onDestroy(){
    	super.onDestroy();
    	// the footer is let go with this screen, unless a newer genre screen holds the field
    	if(ll3 == findViewById(R.id.genrefooter)){
    		ll3 = null;
    	}
    settings = this.getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
    editor = settings.edit();
    editor.putString("USER_NAME", MainMenu.USER_NAME);
    editor.putInt("LOGGED_IN", MainMenu.loggedIn);
    editor.commit();
    }
    
 // Drop-down menu with refresh, contact and logout entries
     
     private class DemoPopupWindow extends BetterPopupWindow implements OnClickListener {
         /**
          * The popup is anchored on the tapped view; each onClickGenre builds a new one, and dw
          * holds it so the item listeners can dismiss it.
          */
         public DemoPopupWindow(View anchor) {
             super(anchor);
         }

		@Override
         protected void onCreate() {
             // inflate layout
             LayoutInflater inflater =
                     (LayoutInflater) this.anchor.getContext().getSystemService(LAYOUT_INFLATER_SERVICE);
             ViewGroup root = (ViewGroup) inflater.inflate(R.layout.popup_grid_layout, null);
             
             refresh = (Button) root.findViewById(R.id.one);
             refresh.setOnClickListener(new OnClickListener() {
     			
    			@Override
     			public void onClick(View v) {
     				dw.dismiss();
     				
     				// Refresh runs a new LoadList, whose onPreExecute clears the current rows
     				// first.
     				if(!isNetworkAvailable()){ 
    	    			Toast toast = Toast.makeText(getApplicationContext(), "This app requires an internet connection", Toast.LENGTH_LONG);
    	    			 toast.show();
    	    		}else{
    	    			new LoadList().execute(genrephp); 
    	    		}
     			}
             });
             
             Button contact = (Button) root.findViewById(R.id.genrecontact);
             contact.setOnClickListener(new OnClickListener() {

     			@Override
     			public void onClick(View v) {
     				dw.dismiss();
     				
     				Intent email = new Intent(Intent.ACTION_SEND);
     	        	email.putExtra(Intent.EXTRA_EMAIL, new String[]{ "contact@tunes.example"});
     	        	email.putExtra(Intent.EXTRA_SUBJECT, "App Inquiry");
     	        	email.setType("plain/text");
     	        	startActivity(Intent.createChooser(email, "Send email with:"));
     			}
             });
             
             Button logout = (Button) root.findViewById(R.id.genrelogout);
             logout.setOnClickListener(new OnClickListener() {

     			@Override
     			public void onClick(View v) {
     				dw.dismiss();
     				
     				// Logs out only when logged in (1), clearing the statics and the saved keys
     				// together; settings was already opened in onCreate.
     				if(MainMenu.loggedIn == 1){
    	           		MainMenu.USER_NAME = null;
    	           		MainMenu.loggedIn = 0;
    	           		editor = settings.edit();
    	           		editor.putString("USER_NAME", null).putInt("LOGGED_IN", 0).commit();
    	           		Toast toast = Toast.makeText(getApplicationContext(), "You are now logged out", Toast.LENGTH_LONG);
    	                toast.show();
    	           	}else{
    	           		Toast toast = Toast.makeText(getApplicationContext(), "You were not logged in", Toast.LENGTH_LONG);
    	                toast.show();
    	           	}
     			}
             });
             // The inflated layout becomes the popup's content, with listeners on all three
             // buttons before it is shown.
             setContentView(root);
         }

         @Override
         public void onClick(View v) {

             }
     	}  
}
