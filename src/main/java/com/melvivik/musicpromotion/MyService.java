/*
 * Plays one song at a time from a URL in a started service whose player, notification and
 * notification manager are static, so screens can pause and resume through static methods.
 * onCreate reveals each screen's footer that is currently set (unless radioFlag is 1), creates the
 * player, sets MainMenu.serviceRunning and starts listening for ringing calls. onStartCommand
 * posts an ongoing notification and starts asynchronous preparation; playback begins in the
 * prepared callback. onDestroy releases the player, cancels the notification and hides the
 * footers. pauseSong and playSong use the static player and notification without null checks, so
 * they rely on onCreate and onStartCommand having run.
 */
package com.melvivik.musicpromotion;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.melvivik.musicvaultfree.R;

import java.io.IOException;

public class MyService extends Service {
	
	/**
	 * Null until the first prepare or error; onPrepared sets 0 and onError sets 1. Only 0 lets a
	 * ringing call pause playback.
	 */
	Integer error;
	String songurl;
	static MediaPlayer mediaPlayer;
	/**
	 * 1 while playing and 0 after pauseSong; playSong acts only when it is 0.
	 */
	static int pauseplay;
	static NotificationManager mNotificationManager;
	String songname;
	static NotificationManager notificationManagerPlay;
	Intent playIntent;
	static Notification notification;
	static CharSequence tickerText;
	static Notification notification4;
	PhoneStateListener listener;	
	TelephonyManager telephonyManager;
	
    SharedPreferences.Editor editor;
    SharedPreferences settings;
	
