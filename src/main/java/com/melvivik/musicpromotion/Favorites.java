/*
 * An activity that posts the stored user name to a list endpoint, shows the returned songs in a
 * list and, on a row tap, flips to a detail page with that song's counts, links, artwork and
 * comments plus buttons to play, download, rate, comment and toggle a favourite mark. Every server
 * call is an AsyncTask that posts form pairs to a fixed URL. Most tasks send nameValuePairs, while
 * the favourite check and toggle send nameValuePairs2, so a row tap refills both lists before it
 * starts its tasks. Login state, user name and download count live in static fields of MainMenu;
 * onCreate reads them from preferences and onStop and onDestroy write them back. Reads that get no
 * reply at all are cancelled and handed to MainMenu.retryLater with the link that failed.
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

public class Favorites extends Activity{

	/**
	 * adapter stays null until the first LoadList finishes, and the null checks in LoadList rely
	 * on that. commentAdapter wraps the comments list from onCreate onward, so clearing it empties
	 * that list.
	 */
	ArrayAdapter adapter, commentAdapter;
	/**
	 * Rows of the song list: LoadList appends one record per reply element, and each new
	 * UserItemAdapter is built over this same list.
	 */
	ArrayList<UserRecord> users;
	ArrayList<CommentRecord> comments;
	Dialog dialog;
	EditText edit, editComment;
	Button playbutton, favoritesbutton;
	Button ratingbutton, addComment;
	RatingBar customrating;
	/**
	 * Holds the star value read when the rating button is tapped; it is sent as its toString text,
	 * for example "3.5".
	 */
	Float custratingvalue;
	String commentString;
	
	TextView tv1, tvLinker, tvLink1, tvLink2, tvLink3, tvLink4, tvLink5, songComments, tvAdSpace;
	View v1, v2, viewLink1, viewLink2;
	
	/**
	 * songidd is the id of the song whose detail page is showing, and the rating button sends it.
	 * checkfavlink and submitratinglink keep the link of a cancelled check or rating so that its
	 * retry posts to the same place.
	 */
	String songidd, ratedphp, viewsphp, favoriteslist, favoritesphp, removefavs, addfavs, checkfavlink, submitratinglink, playsphp; 
	String addCommentPHP, commentlinkurl, commentlist;
	/**
	 * Filled by CheckFavorite. Only index 0 is ever written or read.
	 */
	int[] favresult;
	/**
	 * Filled by SubmitRating with each reply element's rated value. onPostExecute reads only the
	 * first element.
	 */
	int[] rateresult;
	
	/**
	 * Link of the last LoadList that got no reply, passed to its retry.
	 */
	String linkurl;
	String link2;
	String downloadsphp;
	/**
	 * songdownload_name names the download notification, the result toast and the .mp3 file;
	 * songplay_name goes to the player service as the song's name.
	 */
	String songdownload_name, songplay_name;
	Button downloadbutton;
	ViewFlipper flipper;
	
	SharedPreferences settings;
    SharedPreferences.Editor editor;
    
    /**
     * One holder field shared by every row: getView points it at the row being bound, so it is
     * only meaningful during that call. The row click reads the progress bar from the tapped
     * view's own tag instead.
     */
    UserItemAdapter.ViewHolder holder;
    UserItemAdapter5.ViewHolder commentHolder;
    
	ProgressBar favprogress;
	
	ListView cmListView;
	
	/**
	 * Static field; onCreate copies MainMenu.ll2's visibility into it and the play button makes it
	 * visible.
	 */
	static LinearLayout favLayout;
	
	RelativeLayout mainLayout;
	
	DemoPopupWindow dw;
	
	// the tasks read these on their own threads while taps add to them
	List<NameValuePair> nameValuePairs, nameValuePairs2;
	
	/**
	 * Inflated once and added around the comment list, so the song details and the comment box
	 * scroll together with the comments; every detail view looked up through header1 lives in this
	 * header.
	 */
	View header1, footer1;
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.favorites);
		
		// Preferences are read first so MainMenu's static login fields hold the stored user before
		// the first request's username pair is built below.
		settings = getSharedPreferences("MyPrefsFile", 0);
		
		MainMenu.loggedIn = settings.getInt("LOGGED_IN", 0);
    	MainMenu.USER_NAME = settings.getString("USER_NAME", null);
    	MainMenu.DOWNLOAD_COUNT = settings.getInt("DOWNLOAD_COUNT", 0);
		
		Mobclix.onCreate(this);
		
		// A copy-on-write list hands each reader a snapshot, so a task encoding the pairs on its
		// thread never trips over a tap adding one on the UI thread; each add copies the whole
		// list.
		nameValuePairs = new CopyOnWriteArrayList<NameValuePair>();
		nameValuePairs2 = new CopyOnWriteArrayList<NameValuePair>();
		// The first list request sends only this pair.
		nameValuePairs.add(new BasicNameValuePair("username", MainMenu.USER_NAME));
		
		users = new ArrayList<UserRecord>();
		comments = new ArrayList<CommentRecord>();
		
		header1 = getLayoutInflater().inflate(R.layout.lvheader, null, false);
		footer1 = getLayoutInflater().inflate(R.layout.lvfooter, null, false);
		ratingbutton = (Button) header1.findViewById(R.id.ratingbutton);
		customrating = (RatingBar) header1.findViewById(R.id.ratingbar2);
		v1 = header1.findViewById(R.id.viewdesc1);
		v2 = header1.findViewById(R.id.viewdesc2);
		songComments = (TextView) header1.findViewById(R.id.tvComments3);
		tv1 = (TextView) header1.findViewById(R.id.Description2);
		
		favoritesbutton = (Button) header1.findViewById(R.id.favoritebutton);
		favprogress = (ProgressBar) header1.findViewById(R.id.progress_bar5);
		playbutton = (Button) header1.findViewById(R.id.playbutton1);
		Button playsong = (Button) findViewById(R.id.btnPlay);
		Button pause = (Button) findViewById(R.id.btnPause);
		cmListView = (ListView) findViewById(R.id.lvComments);
		downloadbutton = (Button) header1.findViewById(R.id.downloadbutton3);
		favLayout = (LinearLayout) findViewById(R.id.songfooter);
		addComment = (Button) footer1.findViewById(R.id.btnAddComment);
		editComment = (EditText) footer1.findViewById(R.id.etComment);
		
		// Passing false as the selectable flag keeps the header and footer from acting as list
		// items. On older platforms headers and footers have to be added before setAdapter, which
		// is why setAdapter comes after them.
		cmListView.addHeaderView(header1, null, false);
		cmListView.addFooterView(footer1, null, false);
		
		commentAdapter = new UserItemAdapter5(this, android.R.layout.simple_list_item_1, comments);
		cmListView.setAdapter(commentAdapter);
		
		// When MainMenu.ll2 has not been set, the footer keeps the visibility from the layout
		// file.
		if(MainMenu.ll2 != null){
			int vis = MainMenu.ll2.getVisibility();
			favLayout.setVisibility(vis);
		}
		
		// Child 0 holds the song list and the next child holds the detail page; the row click
		// moves forward and onKeyDown moves back.
		flipper = (ViewFlipper) findViewById(R.id.tab2);
        flipper.setInAnimation(this, android.R.anim.fade_in);
        flipper.setOutAnimation(this, android.R.anim.fade_out);        
        
        favoriteslist = "http://tunehub.example/PHPFiles/favoriteslist.php"; 
        favoritesphp = "http://www.tunehub.example/PHPFiles/favoritesphp.php";
        playsphp = "http://tunehub.example/PHPFiles/plays.php";
        downloadsphp = "http://tunehub.example/PHPFiles/downloads.php";
        removefavs = "http://www.tunehub.example/PHPFiles/removefavorites.php";
        addfavs = "http://www.tunehub.example/PHPFiles/addfavorites.php";
        ratedphp = "http://tunehub.example/PHPFiles/rated.php";
        viewsphp = "http://tunehub.example/PHPFiles/views.php";
        commentlist = "http://www.tunehub.example/PHPFiles/commentlist.php";
    	addCommentPHP = "http://www.tunehub.example/PHPFiles/addcomment.php";
        
		tvLink1 = (TextView) findViewById(R.id.tvLink1);
		tvLink2 = (TextView) findViewById(R.id.tvLink2);
		tvLink3 = (TextView) findViewById(R.id.tvLink3);
		tvLink4 = (TextView) findViewById(R.id.tvLink4);
		tvLink5 = (TextView) findViewById(R.id.tvLink5);
		
		viewLink1 = findViewById(R.id.viewlinks1);
		viewLink2 = findViewById(R.id.viewlinks2);
		tvLinker = (TextView) findViewById(R.id.Links);
		
		pause.setOnClickListener(new OnClickListener() {
	    	   public void onClick(View v) {
	    		   // Pause and play reach the service only through its static methods and only
	    		   // when MainMenu marks the service as running; otherwise the tap does nothing.
	    		   if(MainMenu.serviceRunning == 1){
	    			   MyService.pauseSong();
	    		   }
	    	   }
	     });
		
		playsong.setOnClickListener(new OnClickListener() {
	    	   public void onClick(View v) {
	    		   if(MainMenu.serviceRunning == 1){
	    			   MyService.playSong();
	    		   }
	    	   }
	     });

		// Without a network the list is never requested, and the screen stays empty until Refresh
		// in the menu is used.
		if (isNetworkAvailable()==false){
			final Toast toast = Toast.makeText(getApplicationContext(), "This app requires an internet connection", Toast.LENGTH_LONG);
			toast.show();
		}
		else{
			new LoadList().execute(favoriteslist);
		}
		
	}
	
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		boolean handled = false; 
		
		// Back on the detail page returns to the list instead of leaving; on the list page the
		// default handling applies.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (flipper.getDisplayedChild() != 0))
		{ 
			flipper.showPrevious();
			handled = true;
		}
		 else{ 
			 handled = super.onKeyDown(keyCode, event); 
		 }
		 
		return handled; 
	}
	
	public void onClickHome(View v){

		// FLAG_ACTIVITY_NO_HISTORY drops the menu from history once the user leaves it, and finish
		// removes this screen from the back stack.
		Intent intent = new Intent(this, MainMenu.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        
		startActivity(intent);
		
		finish();

	}
	
	public void onClickShare(View v){
		
		// Builds a plain-text share with a fixed subject and body; createChooser makes the system
		// ask which app to use every time.
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Music Vault on Android");
		sendIntent.putExtra(Intent.EXTRA_TEXT, "This Android app allows you to submit your own music to it for user feedback: http://market.android.com/details?id=com.melvivik.musicvaultfree");
		
		Intent intent = Intent.createChooser(sendIntent, "Share this app");
		
		startActivity(intent);
		
	}
	
	public void onClickSearch(View v){
		
		// A new dialog is built on each tap and stored in the shared dialog field, which the tasks
		// also assign their progress dialogs to, so a task started later replaces this reference.
		dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.search_dialog);
	    dialog.setTitle("Search");
	    dialog.getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		
	    edit = (EditText) dialog.findViewById(R.id.entry);
	    
		Button go = (Button) dialog.findViewById(R.id.button111);
	    
	    dialog.show();
		
		go.setOnClickListener(new OnClickListener() {
	    	   public void onClick(View v) {
	    		   	
	    		   	InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				    imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
					
				    dialog.dismiss();

				    String query = edit.getText().toString();
				    // The query is upper-cased before it is sent, so "rock" and "Rock" both go to
				    // SongList as "ROCK".
				    query = query.toUpperCase();
				    
				    Intent searchIntent = new Intent(Favorites.this, SongList.class);
					
				    searchIntent.putExtra("query", query);
				    searchIntent.putExtra("method", 55);
				    // CLEAR_TOP brings an existing SongList in this task forward and closes the
				    // screens above it.
				    searchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					
					startActivity(searchIntent);

	    	   }
	     });
		
	}
	
	public void onClickGenre(View v){
		
		// A new popup is built on each tap and kept in dw so that its own button handlers can
		// dismiss it.
		dw = new DemoPopupWindow(v);
        dw.showLikePopDownMenu();

	}
	
	/**
	 * Drop-down menu anchored to the tapped view, offering log out, contact and refresh. Each
	 * button has its own listener that first dismisses the popup; the class's own onClick is
	 * empty.
	 */
	private class DemoPopupWindow extends BetterPopupWindow implements OnClickListener {

		public DemoPopupWindow(View anchor) {
			super(anchor);
		}

		@Override
		protected void onCreate() {
			// inflate layout
			LayoutInflater inflater = (LayoutInflater) anchor.getContext().getSystemService(LAYOUT_INFLATER_SERVICE);
			ViewGroup root = (ViewGroup) inflater.inflate(R.layout.favorites_dropdown, null);
			
			Button logout = (Button) root.findViewById(R.id.homeone);
			logout.setOnClickListener(new OnClickListener() {
		    	   public void onClick(View v) {

		    		   dw.dismiss();
		    		   
		    		   	// Logging out clears both the static fields and the stored preferences at
		    		   	// once, so the write in onStop later saves the same empty state.
		    		   	if(MainMenu.loggedIn == 1){
		    			   
		    	    		MainMenu.USER_NAME = null;
		    	    		MainMenu.loggedIn = 0;
		    	    		editor = settings.edit();
		    	    		editor.putString("USER_NAME", null).putInt("LOGGED_IN", 0).commit();

		    			   final Toast toast = Toast.makeText(getApplicationContext(), "You are now logged out", Toast.LENGTH_LONG);
		    			   toast.show();
		    		   }
		    		   else{
		    			   final Toast toast = Toast.makeText(getApplicationContext(), "You were not logged in", Toast.LENGTH_LONG);
		    			   toast.show();
		    		   }

		    		    
		    	   }
		     });
			
			Button contact = (Button) root.findViewById(R.id.homecontact);
			contact.setOnClickListener(new OnClickListener() {
		    	   public void onClick(View v) {
		    		   dw.dismiss();
		    		   
		    		   Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);  
		    			// An email-style send with one fixed recipient and subject; the chooser
		    			// lists the apps that accept this type.
		    			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"contact@tunehub.example"});  
		    			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "App Inquiry");  
		    			emailIntent.setType("plain/text");  
		    			startActivity(Intent.createChooser(emailIntent, "Send email with:"));
		    		   
		    	   }
		     });
			
			Button favrefresh = (Button) root.findViewById(R.id.favrefresh);
			favrefresh.setOnClickListener(new OnClickListener() {
		    	   public void onClick(View v) {
		    		   
		    		   dw.dismiss();
		    		   
		    		   // Refresh runs a new LoadList, whose onPreExecute clears the rows already
		    		   // shown.
		    		   if (isNetworkAvailable()==false){
		    				final Toast toast = Toast.makeText(getApplicationContext(), "This app requires an internet connection", Toast.LENGTH_LONG);
		    				toast.show();
		    			}
		    			else{
		    				new LoadList().execute(favoriteslist);
		    			}
		    		   
		    	}
		     });
			
			setContentView(root);
		}

		public void onClick(View v) {

		}

	}
	
	/**
	 * Fetches the song list. The background step posts nameValuePairs, reads the whole reply,
	 * parses it as a JSON array and publishes one UserRecord per element, which the UI thread
	 * appends to users; onPostExecute then binds a fresh adapter. A reply that cannot be read at
	 * all cancels the task so that onCancelled retries it.
	 */
	private class LoadList extends AsyncTask<String, UserRecord, JSONArray> {

		/**
		 * Looked up when the task is constructed; every caller here constructs it on the UI
		 * thread.
		 */
		ListView listView = (ListView) findViewById(R.id.ListViewId);
		
	    JSONArray jArray;
	    UserRecord user;
	    String result = null;
	    InputStream is = null;
	    StringBuilder sb=null;
	    String[] avatar, displayname, song_id, song_name, artist, description, genre, custom_genre, album, timestamp, songurl;
	    String[] viewCounts, section, plays, downloads, ratingcount, commentcount;
	    String[] link1, link2, link3, link4, link5;
	    int[] dlFlag;
	    
	    Float[] test_rating;
	    
	    LoadList(){
	       
	        avatar = null;
	        displayname = null;
	        song_id = null;
	        song_name = null;
	        artist = null;
	        description = null;
	        genre = null;
	        custom_genre = null;
	        album = null;
	        timestamp = null;
	        
	        section = null;
	        plays = null;
	        downloads = null;
	        ratingcount = null;
	        commentcount = null;
	        dlFlag = null;
	        
	        link1 = null;
	        link2 = null;
	        link3 = null;
	        link4 = null;
	        link5 = null;
	    }
	    
	   @Override
	    protected JSONArray doInBackground(String... link) {
	    	
	    	URI geturi = null;
			try {
				geturi = new URI(link[0]);
			} catch (URISyntaxException e1) {
				e1.printStackTrace();
			}
	    	
	    	//http post
	        try{
	            HttpClient httpclient = new DefaultHttpClient();
	            HttpPost httppost = new HttpPost(geturi);
	            // The form entity encodes nameValuePairs at this moment, so pairs that taps add
	            // afterwards don't reach this request.
	            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	            HttpResponse response = httpclient.execute(httppost);
	            HttpEntity entity = response.getEntity();
	            
	            is = entity.getContent();
	            
	        }catch(Exception e){
	            Log.e("log_tag", "Error in http connection"+e.toString());
	        }
	        //convert response to string
	        try{
	            // If the request failed, is stays null and building the reader throws, so result
	            // stays null and the task is cancelled below.
	            BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"),8);
	            sb = new StringBuilder();
	            // The first line is read outside the loop. For an empty body readLine returns null
	            // and the text "null" plus a newline is appended, so result is set, the JSON parse
	            // below throws and the task ends without being cancelled.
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
	        
	        // Only a reply that could not be read at all gets here. cancel(true) makes onCancelled
	        // run in place of onPostExecute, and linkurl carries the link to it.
	        if(result == null){
	        	
	        	linkurl = link[0];
	        	cancel(true);
	        }
	        
	        else{
	        	try{
		            jArray = new JSONArray(result);

		            // Every array is sized to the element count, so index i in each of them
		            // belongs to element i of the reply.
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
		            viewCounts = new String[jArray.length()];
		            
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
		            

		            for(int i=0;i<jArray.length();i++){

		            	
		                // getString throws for a missing key; the catch below then ends the loop,
		                // and the records already published stay in the list.
		                final JSONObject json_data = jArray.getJSONObject(i);
		                
		                song_id[i]=json_data.getString("id");
		                song_name[i]=json_data.getString("songname");
		                artist[i]=json_data.getString("artist");
		                displayname[i]=json_data.getString("displayname");
		                description[i]=json_data.getString("description");
		                genre[i]=json_data.getString("genre");
		                custom_genre[i]=json_data.getString("customgenre");
		                album[i]=json_data.getString("album");
		                timestamp[i]=json_data.getString("format");
		                avatar[i]=json_data.getString("image_url");
		                songurl[i]=json_data.getString("song_url");
		                // The rating must be a number or numeric text; it is narrowed to float for
		                // the RatingBar.
		                test_rating[i] = (float) json_data.getDouble("rating");
		                viewCounts[i] = json_data.getString("views");
		                
		                section[i]=json_data.getString("section");
		                plays[i]=json_data.getString("plays");
		                downloads[i]=json_data.getString("downloads");
		                ratingcount[i]=json_data.getString("rating_count");
		                commentcount[i]=json_data.getString("comments");
		                
		                //download flag, 0 hides the download button
		                dlFlag[i] = json_data.getInt("downloadflag");
		                
		                link1[i] = json_data.getString("link1");
						link2[i] = json_data.getString("link2");
						link3[i] = json_data.getString("link3");
						link4[i] = json_data.getString("link4");
						link5[i] = json_data.getString("link5");

		              
		              // The argument order differs from the order the arrays were filled in, so
		              // when adding a field, follow the constructor's parameter list.
		              user = new UserRecord(genre[i],displayname[i],timestamp[i],test_rating[i],songurl[i],viewCounts[i],song_id[i],avatar[i],description[i],
		            		  section[i],plays[i],downloads[i],ratingcount[i],commentcount[i],dlFlag[i],link1[i],link2[i],link3[i],link4[i],link5[i] );
		              
		              // publishProgress hands each record to the UI thread, so users is only
		              // changed there.
		              publishProgress(user);

		      }
	        	} catch(JSONException e){
		            e.printStackTrace();
		        } catch(ParseException e1){
		            e1.printStackTrace();
		        }  
	        }
	          
	    // Always returns null; the UI-thread steps work from fields, not from this value.
	    return(null);
	   }
	   
	   @Override
	       protected void onProgressUpdate(UserRecord... progress) {
		   users.add(progress[0]);
		   // the list on screen shows the old adapter until the load ends
		   if (adapter!=null){
		   adapter.notifyDataSetChanged();
		   }
	    }
	   
	   @Override
	          protected void onPostExecute(JSONArray jArray) {
	       
	   // A new adapter, with its own ImageManager, is built over the same users list on every
	   // load, and rows added during the load appear now.
	   adapter=new UserItemAdapter(Favorites.this, android.R.layout.simple_list_item_1, users);
	   listView.setAdapter(adapter);
	   
	   // dialog is the progress dialog from onPreExecute unless a task started later replaced the
	   // field.
	   if(dialog.isShowing()){
		    dialog.dismiss();   
			}
	   
	   }
	   
	   @Override
	       protected void onPreExecute() {
	   // Clearing the previous adapter also empties users, the list it wraps, so a refresh
	   // replaces the rows instead of adding to them.
	   if (adapter!=null){
	   adapter.clear();
	   }
	   
	   // Indeterminate progress dialog, shown until onPostExecute or onCancelled dismisses it.
	   dialog = ProgressDialog.show(Favorites.this, "", 
               "Loading. Please wait...", true);
	  
	   }
	   
	   @Override
	    protected void onCancelled() {

		   // The progress dialog is closed here because the retry's onPreExecute opens a new one
		   // and replaces the field, which would leave this one on screen.
		   if(dialog.isShowing()){
			    dialog.dismiss();   
				}

		   	Toast toast = Toast.makeText(getApplicationContext(), "Loading failed, trying again", Toast.LENGTH_LONG);
			toast.show();

		   	// no list yet on a first load that failed
		   	if (adapter!=null){
		   	adapter.clear();
		   	}
		   	
		   	// retry with the link that failed, a little later while the screen is open
		   	MainMenu.retryLater(Favorites.this, new LoadList(), linkurl);
	   }

	 }
	
	/**
	 * Holds one song's fields as strings taken from the reply, with the rating as a Float and the
	 * download flag as an int; getView and the row click read the fields directly.
	 */
	public class UserRecord {
	    
		public String genrez, displaynamez, avatarz, songurlz, descriptionz, viewz, songidz, timestampz, sectionz, playz, downloadz, ratingz, commentcountz;
		public String linkz1, linkz2, linkz3, linkz4, linkz5;
		/**
		 * Never null here, because LoadList always boxes a parsed double into it.
		 */
		public Float test_ratingz;
		public int flagz;

	    public UserRecord(String genrez, String displaynamez, String timestampz, Float test_rating, String songurlz, String viewz, String songidz,
	    				  String avatarz, String descriptionz, String sectionz, String playz, String downloadz, String ratingz, 
	    				  String commentcountz, int flagz, String linkz1, String linkz2, String linkz3, String linkz4, String linkz5) {
	        
	    		this.genrez = genrez;
	            this.displaynamez = displaynamez;
	            this.timestampz = timestampz;
	            this.test_ratingz = test_rating;
	            this.songurlz = songurlz;
	            this.viewz = viewz;
	            this.songidz = songidz;
	            this.avatarz = avatarz;
	            this.descriptionz = descriptionz;
	            this.sectionz = sectionz;
				this.playz = playz;
				this.downloadz = downloadz;
				this.ratingz = ratingz;
				this.commentcountz = commentcountz;
				this.flagz = flagz;
				this.linkz1 = linkz1;
				this.linkz2 = linkz2;
				this.linkz3 = linkz3;
				this.linkz4 = linkz4;
				this.linkz5 = linkz5;
	    }
	}
	
	/**
	 * Binds UserRecords to list rows and gives each row a click handler that opens the detail page
	 * for that record and points every button on that page at it. Its users field is the same list
	 * LoadList fills, read by position.
	 */
	public class UserItemAdapter extends ArrayAdapter<UserRecord> {

	     ArrayList<UserRecord> users;
	     private Activity activity;
	     public ImageManager imageManager;
	    
	     public UserItemAdapter(Activity a, int textViewResourceId, ArrayList<UserRecord> objects) {
	          super(a, textViewResourceId, objects);
	          users = objects;
	          activity = a;
	          // Each adapter makes its own ImageManager from the application context.
	          imageManager = new ImageManager(activity.getApplicationContext());
	     }
	       
	     public class ViewHolder{
	         
	    	 public TextView username;
	    	 public TextView message;
	         public ImageView image;
	         public ProgressBar progress;
	         public TextView views2;
	         public RatingBar ratingbar2;
	         public TextView date2;
	         public ImageView image2;
	         public TextView tvComment;

	     }
	      
	     @Override
	     public View getView(int position, View convertView, ViewGroup parent) {
	         View v = convertView;
	         
	         // A new row is inflated and its child views looked up only when there is no view to
	         // recycle; a recycled row brings its holder back through its tag.
	         if (v == null) {

	             LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	             v = vi.inflate(R.layout.listitem, null);
	             holder = new ViewHolder();
	             holder.username = (TextView) v.findViewById(R.id.username);
	             holder.message = (TextView) v.findViewById(R.id.message);
	             holder.image = (ImageView) v.findViewById(R.id.avatar);
	             holder.progress = (ProgressBar) v.findViewById(R.id.progress_bar);
	             holder.views2 = (TextView) v.findViewById(R.id.views);
	             holder.ratingbar2 = (RatingBar) v.findViewById(R.id.ratingbar);
	             holder.date2 = (TextView) v.findViewById(R.id.date);
	             holder.tvComment = (TextView) v.findViewById(R.id.listComments);
	             
	             v.setTag(holder);

	         }

	         else
	             holder=(ViewHolder)v.getTag();

	         // The record is read from this adapter's list by position.
	         final UserRecord user = (UserRecord) users.get(position);
	         
	         if (user != null){
	        	 
	             holder.username.setText(user.genrez);
	             holder.message.setText(user.displaynamez);
	             holder.image.setTag(user.avatarz);
	             imageManager.displayImage(user.avatarz, activity, holder.image, holder.progress);
	             holder.views2.setText("Views: "+user.viewz);
	             holder.ratingbar2.setRating(user.test_ratingz);
	             holder.date2.setText(user.timestampz);
	             holder.tvComment.setText("Comments: "+user.commentcountz);
	             
	             // A new listener is attached on every bind and captures this row's record, so a
	             // recycled row always opens the song currently bound to it.
	             v.setOnClickListener(new OnClickListener(){

	                  @Override
	                  public void onClick(View arg0) {
	                	  
	                	  
	                	  // The page flips first, and the detail views are filled in below while
	                	  // the requests run.
	                	  flipper.showNext();
	                	  // the song's values go out with the requests started below, in place of an earlier song's
		            	  nameValuePairs.clear();
		            	  nameValuePairs.add(new BasicNameValuePair("username", MainMenu.USER_NAME));
		            	  nameValuePairs2.clear();
		            	  // After this block nameValuePairs holds username, id and userview in
		            	  // that order, and nameValuePairs2 holds id and userview; taps on the
		            	  // detail page append to the first list.
		            	  nameValuePairs.add(new BasicNameValuePair("id", user.songidz));
		            	  nameValuePairs.add(new BasicNameValuePair("userview", MainMenu.USER_NAME));
		            	  
		            	  nameValuePairs2.add(new BasicNameValuePair("id", user.songidz));
		            	  nameValuePairs2.add(new BasicNameValuePair("userview", MainMenu.USER_NAME));
	                	  
	                	  if (user.flagz == 0){
	                		  
	                		  downloadbutton.setVisibility(View.GONE);
	                		  
	                	  }
	                	  else{
	                		  downloadbutton.setVisibility(View.VISIBLE);
	                	  }
	                	  
	                	  // The star bar is reset so that a value chosen for the previous song
	                	  // isn't carried over.
	                	  customrating.setRating(0);
	                	  
	                	  // The favourite check needs a login; the view count and the comments
	                	  // load either way.
	                	  if (MainMenu.loggedIn == 1){
		                		
		                		if (isNetworkAvailable()==false){
		 	            			final Toast toast = Toast.makeText(getApplicationContext(), "This app requires an internet connection", Toast.LENGTH_LONG);
		 	            			toast.show();
		 	            		}
		 	            		else{
		 	            			new CheckFavorite().execute(favoritesphp);
		 	            		}
		                		
		               }
	                	  
	                	  if (isNetworkAvailable()==false){
		            			final Toast toast = Toast.makeText(getApplicationContext(), "This app requires an internet connection", Toast.LENGTH_LONG);
		            			toast.show();
		            		}
		            		else{
		            			// LoadView records a view and discards the reply; CommentList
		            			// reloads the comments using the id just put into nameValuePairs.
		            			new LoadView().execute(viewsphp);
		            			new CommentList().execute(commentlist);
		            		}
	                	  
	                	  // Kept in a field because the rating button reads the id from here, not
	                	  // from the captured record.
	                	  songidd = user.songidz;

	                	  TextView songtime = (TextView) header1.findViewById(R.id.tvTime);
	          				
		                  TextView songname = (TextView) header1.findViewById(R.id.tvTrack);

		                  TextView songdesc = (TextView) header1.findViewById(R.id.tvDescription);

		                  TextView innersongview = (TextView) header1.findViewById(R.id.tvViews);
		                  
		                  TextView songplays = (TextView) header1.findViewById(R.id.tvPlays);
		                  
		                  TextView songdownloads = (TextView) header1.findViewById(R.id.tvDownloads);
		                  TextView songratings = (TextView) header1.findViewById(R.id.tvRatings);
		                  songname.setText(user.displaynamez);
		                  
		                  
		                  // A field that came back as JSON null reads as the word "null" through
		                  // getString, so the comparison hides it. Link 1 also switches the Links
		                  // heading and both separators, so when link 1 is null, links 2 to 5 can
		                  // still show without a heading.
		                  if (!"null".equals(user.linkz1)){
		                	  tvLink1.setVisibility(View.VISIBLE);
		                	  viewLink1.setVisibility(View.VISIBLE);
		                	  viewLink2.setVisibility(View.VISIBLE);
		                	  tvLinker.setVisibility(View.VISIBLE);
		                	  tvLink1.setText(user.linkz1);
		                	  
		                	  
		                  }
		                  else{
		                	  tvLink1.setVisibility(View.GONE);
		                	  viewLink1.setVisibility(View.GONE);
		                	  viewLink2.setVisibility(View.GONE);
		                	  tvLinker.setVisibility(View.GONE);
		                  }
		                  
		                  if (!"null".equals(user.linkz2)){
		                	  tvLink2.setVisibility(View.VISIBLE);
		                	  tvLink2.setText(user.linkz2);
		                  }
		                  else{
		                	  tvLink2.setVisibility(View.GONE);
		                  }
		                  
		                  if (!"null".equals(user.linkz3)){
		                	  tvLink3.setVisibility(View.VISIBLE);
		                	  tvLink3.setText(user.linkz3);
		                  }
		                  else{
		                	  tvLink3.setVisibility(View.GONE);
		                  }
		                  
		                  if (!"null".equals(user.linkz4)){
		                	  tvLink4.setVisibility(View.VISIBLE);
		                	  tvLink4.setText(user.linkz4);
		                  }
		                  else{
		                	  tvLink4.setVisibility(View.GONE);
		                  }
		                  
		                  if (!"null".equals(user.linkz5)){
		                	  tvLink5.setVisibility(View.VISIBLE);
		                	  tvLink5.setText(user.linkz5);
		                  }
		                  else{
		                	  tvLink5.setVisibility(View.GONE);
		                  }
		                  
		                  
		                  
		                 
		                  // The time field holds the reply's "format" value, shown as given.
		                  songtime.setText(user.timestampz);
		                  
		                  // A description of "null" hides the description text together with the
		                  // header views around it; any other text shows all of them again.
		                  if ("null".equals(user.descriptionz)){
		                  	songdesc.setVisibility(View.GONE);
		                  	v1.setVisibility(View.GONE);
		          			v2.setVisibility(View.GONE);
		          			tv1.setVisibility(View.GONE);

		                  }
		                  else{
		                  	songdesc.setVisibility(View.VISIBLE);
			                  songdesc.setText(user.descriptionz);
			                  v1.setVisibility(View.VISIBLE);
			          		  v2.setVisibility(View.VISIBLE);
			          		  tv1.setVisibility(View.VISIBLE);

		                  }
		                  
		                  
		                  // Counts are shown as the strings the server sent, with no parsing.
		                  innersongview.setText("Views: "+user.viewz);
		                  songplays.setText("Plays: "+user.playz);
		                  songdownloads.setText("Downloads: "+user.downloadz);
		                  songratings.setText("Ratings: "+user.ratingz);
		                  songComments.setText("Comments: "+user.commentcountz);
		                  
		                
		                  ImageView songimage = (ImageView)header1.findViewById(R.id.imageView1);
		                  // The image is square at full screen width; on a 720-pixel-wide screen,
		                  // for example, it is 720 by 720.
		                  int screenWidth = getResources().getDisplayMetrics().widthPixels;
		                  LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth, screenWidth);
		                  songimage.setLayoutParams(params);
		                  // The progress bar passed is the tapped row's, read from its tag, so the
		                  // loading spinner for this image turns in the list row rather than in
		                  // the header.
		                  imageManager.displayImage(user.avatarz, activity, songimage, ((ViewHolder) arg0.getTag()).progress);
		            	  
		                  // The drawable the header image holds right after displayImage is drawn
		                  // into a new screen-wide square RGB_565 bitmap, and both are stored in
		                  // SongList's static fields.
		                  SongList.drawable = songimage.getDrawable();
		            	  SongList.bitmap = Bitmap.createBitmap(screenWidth, screenWidth, Bitmap.Config.RGB_565);
		            	  Canvas bmpCanvas = new Canvas(SongList.bitmap);
		            	  SongList.drawable.setBounds(0, 0, screenWidth, screenWidth);
		            	  SongList.drawable.draw(bmpCanvas);
		            	  

		            	  
		            	  // The header and footer buttons are shared by all songs, so each row tap
		            	  // replaces their listeners, and they always act on the song tapped last.
		            	  addComment.setOnClickListener(new OnClickListener() {
		            		   public void onClick(View v) {
		            			   
		            			   if (MainMenu.loggedIn == 1){
			            			   
			            			   commentString = editComment.getText().toString();
					    	    	   
					    	    	   // The comment pairs are appended after username, id and
					    	    	   // userview, and LoadComment posts all of them; another tap
					    	    	   // appends another three pairs.
					    	    	   nameValuePairs.add(new BasicNameValuePair("usercomment", MainMenu.USER_NAME));
					    	    	   nameValuePairs.add(new BasicNameValuePair("thecomment", commentString));
					    	    	   nameValuePairs.add(new BasicNameValuePair("thesong", user.songidz));
			
					    	    	   InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
							    	   imm.hideSoftInputFromWindow(editComment.getWindowToken(), 0);
							    		   
							    		if (isNetworkAvailable()==false){
							 	            	final Toast toast = Toast.makeText(getApplicationContext(), "This app requires an internet connection", Toast.LENGTH_LONG);
							 	            	toast.show();
							 	            }
							    		else{
							    			
							    			new LoadComment().execute(addCommentPHP);
							    			
							    		}
						    	   
		            			   }
		            			   else{
		            				   
		            				   final Toast toast = Toast.makeText(getApplicationContext(), "You must be logged in to leave a comment!", Toast.LENGTH_SHORT);
			 	            	       toast.show();
			 	            	       
		            			   }
			    	    	   

		            		   }
		            		 });
            	  

		        	  	// Each tap rebuilds the service intent from the captured record.
		        	  	playbutton.setOnClickListener(new OnClickListener() {
		        	   		
		        	   		public void onClick(View v) { 
		        			
		        	   				// SongList.theclass is set to this screen's name before the
		        	   				// service starts.
		        	   				SongList.theclass = "Favorites";
		        	   			
		        	   				songplay_name = user.displaynamez;
		        	                          	                
		        					Intent i = new Intent(Favorites.this, MyService.class);
		        					
		        					i.putExtra("songURL", user.songurlz);
		        					i.putExtra("songNAME", songplay_name);
		        					
		        					favLayout.setVisibility(View.VISIBLE);
		        					
		        					// A running service is stopped and started again with the new
		        					// extras, so the new song replaces the one playing; radioFlag
		        					// is cleared on both paths.
		        					if (MainMenu.serviceRunning == 1){
		        						stopService(i);
		        						MainMenu.radioFlag = 0;
		        						startService(i);
		        					}
		        					else{
		        					MainMenu.radioFlag = 0;
		        					startService(i);
		        					}
		        					
		        					// The play is counted only when there is a network, but
		        					// playback has already been started either way.
		        					if (isNetworkAvailable()==false){
		         	   						final Toast toast = Toast.makeText(getApplicationContext(), "This app requires an internet connection", Toast.LENGTH_LONG);
		         	   						toast.show();
		         	   					}
		         	   				else{
		         	   						new LoadView().execute(playsphp);
		         	   				}
				        	   			
		        	   			}
				     
				    	 });
		        	  	
		        	  	downloadbutton.setOnClickListener(new OnClickListener() {
		        	   		
		        	   		public void onClick(View v) { 
		        		    
		        	   			// The count starts at 0, so ten downloads are allowed: at a count
		        	   			// of 9 the download runs and raises it to 10, and every tap after
		        	   			// that is refused.
		        	   			if(MainMenu.DOWNLOAD_COUNT > 9){
		        	   				
		        	   				final Toast toast = Toast.makeText(getApplicationContext(), "You have exceeded 10 downloads, buy the $.99 paid app for unlimited downloads.", Toast.LENGTH_LONG);
		        	   				toast.show();
		        	   				
		        	   			}
		        	   			else{
			        	   			if(MainMenu.loggedIn == 1){
			        	   				
			        	   				// DownloadFile2 sets downloadFlag to 1 in onPreExecute and
			        	   				// back to 0 in onPostExecute, which keeps downloads to one
			        	   				// at a time.
			        	   				if(MainMenu.downloadFlag == 1){
			        	   					
			        	   					final Toast toast = Toast.makeText(getApplicationContext(), "Wait for current download to finish before starting another", Toast.LENGTH_LONG);
			        			        	toast.show();  
			        	   					
			        	   				}
			        	   				else{
			        	   					
			        	   					// Set before the task starts, because DownloadFile2
			        	   					// reads the name from this field for its notification,
			        	   					// file name and toast.
			        	   					songdownload_name = user.displaynamez;
			        	   					
			        	   					if (isNetworkAvailable() == false){
			          	   						final Toast toast = Toast.makeText(getApplicationContext(), "This app requires an internet connection", Toast.LENGTH_LONG);
			          	   						toast.show();
			        	   					}
			        	   						
			        	   					else{
			        	   						// The file download and the download count request
			        	   						// run as two separate tasks, neither waiting for the
			        	   						// other.
			        	   						new DownloadFile2().execute(user.songurlz);
			        	   						new LoadView().execute(downloadsphp);
			        	   					}
			        	   						
			        	   				}
			        	   					
			        	   
			        	   			}
			        	   			else{
			        	   				
			        	   				final Toast toast = Toast.makeText(getApplicationContext(), "You must be logged in to download songs", Toast.LENGTH_LONG);
			        			        toast.show();     	   				
			        	   			}
		        	   			}
		        	   			
				     
				     }
		        	  	});
		        	  	
		        	  favoritesbutton.setOnClickListener(new OnClickListener() {
			        	   		
			        	   		public void onClick(View v) { 
			        		    
			        	   		if (MainMenu.loggedIn == 1){
				        	   			// The button's label stands for the state: only the two
				        	   			// exact labels lead to a request, so any other text, such
				        	   			// as the blank shown while CheckFavorite runs, makes a tap
				        	   			// do nothing.
				        	   			String favtext = (String) favoritesbutton.getText();
	
				        	   			if ("Remove from Favorites".equals(favtext)){
				        	   				
				        					if (isNetworkAvailable()==false){
				        	            		final Toast toast = Toast.makeText(getApplicationContext(), "This app requires an internet connection", Toast.LENGTH_LONG);
				        	            		toast.show();
				        	            	}
				        					else{
				        		            	// The label flips as soon as the request starts,
				        		            	// before the server answers, and it is not changed
				        		            	// back if the request fails.
				        		            	new RatingAction().execute(removefavs);

				        	   				favoritesbutton.setText("Add to Favorites");
				        					}
				        	   			}
				        	   			else if ("Add to Favorites".equals(favtext)){
				        	   			
				        	   				if (isNetworkAvailable()==false){
				        	            		final Toast toast = Toast.makeText(getApplicationContext(), "This app requires an internet connection", Toast.LENGTH_LONG);
				        	            		toast.show();
				        	            	}
				        					else{
				        		            	new RatingAction().execute(addfavs);
				        	   	
				        	   				favoritesbutton.setText("Remove from Favorites");
				        					}
				        	   		
				        	   			}
			        	   		}
			        	   		else{
			        	   			final Toast toast = Toast.makeText(getApplicationContext(), "You must be logged in to add to favorites", Toast.LENGTH_LONG);
			        	   			toast.show();
			        	   		}
					     
					     }
			        	  });
		        	  
		        	// The rating is sent through nameValuePairs, unlike the favourite toggle,
		        	// which uses nameValuePairs2.
		        	ratingbutton.setOnClickListener(new OnClickListener() {
			        	   		
			        	   		public void onClick(View v) { 
			        	   			
			        	   			if (MainMenu.loggedIn == 1){

				        	   			// Each tap appends another songid, user_name and rating
				        	   			// set to nameValuePairs, after the pairs the row tap put
				        	   			// there.
				        	   			nameValuePairs.add(new BasicNameValuePair("songid", songidd));
				        	   			nameValuePairs.add(new BasicNameValuePair("user_name", MainMenu.USER_NAME));
				        	   			
				        	   			// getRating returns a float that is boxed here, so
				        	   			// toString gives text such as "4.0".
				        	   			custratingvalue = customrating.getRating();
	
				        	   			String finalrating = custratingvalue.toString();
				        	   			
				        	   			nameValuePairs.add(new BasicNameValuePair("rating",finalrating));
	
				        	   			if (isNetworkAvailable() == false){
				        	   				final Toast toast = Toast.makeText(getApplicationContext(), "This app requires an internet connection", Toast.LENGTH_LONG);
				        	   				toast.show();
				        				}
				        				else{
				        					new SubmitRating().execute(ratedphp);
				        				}

			        	      	}
			        	    	else{
			        	    		final Toast toast = Toast.makeText(getApplicationContext(), "You must be logged in to rate a song", Toast.LENGTH_LONG);
			        	    		toast.show();  	
			        	    	}
			        	   			
					    	 }
			        	  });
		        	  
	                    }
	     	 	});
	         	  
	         }

	         return v;
	     }
	     
	}
	
