/*
 * Shows a FAQ web page in a WebView, loading it only when a network is connected. The page's own
 * address stays inside the view, while any other link it opens is sent to an outside app through
 * ACTION_VIEW. A separate loading dialog opens when a page starts and closes when it finishes. The
 * screen also has the same shared parts as RegisterActivity: footer play and pause, search, share,
 * home, a drop-down with refresh, logout and contact, and login state saved to preferences on stop
 * and destroy.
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvivik.musicvaultfree.R;
import com.mobclix.android.sdk.Mobclix;

public class faq extends Activity{
	
	static LinearLayout faqLayout;
	RelativeLayout mainLayout;
	EditText edit;
	Dialog dialog;
	// the page-loading dialog, apart from the search dialog
	Dialog loadingDialog;
	DemoPopupWindow dw;
	Button refresh;
	WebView mWebView;
	SharedPreferences settings;
	SharedPreferences.Editor editor;
	TextView tvAdSpace;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	     super.onCreate(savedInstanceState);
	     setContentView(R.layout.webview);
	     
	   //Restore preferences
	     settings = getSharedPreferences("MyPrefsFile", 0);
	     // Restores the static login fields from the shared preference file before anything on
	     // this screen reads them.
	     MainMenu.loggedIn = settings.getInt("LOGGED_IN", 0);
	     MainMenu.USER_NAME = settings.getString("USER_NAME", null);
	     MainMenu.DOWNLOAD_COUNT = settings.getInt("DOWNLOAD_COUNT", 0);
	     
	     Mobclix.onCreate(this);
	     
	     // The footer copies the visibility of MainMenu.ll2 when that view exists; otherwise it
	     // keeps the layout's own visibility.
	     faqLayout = (LinearLayout)findViewById(R.id.faqfooter);
	     if(MainMenu.ll2 != null){
	    	int vis = MainMenu.ll2.getVisibility();
	    	faqLayout.setVisibility(vis);
	     }
		
        mWebView = (WebView) findViewById(R.id.webview);
        // JavaScript and plugins are enabled for the page, and background colour 0 makes the view
        // transparent so the layout behind it shows through.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setPluginsEnabled(true);
        mWebView.setBackgroundColor(0);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Setting the client before loadUrl makes its link handling and loading dialog apply to
        // the very first load as well.
        mWebView.setWebViewClient(new HelloWebViewClient());
        
        // Without a connected network the page is never requested and the view stays empty; the
        // user sees only the toast.
        if (!isNetworkAvailable())
        {
 			Toast toast = Toast.makeText(getApplicationContext(), "This app requires an internet connection", Toast.LENGTH_LONG);
 			toast.show();
        } else {
        	mWebView.loadUrl("https://songhub.example/faq/");
        }
        
        Button playsong = (Button)findViewById(R.id.btnPlay);
		Button pause = (Button)findViewById(R.id.btnPause);
		
		pause.setOnClickListener(new View.OnClickListener() {
		     public void onClick(View v) {
		    	 
		    	 // Taps reach MyService only when MainMenu marks the service as running with 1.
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
	
	@Override
	    public void onConfigurationChanged(Configuration newConfig) {
	      super.onConfigurationChanged(newConfig);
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
	
	/*******************Mandatory elements for all pages ***********************/
	public void onClickSearch(View v) {
		// Uses the same search_dialog layout and ids as the register screen's search.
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
					// Guards the dismiss in case the dialog has already closed.
					if(dialog.isShowing()){
						dialog.dismiss();
					}
					String query = edit.getText().toString();
					// The upper-cased query goes to SongList with method code 55, matching the
					// other screens' search.
					query =  query.toUpperCase();
					
					Intent searchIntent = new Intent(faq.this, SongList.class);
					searchIntent.putExtra("query", query);
					searchIntent.putExtra("method", 55);
					searchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(searchIntent);
					
				}	
			});
	}
	
	public void onClickHome(View v) {
		Intent intent = new Intent(this, MainMenu.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);
		finish();
	}
	
	public void onClickGenre(View v) {
		dw = new DemoPopupWindow(v);
		dw.showLikePopDownMenu();
	}
	/*********************Final mandatory elements Block ********************/
	
	@Override
	public void onStop(){
		 // Writes the static login fields back so the next screen's onCreate restores them;
		 // onDestroy does the same writes.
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
	
	/**
	 * Checks the network state
	 */
	private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager 
              = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network, so the result is false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
	
	// keeps the FAQ page in the web view and opens every other link in an external app
    private class HelloWebViewClient extends WebViewClient {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
        		// Always returns true, so the WebView never loads a URL on its own: the FAQ
        		// address is reloaded here explicitly, and any other URL opens in whatever app
        		// handles ACTION_VIEW.
        		if ("https://songhub.example/faq/".equals(url))
        	    {
        			view.loadUrl(url);
        	    } else {
        	    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        	    	startActivity(intent);
        	    }
        		return true;
            }
            
            @Override
    		public void onPageStarted(WebView view, String url, Bitmap favicon) {
    		    // a page that starts loading again keeps the one loading dialog
    		    if (loadingDialog == null || !loadingDialog.isShowing()) {
    		    // Cancelable so the user can close it with back if the page never finishes
    		    // loading.
    		    loadingDialog = ProgressDialog.show(faq.this, "", "Loading. Please wait...", true);
    		    loadingDialog.setCancelable(true); 
    		    }
    		}
    		
    		@Override
    		public void onPageFinished(WebView view, String url) {
    			// The null check covers a finish event that arrives when no dialog has been shown.
    			if(loadingDialog != null && loadingDialog.isShowing()){
    				loadingDialog.dismiss();
    			}
    			
    		} 
    	    
    }
    
    /**
     * Drop-down for this screen; its onCreate builds popup_grid_layout with refresh, logout and
     * contact buttons, while its own onClick does nothing.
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
	        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.popup_grid_layout, null);
	
	        refresh = (Button) root.findViewById(R.id.one);
	        refresh.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View v) {
	        		dw.dismiss();
	        		// reload fetches the current URL again, which is the FAQ page because other
	        		// links leave the view.
	        		mWebView.reload();

	        		
	        	}
	        });
	        
	        Button logout = (Button) root.findViewById(R.id.genrelogout);
	        logout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dw.dismiss();
						// Logout clears the static fields and the stored values together, so later
						// onStop writes keep the logged-out state.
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
	        
	        Button contact = (Button) root.findViewById(R.id.genrecontact);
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

}
