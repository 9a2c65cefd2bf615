/*
 * Shows a full-screen web ad wall with a toolbar of share, search, home and menu actions. When
 * closed, it returns to the screen named by the launching intent's "class" extra. onCreate sets up
 * the WebView and loads the wall only when a network connection is active. HelloWebViewClient then
 * sends each tapped link out to another app and keeps a progress dialog up while a page loads.
 * Login state lives in MainMenu's static fields: the drop-down menu can clear it, and onStop and
 * onDestroy write it to the "MyPrefsFile" preferences.
 */
package com.melvivik.musicpromotion;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.melvivik.musicvaultfree.R;
import com.mobclix.android.sdk.Mobclix;

public class AppWall extends Activity {
	
	/**
	 * The search dialog; each tap on Search replaces it with a newly built one.
	 */
	Dialog dialog;
	// the page-loading dialog, apart from the search dialog
	Dialog loadingDialog;
	WebView mWebView;
	Button closeButton;
	SharedPreferences settings;
	SharedPreferences.Editor editor;

	EditText edit;
    DemoPopupWindow dw; 
    static LinearLayout adLayout;
    
    /**
     * Which screen the close button returns to: 0 Radio, 1 SongList, 2 Leaderboards, 3 Favorites.
     * It is read once in onCreate and is 0 when the extra is absent.
     */
    Integer classIntent;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appwall);
        Mobclix.onCreate(this);
        
        classIntent = getIntent().getIntExtra("class", 0);
        
        closeButton = (Button)findViewById(R.id.btnClose);
        closeButton.setOnClickListener(new OnClickListener() {
   		public void onClick(View v) {
   		   // Radio is brought forward with SINGLE_TOP so an instance already on top is reused,
   		   // while the other three clear the activities above them. A value outside 0 to 3 starts
   		   // nothing and only finishes this screen.
   		   if(classIntent == 0){
 			Intent intent = new Intent(AppWall.this, Radio.class);
 			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
 			startActivity(intent);
 		  }else if(classIntent == 1){
 			Intent intent = new Intent(AppWall.this,SongList.class);
 			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
 			startActivity(intent);
 		  }else if(classIntent == 2){
 			Intent intent = new Intent(AppWall.this,Leaderboards.class);
 			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
 			startActivity(intent);
 		  }else if(classIntent == 3){
 			  Intent intent = new Intent(AppWall.this, Favorites.class);
 			  intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
 			  startActivity(intent);
 	 		  }
 		  finish();
   		}
   		});
        
        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setPluginsEnabled(true);
        
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Installing this client is what routes link taps out of the WebView and drives the
        // loading dialog.
        mWebView.setWebViewClient(new HelloWebViewClient ());
        
        // With no active connection the WebView is left empty and only a toast is shown; nothing
        // here loads the wall later.
        if(!isNetworkAvailable()){ 
			Toast toast = Toast.makeText(getApplicationContext(), "This app requires an internet connection", Toast.LENGTH_LONG);
			toast.show();
		}else{
        mWebView.loadUrl("https://ad.leadboltads.net/show_app_wall?section_id=304543416");
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    } 
    
    /** Called when the user clicks the Share */
    public void onClickShare(View view) {
	   	 // A plain-text ACTION_SEND is wrapped in a chooser, so the user picks the sending app
	   	 // each time.
	   	 Intent sendIntent = new Intent();
	   	    sendIntent.setAction(Intent.ACTION_SEND);
	   	    sendIntent.setType("text/plain");
	   		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Music Vault on Android");
			sendIntent.putExtra(Intent.EXTRA_TEXT, "This Android app allows you to submit your own music to it for user feedback: http://market.android.com/details?id=com.melvivik.musicvaultfree");
			
			Intent chooserIntent = Intent.createChooser(sendIntent, "Share this app");
			this.startActivity(chooserIntent);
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
            	// The keyboard is hidden with the entry's window token before the dialog that owns
            	// that window is dismissed.
            	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    		imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
	    		
	    		if(dialog.isShowing()){
	    	           dialog.dismiss();
	    	        }

            	// The query is upper-cased before SongList gets it, so typing "rock" sends "ROCK",
            	// together with method code 55.
            	String query = edit.getText().toString();
            	query = query.toUpperCase();
            	Intent msgIntent = new Intent(AppWall.this, SongList.class);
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
	   	 // NO_HISTORY keeps the menu out of the back stack once it is left, and finish() removes
	   	 // this screen as well.
	   	 intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		 startActivity(intent);
		 finish();
    }
    
 // Shows the drop-down menu below the clicked view.
     public void onClickGenre(View view) { 
     		dw = new DemoPopupWindow(view);
     		dw.showLikePopDownMenu();
           } 
     
     private boolean isNetworkAvailable() {
 		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
 		    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo(); 
 		    // getActiveNetworkInfo returns null when no network is active, so both checks are
 		    // needed before reporting a connection.
 		    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
 	}
    
    @Override
    public void onStop() {
    	super.onStop();
    // Copies login state from MainMenu's static fields into preferences so it outlasts the
    // process; commit writes synchronously.
    settings = this.getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
    editor = settings.edit();
    editor.putString("USER_NAME", MainMenu.USER_NAME);
    editor.putInt("LOGGED_IN", MainMenu.loggedIn);
    editor.commit();
    }
    
    @Override
    public void onDestroy(){
    	super.onDestroy();
    settings = this.getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
    editor = settings.edit();
    editor.putString("USER_NAME", MainMenu.USER_NAME);
    editor.putInt("LOGGED_IN", MainMenu.loggedIn);
    editor.commit();
    }
    
 // Drop-down menu with logout and contact entries
    
 private class DemoPopupWindow extends BetterPopupWindow implements OnClickListener {
     /**
      * The anchor is the view the menu drops below; onCreate reads this.anchor for a context to
      * inflate with.
      */
     public DemoPopupWindow(View anchor) {
         super(anchor); 
     }

	@Override
     protected void onCreate() {
         // inflate layout
         LayoutInflater inflater =
                 (LayoutInflater) this.anchor.getContext().getSystemService(LAYOUT_INFLATER_SERVICE);
         ViewGroup root = (ViewGroup) inflater.inflate(R.layout.home_dropdown, null);
         
         Button logout = (Button) root.findViewById(R.id.homeone);
         logout.setOnClickListener(new OnClickListener() {

 			@Override
 			public void onClick(View v) {
 				dw.dismiss();
 				
 				// Logging out clears both the static fields and the saved keys, so the later saves
 				// in onStop and onDestroy keep the logged-out state.
 				if(MainMenu.loggedIn == 1){
	           		MainMenu.USER_NAME = null;
	           		MainMenu.loggedIn = 0;
	           		editor = getSharedPreferences("MyPrefsFile", MODE_PRIVATE).edit();
	           		editor.putString("USER_NAME", null).putInt("LOGGED_IN", 0).commit();
	           		Toast toast = Toast.makeText(getApplicationContext(), "You are now logged out", Toast.LENGTH_LONG);
	                toast.show();
	           	}else{
	           		Toast toast = Toast.makeText(getApplicationContext(), "You were not logged in", Toast.LENGTH_LONG);
	                toast.show();
	           	}
 			}
         });
         
         Button contact = (Button) root.findViewById(R.id.homecontact);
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
         
         setContentView(root);
     }

     @Override
     public void onClick(View v) {

         }
 	}
 
 private class HelloWebViewClient extends WebViewClient {
     @Override
     public boolean shouldOverrideUrlLoading(WebView view, String url) {
    	 // Every navigation inside the wall opens in another app through ACTION_VIEW, and
    	 // returning true stops the WebView from loading it itself.
    	 Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    	 startActivity(intent);
    	 
    	 return true;
     }
     
     @Override
     public void onPageStarted(WebView view, String url, Bitmap favicon) {
    	 // a page that starts loading again keeps the one loading dialog
    	 if (loadingDialog == null || !loadingDialog.isShowing()) {
     	loadingDialog = ProgressDialog.show(AppWall.this, "", 
  	              "Loading. Please wait...", true);
 		// The dialog is cancelable, so the back key can close it if a page never finishes loading.
 		loadingDialog.setCancelable(true);
    	 }
     }
     
     @Override
     public void onPageFinished(WebView view, String url) {
     // This is checked because a page can finish with no dialog showing, for example after the
     // user cancelled it.
     if (loadingDialog != null && loadingDialog.isShowing())
  	   loadingDialog.dismiss();
     }
 }
}