/**
 * Holds one comment's user id, text and formatted time, exactly as the reply gave them.
 */
public class CommentRecord {
    
	public String userz, commentz, timez;

    public CommentRecord(String userz, String commentz, String timez) {
        
    		this.userz = userz;
            this.commentz = commentz;
            this.timez = timez;

    }
}

/**
 * Binds CommentRecords from the comments list to comment rows. The ListView wraps this adapter
 * together with its header and footer, so the position received here counts comments only.
 */
public class UserItemAdapter5 extends ArrayAdapter<CommentRecord> {

	     ArrayList<CommentRecord> comments;
	     private Activity activity;
	     public ImageManager imageManager;
	    
	     public UserItemAdapter5(Activity a, int textViewResourceId, ArrayList<CommentRecord> objects) {
	          super(a, textViewResourceId, objects);
	          comments = objects;
	          activity = a;
	          imageManager = new ImageManager(activity.getApplicationContext());
	     }
	       
	     public class ViewHolder{
	         
	    	 public TextView username;
	    	 public TextView message;
	    	 public TextView date;
	  

	     }
	      
	     @Override
	     public View getView(int position, View convertView, ViewGroup parent) {
	         View v = convertView;
	         
	         // A new row is inflated only when there is no view to recycle; otherwise the holder
	         // comes back from the view's tag.
	         if (v == null) {

	             LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	             v = vi.inflate(R.layout.comment_listitem, null);
	             // One holder field shared by every row, valid only while the current row is being
	             // bound.
	             commentHolder = new ViewHolder();
	             commentHolder.username = (TextView) v.findViewById(R.id.cmUsername);
	             commentHolder.message = (TextView) v.findViewById(R.id.cmMessage);
	             commentHolder.date = (TextView) v.findViewById(R.id.cmDate);
	             
	             v.setTag(commentHolder);

	         }

	         else
	             commentHolder=(ViewHolder)v.getTag();

	         final CommentRecord comment = (CommentRecord) comments.get(position);
	         
	         if (comment != null){
	        	 
	             commentHolder.username.setText(comment.userz);
	             commentHolder.message.setText(comment.commentz);
	             commentHolder.date.setText(comment.timez);
	        	 
	         }
	         return v;
	     }
	}
	
	/**
	 * Writes the static login state and download count back, so the next start reads them;
	 * onDestroy writes the same three keys again.
	 */
	@Override
	public void onStop() {
	   super.onStop();

	   // The preferences are fetched again here before a new editor is opened.
	   settings = getSharedPreferences("MyPrefsFile", 0);
	     editor = settings.edit();
	     
	     editor.putString("USER_NAME", MainMenu.USER_NAME);
	     editor.putInt("LOGGED_IN", MainMenu.loggedIn);
	     editor.putInt("DOWNLOAD_COUNT", MainMenu.DOWNLOAD_COUNT);

	     editor.commit();
	}
	
	@Override
	public void onDestroy() {
	   super.onDestroy();

	   settings = getSharedPreferences("MyPrefsFile", 0);
	     editor = settings.edit();
	     
	     editor.putString("USER_NAME", MainMenu.USER_NAME);
	     editor.putInt("LOGGED_IN", MainMenu.loggedIn);
	     editor.putInt("DOWNLOAD_COUNT", MainMenu.DOWNLOAD_COUNT);

	     editor.commit();
	}

	/**
	 * Loads the comments of the song whose id is in nameValuePairs. It posts the pairs, parses
	 * user_id, comment and format from each element, appends a CommentRecord per element on the UI
	 * thread and redraws once at the end. A reply that cannot be read cancels it for a retry.
	 */
	private class CommentList extends AsyncTask<String, CommentRecord, JSONArray> {
	    
		JSONArray jArray;
	    String result = null;
	    CommentRecord comment;
	    InputStream is = null;
	    StringBuilder sb=null;
	    String[] user=null, user_comment=null, comment_date=null;
	    
	   @Override
	    protected JSONArray doInBackground(String... link) {
	    	
	    	URI geturi = null;
			try {
				geturi = new URI(link[0]);
			} catch (URISyntaxException e1) {
				e1.printStackTrace();
			}
	    	
	    	//http post
	        try{
	            HttpClient httpclient = new DefaultHttpClient();
	            HttpPost httppost = new HttpPost(geturi);
	            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	            HttpResponse response = httpclient.execute(httppost);
	            HttpEntity entity = response.getEntity();
	            
	            is = entity.getContent();
	            
	        }catch(Exception e){
	            Log.e("log_tag", "Error in http connection"+e.toString());
	        }
	        //convert response to string
	        try{
	            // "UTF8" is an alias Java accepts for the UTF-8 charset.
	            BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF8"),8);
	            sb = new StringBuilder();
	            // As in LoadList, an empty body becomes the text "null" plus a newline, which
	            // fails to parse instead of cancelling the task.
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
	        
	        if(result == null){
	        	
	        	// Kept for onCancelled, which passes it to the retry.
	        	commentlinkurl = link[0];
	        	cancel(true);
	        }
	        else{
    	
	        	try{
		            jArray = new JSONArray(result);
		            
		            user = new String[jArray.length()];
		            user_comment = new String[jArray.length()];
		            comment_date = new String[jArray.length()];
		            
		            for(int i=0;i<jArray.length();i++){

		            	
		                final JSONObject json_data = jArray.getJSONObject(i);
		                user[i]=json_data.getString("user_id");
		                user_comment[i]=json_data.getString("comment");
		                comment_date[i]=json_data.getString("format");
		                
		              comment = new CommentRecord(user[i], user_comment[i], comment_date[i]);
		              
		              publishProgress(comment);

		      }
	        	} catch(JSONException e){
		            e.printStackTrace();
		        } catch(ParseException e1){
		            e1.printStackTrace();
		        }  
	        }
	          
	    return(null);
	   }
	   
	   @Override
	       protected void onProgressUpdate(CommentRecord... progress) {
		   // Rows are added without a notify; the list is redrawn once in onPostExecute.
		   comments.add(progress[0]);
	    }
	   
	   @Override
	          protected void onPostExecute(JSONArray jArray) {
	       
		   // Runs after every element has been published, so the whole list appears in one redraw.
		   commentAdapter.notifyDataSetChanged();
	   
	   }
	   
	   @Override
	       protected void onPreExecute() {
	  
		   // Clearing through the adapter empties comments, so a reload replaces the old comments
		   // instead of adding to them.
		   commentAdapter.clear();
	  
	   }

	    @Override
	    protected void onCancelled() {
	    	
	    	// retry with the link that failed, a little later while the screen is open
	    	MainMenu.retryLater(Favorites.this, new CommentList(), commentlinkurl);
	    }

	 }
	
	/**
	 * Posts nameValuePairs to the link it is given and ignores the answer; it is used to count
	 * views, plays and downloads. The reply body is closed unread, and failures are only logged.
	 */
	private class LoadView extends AsyncTask<String, UserRecord, JSONArray> {
	    
	    InputStream is = null;
	    
	   @Override
	    protected JSONArray doInBackground(String... link) {
	    	
	    	URI geturi = null;
			try {
				geturi = new URI(link[0]);
			} catch (URISyntaxException e1) {
				e1.printStackTrace();
			}
	    	
	    	//http post
	        try{
	            HttpClient httpclient = new DefaultHttpClient();
	            HttpPost httppost = new HttpPost(geturi);
	            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	            HttpResponse response = httpclient.execute(httppost);
	            HttpEntity entity = response.getEntity();
	            
	            is = entity.getContent();
	            // The body is closed as soon as it is obtained, since nothing from it is used.
	            is.close();
	            
	        }catch(Exception e){
	            Log.e("log_tag", "Error in http connection"+e.toString());
	        }
	             
	    return(null);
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
	
	/**
	 * Posts a comment using the pairs in nameValuePairs. When the post goes through, onPostExecute
	 * reloads the comments, clears the box and thanks the user; when it throws, the task is
	 * cancelled and only the failure toast shows.
	 */
	private class LoadComment extends AsyncTask<String, UserRecord, JSONArray> {
	    
	    InputStream is = null;
	    
	   @Override
	    protected JSONArray doInBackground(String... link) {
	    	
	    	URI geturi = null;
			try {
				geturi = new URI(link[0]);
			} catch (URISyntaxException e1) {
				e1.printStackTrace();
			}
	    	
	    	//http post
	        try{
	            HttpClient httpclient = new DefaultHttpClient();
	            HttpPost httppost = new HttpPost(geturi);
	            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	            HttpResponse response = httpclient.execute(httppost);
	            HttpEntity entity = response.getEntity();
	            
	            is = entity.getContent();
	            is.close();
	            
	        }catch(Exception e){
	            Log.e("log_tag", "Error in http connection"+e.toString());
	            // the comment was not sent: it stays in the box and nobody is thanked
	            cancel(true);
	        }
	             
	    return(null);
	   }
	   
	   @Override
	       protected void onProgressUpdate(UserRecord... progress) {

	    }
	   
	   @Override
	    protected void onCancelled() {
		   final Toast toast = Toast.makeText(getApplicationContext(), "Failed to post comment.. try again", Toast.LENGTH_LONG);
		   toast.show();
	   }
	   
	   @Override
	          protected void onPostExecute(JSONArray jArray) {
	       
	   	 if (isNetworkAvailable() == false){
			final Toast toast = Toast.makeText(getApplicationContext(), "This app requires an internet connection", Toast.LENGTH_LONG);
			toast.show();
		} else {
			
			// The reload posts the same nameValuePairs, which still carry the song id set by the
			// row tap.
			new CommentList().execute(commentlist);

		}
	   	 
		   	// The box is cleared only on this path, after a post that didn't throw.
		   	editComment.setText("");
	   
	   	 	final Toast toast = Toast.makeText(getApplicationContext(), "Thank you for your feedback!", Toast.LENGTH_SHORT);
		    toast.show();
		    
	   }
	   
	   @Override
	       protected void onPreExecute() {
	  
	   }

	 }
	
	/**
	 * Posts nameValuePairs2, the song id and viewer, to the add or remove link behind a progress
	 * dialog. The answer is closed unread, an exception is only logged, and "Favorites updated"
	 * shows either way.
	 */
	private class RatingAction extends AsyncTask<String, UserRecord, JSONArray> {
	    
	    InputStream is = null;
	    
	   @Override
	    protected JSONArray doInBackground(String... link) {
	    	
	    	URI geturi = null;
			try {
				geturi = new URI(link[0]);
			} catch (URISyntaxException e1) {
				e1.printStackTrace();
			}
	    	
	    	//http post
	        try{
	            HttpClient httpclient = new DefaultHttpClient();
	            HttpPost httppost = new HttpPost(geturi);
	            // nameValuePairs2 is used so that this request carries none of the comment or
	            // rating pairs appended to the other list.
	            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs2));
	            HttpResponse response = httpclient.execute(httppost);
	            HttpEntity entity = response.getEntity();
	            
	            is = entity.getContent();
	            is.close();
	            
	        }catch(Exception e){
	            Log.e("log_tag", "Error in http connection"+e.toString());
	        }
	             
	    return(null);
	   }
	   
	   @Override
	       protected void onProgressUpdate(UserRecord... progress) {

	    }
	   
	   @Override
	          protected void onPostExecute(JSONArray jArray) {
	       
		   // Closes the progress dialog from onPreExecute unless a task started later replaced the
		   // field.
		   if(dialog.isShowing()){
			    dialog.dismiss();   
				}
		   
	   		final Toast toast = Toast.makeText(getApplicationContext(), "Favorites updated", Toast.LENGTH_LONG);
	           toast.show();

	   }
	   
	   @Override
	       protected void onPreExecute() {
		   
		   dialog = ProgressDialog.show(Favorites.this, "", 
                   "Updating favorites...", true);
	  
	   }

	 }
	
	/**
	 * Posts the rating pairs and reads back an array of rated flags; onPostExecute picks the toast
	 * from the first flag. A reply that cannot be read cancels the task so that onCancelled
	 * retries it with the same link.
	 */
	private class SubmitRating extends AsyncTask<String, UserRecord, JSONArray>{
		
		JSONArray jArray;
	    InputStream is = null;
	    StringBuilder sb = null;
	    String result = null;

	   @Override
	    protected JSONArray doInBackground(String... link) {
		   
		   URI geturi = null;
			try {
				geturi = new URI(link[0]);
			} catch (URISyntaxException e1) {
				e1.printStackTrace();
			}
	    	
	    	//http post
	        try{
	            HttpClient httpclient = new DefaultHttpClient();
	            HttpPost httppost = new HttpPost(geturi);
	            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	            HttpResponse response = httpclient.execute(httppost);
	            HttpEntity entity = response.getEntity();
	            
	            is = entity.getContent();
	            
	        }catch(Exception e){
	            Log.e("log_tag", "Error in http connection"+e.toString());
	        }
	        //convert response to string
	        try{
	            BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF8"),8);
	            sb = new StringBuilder();
	            // An empty body becomes the text "null", whose parse fails and leaves rateresult
	            // null, so the failure toast shows.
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
	        
	        if(result == null){
	        	
	        	submitratinglink = link[0];
	        	cancel(true);
	        }
	        else{
	          	
	        	// a reply that can't be parsed leaves no earlier rating's result behind
	        	rateresult = null;
	        	try{
		            jArray = new JSONArray(result);
		            
		            // Sized to the reply, so an empty array gives a length of 0, which
		            // onPostExecute treats as a failure.
		            rateresult = new int[jArray.length()];
		            
		            for(int i=0; i<jArray.length(); i++){			
		                
		                final JSONObject json_data = jArray.getJSONObject(i);
		                
		                rateresult[i]=json_data.getInt("rated");

		              
		            }
	        	} catch(JSONException e){
		            e.printStackTrace();
		        } catch(ParseException e1){
		            e1.printStackTrace();
		        }  
	        }
	          
	    return(null);
	   }
	   
	   @Override
	       protected void onProgressUpdate(UserRecord... progress) {

	    }
	   
	   @Override
	          protected void onPostExecute(JSONArray jArray) {
	       
		   if(dialog.isShowing()){
			    dialog.dismiss();   		    
			    }
		   
		   // A null or empty result shows the failure toast. Otherwise only element 0 decides: a
		   // value of 1 shows "Rating updated", and any other value, 0 for example, shows "Rating
		   // submitted".
		   if(rateresult == null || rateresult.length == 0){
			   
			   final Toast toast = Toast.makeText(getApplicationContext(), "Failed to submit.. try again", Toast.LENGTH_LONG);
			   toast.show();
			   
		   }
		   
		   else if(rateresult[0] == 1){
			   
			   final Toast toast = Toast.makeText(getApplicationContext(), "Rating updated", Toast.LENGTH_LONG);
		           toast.show();
			   
		   }
		   
		   else{

			   final Toast toast = Toast.makeText(getApplicationContext(), "Rating submitted", Toast.LENGTH_LONG);
			   toast.show();
			   
		   }
		   
	   }
	   
	   @Override
	       protected void onPreExecute() {
		   
		   // Indeterminate dialog, closed in onPostExecute or onCancelled.
		   dialog = ProgressDialog.show(Favorites.this, "", 
                   "Submitting rating...", true);
	  
	   }

	    @Override
	    protected void onCancelled() {
	    	
	    	if(dialog.isShowing()){
			    dialog.dismiss();   		    
			    }
	    	// Cancelling happens only when the reply could not be read, and submitratinglink holds
	    	// the link for this retry.
	    	MainMenu.retryLater(Favorites.this, new SubmitRating(), submitratinglink);
	    }
 }
	
	/**
	 * Asks whether the open song is marked as a favourite, by posting nameValuePairs2 and reading
	 * a counter. While it runs, the favourite button is blank with a spinner; afterwards its label
	 * is set to Add or Remove. An unreadable reply, or one that fails to parse, cancels the check
	 * so that it is retried.
	 */
	private class CheckFavorite extends AsyncTask<String, UserRecord, JSONArray>{
		
		JSONArray jArray;
	    InputStream is = null;
	    StringBuilder sb = null;
	    String result = null;

	   @Override
	    protected JSONArray doInBackground(String... link) {
		   
		   URI geturi = null;
			try {
				geturi = new URI(link[0]);
			} catch (URISyntaxException e1) {
				e1.printStackTrace();
			}
	    	
	    	//http post
	        try{
	            HttpClient httpclient = new DefaultHttpClient();
	            HttpPost httppost = new HttpPost(geturi);
	            // Sends only the song id and viewer, never the comment or rating pairs.
	            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs2));
	            HttpResponse response = httpclient.execute(httppost);
	            HttpEntity entity = response.getEntity();
	            
	            is = entity.getContent();
	            
	        }catch(Exception e){
	            Log.e("log_tag", "Error in http connection"+e.toString());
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
	        	try{
	        		is.close();
	        	}catch(Exception e){
	        	}
	        }
	        
	        if(result == null){
	        	
	        	checkfavlink = link[0];
	        	cancel(true);
	        }
	        else{
	          	
	        	try{
		            jArray = new JSONArray(result);
		            
		            // Sized to the element count, although only index 0 is written.
		            favresult = new int[jArray.length()];

		            for(int i=0; i<jArray.length(); i++){		
		                
		                // Stops the loop once the task has been cancelled.
		                if(isCancelled()){break;}
		                
		                final JSONObject json_data = jArray.getJSONObject(i);
		                
		                // Every element writes to index 0, so with several elements the last
		                // counter wins; counters of 2 and then 0, for example, leave 0.
		                favresult[0] = json_data.getInt("counter");	

		            }
	        	} catch(JSONException e){
		            e.printStackTrace();
		            // this check is cancelled and made again with its link
		            checkfavlink = link[0];
		            cancel(true);
		        } catch(ParseException e1){
		            e1.printStackTrace();
		            checkfavlink = link[0];
		            cancel(true);
		        }  
	        }
	        
	    return(null);
	   }
	   
	   @Override
	       protected void onProgressUpdate(UserRecord... progress) {

	    }
	   
	   @Override
	          protected void onPostExecute(JSONArray jArray) {
		   
		   // an empty reply leaves the button as it is
		   if (favresult != null && favresult.length != 0){
		   // Any counter above 0 means the song is marked, so the button offers removal; 0 or less
		   // offers adding.
		   if (favresult[0] > 0){
			   
			   favoritesbutton.setText("Remove from Favorites");
			   favprogress.setVisibility(View.GONE);
			   
		   }
		   else{
			   favoritesbutton.setText("Add to Favorites");
			   favprogress.setVisibility(View.GONE);
		   }
		   }
		   

	   }
	   
	   @Override
	       protected void onPreExecute() {
		   
			// The blank label stops the favourite button from acting until the answer sets one of
			// its two labels.
			favprogress.setVisibility(View.VISIBLE);
		   	favoritesbutton.setText("");
		   	favprogress.setVisibility(View.VISIBLE);

	  
	   }
	   
	    @Override
	    protected void onCancelled() {
	    	
	    	// checkfavlink is set on every path that cancels, so the retry posts to the same link.
	    	MainMenu.retryLater(Favorites.this, new CheckFavorite(), checkfavlink);
	    }
 }
	
	/**
	 * Downloads the song at the given URL into the download folder of external storage and shows
	 * its progress in an ongoing notification. The file name comes from songdownload_name, and
	 * downloadFlag stays at 1 for the whole run. The result string tells onPostExecute which toast
	 * to show.
	 */
	public class DownloadFile2 extends AsyncTask<String, Integer, String> {
		
        String SDCardRoot;
    	Notification notification;
        NotificationManager notificationManager;

        @Override
		protected void onPreExecute() {
        	
        	// Set on the UI thread before the background step begins, so a second tap during the
        	// download is refused.
        	MainMenu.downloadFlag = 1;

    		Intent intent = new Intent(Favorites.this, Favorites.class);
    		
    		// Tapping the notification opens this screen.
    		PendingIntent pendingIntent = PendingIntent.getActivity(Favorites.this, 0,
    				intent, 0);
    		
    		notification = new Notification(R.drawable.notificon, "DOWNLOADING: " + songdownload_name, System.currentTimeMillis());
    		// An ongoing notification can't be swiped away; onPostExecute cancels it.
    		notification.flags = notification.flags | Notification.FLAG_ONGOING_EVENT;
    		notification.contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.download_progress);
    		notification.contentIntent = pendingIntent;
    		notification.contentView.setTextViewText(R.id.percentage, "0%");
    		notification.contentView.setTextViewText(R.id.status_text, "DOWNLOADING: " + songdownload_name);
    		notification.contentView.setProgressBar(R.id.status_progress, 100, 0, false);
    		getApplicationContext();
    		notificationManager = (NotificationManager) Favorites.this.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
    		// Id 7 is shared by the first post, every update and the cancel, so each replaces the
    		// one notification.
    		notificationManager.notify(7, notification);
        	
        }

        @Override
		protected String doInBackground(String... songurl) {
           // kept out here so that a failed download releases them too
           HttpURLConnection urlConnection = null;
           FileOutputStream fileOutput = null;
           InputStream inputStream = null;
           try {

               URL url = new URL(songurl[0]);
               urlConnection = (HttpURLConnection) url.openConnection();
               urlConnection.setRequestMethod("GET");
               urlConnection.setDoInput(true);

               urlConnection.connect();

               // The download folder on external storage, keeping its trailing slash for the
               // toast.
               SDCardRoot = Environment.getExternalStorageDirectory()+"/download/";

               File file = new File(SDCardRoot,songdownload_name+".mp3");
               // The canonical path check turns away names that would resolve outside the folder,
               // such as one containing "../"; the IOException thrown is caught below and the
               // result is "failed".
               String basePath = new File(SDCardRoot).getCanonicalPath() + File.separator;
               if (!file.getCanonicalPath().startsWith(basePath)) {
                   throw new IOException("Invalid file name: " + songdownload_name);
               }

               fileOutput = new FileOutputStream(file);

               inputStream = urlConnection.getInputStream();

               // The percentage is worked out from the server's content length: with 4,000,000
               // bytes expected, 1,024,000 bytes read gives 25.6, which truncates to 25.
               int totalSize = urlConnection.getContentLength();
               int downloadedSize = 0;

               byte[] buffer = new byte[1024];
               int bufferLength = 0;
               int previousProgress = 0;

               while ( (bufferLength = inputStream.read(buffer)) > 0 ) {
                   fileOutput.write(buffer, 0, bufferLength);
                   downloadedSize += bufferLength;
                   int myProgress = (int) ((double) downloadedSize / totalSize * 100.0);
                   // Only values above 1 that have grown are published, so each percentage reaches
                   // the notification once, and 0 and 1 never do.
                   if(myProgress>1 && myProgress>previousProgress){
                       previousProgress = myProgress;
                       publishProgress(myProgress);
                   }
               }
               // Closed before the scan request, so the file on disk is complete when it is
               // scanned.
               fileOutput.close();
               
               // the media scanner is asked to add the new file
               sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
               
               // Reached only when the whole stream has been read.
               return "success";

           } catch (MalformedURLException e) {
               e.printStackTrace();
           } catch (IOException e) {
               e.printStackTrace();
           } finally {
               // Streams and the connection are released on both success and failure; a second
               // close of the file stream after success is harmless.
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
           // Reached only after one of the exceptions above.
           return "failed";
        }

        @Override
		protected void onProgressUpdate(Integer... progression) {
            String percent = progression[0].toString();

            // The bar's maximum of 100 matches the percentage scale.
            notification.contentView.setProgressBar(R.id.status_progress, 100, progression[0], false);
    		notification.contentView.setTextViewText(R.id.percentage, percent+"%");
    		notificationManager.notify(7, notification);

        }

        @Override
		protected void onPostExecute(String result) {
        	
        	// The progress notification is removed before the result toast shows.
        	notificationManager.cancel(7);
        	final Toast toast = Toast.makeText(getApplicationContext(), "success".equals(result) ? songdownload_name + " downloaded to: "+SDCardRoot
        			: songdownload_name + " could not be downloaded.. try again", Toast.LENGTH_LONG);
        	toast.show();
        	// The count goes up whichever result came back, and it is saved to preferences
        	// straight away.
        	MainMenu.DOWNLOAD_COUNT = MainMenu.DOWNLOAD_COUNT + 1;
        	editor = settings.edit();
        	editor.putInt("DOWNLOAD_COUNT", MainMenu.DOWNLOAD_COUNT).commit();
        	
        	// Cleared last, which lets the next download start.
        	MainMenu.downloadFlag = 0;

        }
	}

	private boolean isNetworkAvailable(){
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
	    
	    // getActiveNetworkInfo returns null when there is no default network; a network that
	    // exists but isn't connected also counts as unavailable.
	    return networkInfo != null && networkInfo.isConnected(); 
	}
}