	/**
	 * Returning null means the service cannot be bound; it is used only through start requests.
	 */
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onCreate() {
		super.onCreate();
		// Each screen keeps its footer in a static field; every footer that is set is made visible
		// when playback starts, unless radioFlag is 1.
		if (RegisterActivity.registerLayout != null) {
			if (MainMenu.radioFlag != 1) {
				RegisterActivity.registerLayout.setVisibility(View.VISIBLE);
			}
		}
		if (LoginActivity.loginLayout != null) {
			if (MainMenu.radioFlag != 1) {
				LoginActivity.loginLayout.setVisibility(View.VISIBLE);
			}
		}
		if (SongList.ll != null) {
			if (MainMenu.radioFlag != 1) {
				SongList.ll.setVisibility(View.VISIBLE);
			}
		}
		if (GenreClass.ll3 != null) {
			if (MainMenu.radioFlag != 1) {
				GenreClass.ll3.setVisibility(View.VISIBLE);
			}
		}
		if (Favorites.favLayout != null) {
			if (MainMenu.radioFlag != 1) {
				Favorites.favLayout.setVisibility(View.VISIBLE);
			}
		}
		if (MainMenu.ll2 != null) {
			if (MainMenu.radioFlag != 1) {
				MainMenu.ll2.setVisibility(View.VISIBLE);
			}
		}
		if (Leaderboards.leaderboardLayout != null) {
			if (MainMenu.radioFlag != 1) {
				Leaderboards.leaderboardLayout.setVisibility(View.VISIBLE);
			}
		}
		if (TopTen.topLayout != null) {
			if (MainMenu.radioFlag != 1) {
				TopTen.topLayout.setVisibility(View.VISIBLE);
			}
		}
		if (faq.faqLayout != null) {
			if (MainMenu.radioFlag != 1) {
				faq.faqLayout.setVisibility(View.VISIBLE);
			}
		}
		if (Radio.radioLayout != null) {
			if (MainMenu.radioFlag != 1) {
				Radio.radioLayout.setVisibility(View.VISIBLE);
			}
		}
		
		// One player per service lifetime, reused for each start command through reset.
		mediaPlayer = new MediaPlayer();
		// Starts at 1, so playSong does nothing until a pause has happened.
		pauseplay=1;
		MainMenu.serviceRunning = 1;
		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);  
    	listener = new PhoneStateListener() {
    		
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
            		switch (state)
                {
                case TelephonyManager.CALL_STATE_RINGING:
                	// An incoming call pauses playback only after a successful prepare has set
                	// error to 0; before the first prepare it is still null.
                	if (error != null && error == 0) {
	                    if (mediaPlayer!=null) {
	                    	if (mediaPlayer.isPlaying())
	                    	pauseSong();
	                    }
                	}
                    break;

                }
                    
            }
    	};
    	// Registered here and removed in onDestroy; without the removal, calls would keep reaching
    	// the static player after it is released.
    	telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
	}
	
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent,flags,startId);
		// A null intent keeps the previous song URL and name.
		if (intent!=null) {
			songurl = intent.getExtras().getString("songURL");
			songname = intent.getExtras().getString("songNAME");
		}
		if (MainMenu.radioFlag != 1) {
			Toast toast = Toast.makeText(getApplicationContext(), "Now Playing: " + songname, Toast.LENGTH_LONG);
			toast.show();
		}
		// Picks the screen the notification reopens from SongList.theclass; any other value falls
		// back to SongList. SINGLE_TOP reuses that screen when it is already on top.
		if (SongList.theclass == "SongList") {
			playIntent = new Intent(this, SongList.class);
		}
		else if (SongList.theclass == "Favorites") {
			playIntent = new Intent(this, Favorites.class);
		}
		else if (SongList.theclass == "TopTen") {
			playIntent = new Intent(this, TopTen.class);
		}
		else if (SongList.theclass == "Radio") {
			playIntent = new Intent(this, Radio.class);
		}
		else playIntent = new Intent(this, SongList.class);
		playIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, playIntent, 0);
		notification = new Notification(R.drawable.playicon, "Buffering...",
				System.currentTimeMillis());
		notification.contentView = new RemoteViews(getPackageName(), R.layout.custom_notification2);
		
		notification.contentIntent = pendingIntent;
		if (MainMenu.radioFlag != 1) {
			if (SongList.bitmap != null) {
				notification.contentView.setImageViewBitmap(R.id.notifimage, SongList.bitmap);
			}
			else {
				notification.contentView.setImageViewResource(R.id.notifimage, R.drawable.icon);
			}
		}
		else {
			if (Radio.bitmap != null) {
				if (notification != null) {
					// Radio art is scaled to 200 by 200 pixels before being placed in the
					// notification, while song art is used as is. In radio mode with no bitmap,
					// the image view keeps whatever the layout sets.
					Bitmap scaledBit = Bitmap.createScaledBitmap(Radio.bitmap, 200, 200, true);
					notification.contentView.setImageViewBitmap(R.id.notifimage, scaledBit);
				}
			}
		}
		notification.contentView.setTextViewText(R.id.notiftitle, "Now Playing");
		notification.contentView.setTextViewText(R.id.notiftext, songname);
		// The ongoing flag keeps the notification from being swiped away; it is removed only by
		// cancel calls on ID 499 in onError, pauseSong and onDestroy.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		mNotificationManager = (NotificationManager) getApplicationContext()
        .getSystemService(Context.NOTIFICATION_SERVICE);
		// ID 499 is the same ID every notify and cancel call in this class uses, so a new song
		// replaces the previous notification.
		mNotificationManager.notify(499, notification);
		
		// Resetting returns the player to idle, so setDataSource is allowed even while an earlier
		// song is playing or preparing. If setting the source throws, nothing is prepared and the
		// notification stays up.
		mediaPlayer.reset();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		try {
			mediaPlayer.setDataSource(songurl);
			// Preparation is asynchronous, and start happens only in onPrepared. A source that
			// could not be set is not prepared.
			mediaPlayer.prepareAsync();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} 
		catch (IOException e) {
			e.printStackTrace();
			Log.e("MEDIAPLAYER ERROR", e.toString());
			
		}
		// The listeners are set after prepareAsync, but their callbacks run on the main looper, so
		// none can fire before this method returns.
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

		    @Override
		    public boolean onError(MediaPlayer mp, int what, int extra) {
		        Log.e("MEDIAPLAYER ERRORS", "what: " + what + "  extra: " + extra);
		        // Returning false makes the player also call the completion listener, so an error
		        // still ends in radioRepeat or stopSelf.
		        error = 1;
		        mediaPlayer.reset();
		        mNotificationManager.cancel(499);
		   
		        return false;
		    }
		});
		
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer mp) {
				mediaPlayer.start();
				// Marks the song as successfully prepared, which enables the ringing-call pause.
				error = 0;
			}
		});
		
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				// In radio mode the finished stream is handed to Radio.radioRepeat; otherwise
				// stopSelf ends the service, and onDestroy runs.
				if (MainMenu.radioFlag == 1) {
					Radio.radioRepeat();
				}
				else stopSelf();
			}
		});
		
		// The system does not recreate the service if its process is killed.
		return START_NOT_STICKY;
	}
	
	public void onDestroy() {
		
		// Login state is saved from MainMenu's static fields before the service goes away.
		settings = getSharedPreferences(MainMenu.PREFS_NAME, 0);
		  editor = settings.edit();
		  editor.putString("USER_NAME", MainMenu.USER_NAME);
		  editor.putInt("LOGGED_IN", MainMenu.loggedIn);
		  editor.commit();
		MainMenu.serviceRunning = 0;
		// calls no longer reach the released player
		telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
		mNotificationManager.cancel(499);
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		// The footers are hidden whatever radioFlag is, unlike in onCreate.
		if (RegisterActivity.registerLayout != null) {
			RegisterActivity.registerLayout.setVisibility(View.GONE);
		}
		if (LoginActivity.loginLayout != null) {
			LoginActivity.loginLayout.setVisibility(View.GONE);
		}
		if (SongList.ll != null) {
			SongList.ll.setVisibility(View.GONE);
		}
		if (GenreClass.ll3 != null) {
			GenreClass.ll3.setVisibility(View.GONE);
		}
		if (Favorites.favLayout != null) {
			Favorites.favLayout.setVisibility(View.GONE);
		}
		if (MainMenu.ll2 != null) {
			MainMenu.ll2.setVisibility(View.GONE);
		}
		if (Leaderboards.leaderboardLayout != null) {
			Leaderboards.leaderboardLayout.setVisibility(View.GONE);
		}
		if (TopTen.topLayout != null) {
			TopTen.topLayout.setVisibility(View.GONE);
		}
		if (faq.faqLayout != null) {
			faq.faqLayout.setVisibility(View.GONE);
		}
		if (Radio.radioLayout != null) {
			Radio.radioLayout.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Called by the pause button and by the ringing-call listener. It does nothing unless the
	 * player is playing, so a second pause leaves pauseplay at 0.
	 */
	public static void pauseSong() {
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			mNotificationManager.cancel(499);
			pauseplay = 0;
		}
	}
	
	/**
	 * Posts the last built notification again and resumes from the paused position; it works only
	 * after pauseSong has set pauseplay to 0.
	 */
	public static void playSong() {
		if (pauseplay == 0) {
			mNotificationManager.notify(499, notification);
			mediaPlayer.start();
			pauseplay = 1;
		}
	}
	

}
